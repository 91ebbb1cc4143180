/*
 * Handles parent sign-up. onCreate wires the legal links, restores the consent checkbox and
 * attaches the register button. doRegister checks consent and the fields, then calls api.register
 * on a background thread and stores the returned token, account and bindings through
 * SessionManager. On success it opens SetupActivity; on failure it re-enables the button and shows
 * the error.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray

class RegisterActivity : AppCompatActivity() {
  /**
   * Both fields are assigned in onCreate before any click handler can run.
   */
  private lateinit var session: SessionManager
  private lateinit var api: ApiClient

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    session = SessionManager(this)
    api = ApiClient(this)
    setContentView(R.layout.activity_register)

    // Finishing returns the user to whatever screen launched registration.
    findViewById<TextView>(R.id.linkLogin).setOnClickListener { finish() }

    bindLegalLinks()
    val checkLegal = findViewById<CheckBox>(R.id.checkLegal)
    checkLegal.isChecked = session.legalAccepted
    findViewById<MaterialButton>(R.id.btnRegister).setOnClickListener { doRegister() }
  }

  /** 协议 / 隐私文案里的《书名号》可点击，进入正文页。 */
  private fun bindLegalLinks() {
    val tv = findViewById<TextView>(R.id.legalHint)
    val full = "我已阅读并同意《用户协议》和《隐私政策》"
    val span = SpannableString(full)
    val iAgreement = full.indexOf("《用户协议》")
    val iPrivacy = full.indexOf("《隐私政策》")
    // Each bracketed title is six characters long, so index to index + 6 covers it including the
    // 《》 marks.
    span.setSpan(
      object : ClickableSpan() {
        override fun onClick(widget: View) {
          startActivity(
            Intent(this@RegisterActivity, ParentLegalActivity::class.java)
              .putExtra("kind", "agreement"),
          )
        }
      },
      iAgreement,
      iAgreement + 6,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
    span.setSpan(
      object : ClickableSpan() {
        override fun onClick(widget: View) {
          startActivity(
            Intent(this@RegisterActivity, ParentLegalActivity::class.java)
              .putExtra("kind", "privacy"),
          )
        }
      },
      iPrivacy,
      iPrivacy + 6,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
    tv.text = span
    // Without LinkMovementMethod the ClickableSpans would not receive taps.
    tv.movementMethod = LinkMovementMethod.getInstance()
  }

  private fun doRegister() {
    val check = findViewById<CheckBox>(R.id.checkLegal)
    if (!check.isChecked) {
      showError("请先阅读并同意用户协议与隐私政策")
      return
    }
    // Consent is saved before the field checks and the network call, so it stays saved even if
    // registration fails.
    session.legalAccepted = true

    // The username and display name are trimmed, but passwords are not, so spaces count.
    val username = findViewById<TextInputEditText>(R.id.inputUsername).text?.toString()?.trim().orEmpty()
    val password = findViewById<TextInputEditText>(R.id.inputPassword).text?.toString().orEmpty()
    val passwordConfirm = findViewById<TextInputEditText>(R.id.inputPasswordConfirm).text?.toString().orEmpty()
    val displayName = findViewById<TextInputEditText>(R.id.inputDisplayName).text?.toString()?.trim().orEmpty()
    if (username.isBlank() || password.isBlank()) {
      showError("请填写用户名和密码")
      return
    }
    if (password != passwordConfirm) {
      showError("两次密码不一致")
      return
    }
    val btn = findViewById<MaterialButton>(R.id.btnRegister)
    // Disabling the button blocks duplicate submits. Only the failure path re-enables it, because
    // success finishes the activity.
    btn.isEnabled = false
    hideError()
    // The network call runs off the main thread, and every view change goes back through
    // runOnUiThread.
    Thread {
      try {
        val res = api.register(username, password, displayName.ifBlank { null })
        val token = res.optString("accessToken")
        // getJSONObject throws if account is missing, which lands in the catch and shows the
        // error. Missing bindings become an empty array.
        val account = res.getJSONObject("account")
        val bindings = res.optJSONArray("bindings") ?: JSONArray()
        session.saveAuth(token, account, bindings, null)
        runOnUiThread {
          startActivity(Intent(this, SetupActivity::class.java))
          finish()
        }
      } catch (e: Exception) {
        runOnUiThread {
          btn.isEnabled = true
          showError(UserFacingError.of(e, "注册失败"))
        }
      }
    }.start()
  }

  private fun showError(msg: String) {
    val tv = findViewById<TextView>(R.id.registerError)
    tv.text = msg
    tv.visibility = View.VISIBLE
  }

  private fun hideError() {
    findViewById<TextView>(R.id.registerError).visibility = View.GONE
  }
}
