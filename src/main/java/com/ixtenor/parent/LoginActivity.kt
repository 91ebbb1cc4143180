/*
 * Signs a parent in with a username and password, then routes to MainActivity when a student is
 * bound or to SetupActivity when none is. onCreate first checks the stored session and leaves at
 * once if it is already signed in. Otherwise it builds the screen, including consent text whose
 * two bracketed titles open ParentLegalActivity. A login attempt needs the consent box checked and
 * runs the request on a background thread, then saves the returned auth before routing.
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

class LoginActivity : AppCompatActivity() {
    private lateinit var session: SessionManager
    private lateinit var api: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        api = ApiClient(this)

        routeIfLoggedIn()
        // routeIfLoggedIn may call finish(), and isFinishing then stops onCreate from inflating a
        // layout for an activity that is leaving.
        if (isFinishing) return

        setContentView(R.layout.activity_login)
        // The safe call skips the listener when the layout has no linkBack view.
        findViewById<TextView?>(R.id.linkBack)?.setOnClickListener {
            startActivity(Intent(this, RoleSelectActivity::class.java))
            finish()
        }
        // Register opens on top of this screen without finishing it, so back returns here.
        findViewById<TextView>(R.id.linkRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        bindLegalLinks()
        val check = findViewById<CheckBox>(R.id.checkLegal)
        check.isChecked = session.legalAccepted
        findViewById<MaterialButton>(R.id.btnLogin).setOnClickListener { doLogin() }
    }

    private fun bindLegalLinks() {
        val tv = findViewById<TextView>(R.id.legalHint)
        val text = "我已阅读并同意《用户协议》和《隐私政策》"
        val span = SpannableString(text)
        // Span ranges come from the literal text: each span starts at its title's index and covers
        // the title's six characters, brackets included.
        val agreeStart = text.indexOf("《用户协议》")
        val privacyStart = text.indexOf("《隐私政策》")
        span.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(
                        Intent(this@LoginActivity, ParentLegalActivity::class.java)
                            .putExtra("kind", "agreement")
                    )
                }
            },
            agreeStart,
            agreeStart + "《用户协议》".length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        span.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(
                        Intent(this@LoginActivity, ParentLegalActivity::class.java)
                            .putExtra("kind", "privacy")
                    )
                }
            },
            privacyStart,
            privacyStart + "《隐私政策》".length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        tv.text = span
        // Without LinkMovementMethod the ClickableSpans would be drawn but would not respond to
        // taps.
        tv.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun routeIfLoggedIn() {
        if (!session.isLoggedIn()) return
        if (session.hasBoundStudent()) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, SetupActivity::class.java))
        }
        finish()
    }

    private fun doLogin() {
        if (!findViewById<CheckBox>(R.id.checkLegal).isChecked) {
            showError("请先阅读并同意用户协议与隐私政策")
            return
        }
        // Consent is stored as soon as a login is attempted with the box checked, before the
        // credentials are checked or sent.
        session.legalAccepted = true
        // The username is trimmed but the password is used as typed, so surrounding spaces stay
        // part of it.
        val username = findViewById<TextInputEditText>(R.id.inputUsername).text?.toString()?.trim() ?: ""
        val password = findViewById<TextInputEditText>(R.id.inputPassword).text?.toString() ?: ""
        if (username.isBlank() || password.isBlank()) {
            showError("请输入用户名和密码"); return
        }
        val btn = findViewById<MaterialButton>(R.id.btnLogin)
        btn.isEnabled = false; hideError()

        Thread {
            try {
                val res = api.login(username, password)
                val token = res.optString("accessToken")
                // getJSONObject throws when account is missing, which leads to the catch below and
                // shows the login error.
                val account = res.getJSONObject("account")
                val bindings = res.optJSONArray("bindings") ?: JSONArray()
                // A blank studentId is turned into null before it is saved.
                val studentId = res.optString("studentId").takeIf { it.isNotBlank() }
                session.saveAuth(token, account, bindings, studentId)
                runOnUiThread {
                    if (session.hasBoundStudent()) {
                        startActivity(Intent(this, MainActivity::class.java))
                    } else {
                        startActivity(Intent(this, SetupActivity::class.java))
                    }
                    finish()
                }
            } catch (e: Exception) {
                // Only the failure path re-enables the button, because success finishes the
                // activity.
                runOnUiThread { btn.isEnabled = true; showError(UserFacingError.of(e, "登录失败")) }
            }
        }.start()
    }

    private fun showError(msg: String) {
        val tv = findViewById<TextView>(R.id.loginError); tv.text = msg; tv.visibility = View.VISIBLE
    }
    private fun hideError() { findViewById<TextView>(R.id.loginError).visibility = View.GONE }
}
