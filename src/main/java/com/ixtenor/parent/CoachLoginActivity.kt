/*
 * Signs a staff user in with a username and password, stores the returned token and coach profile
 * in SessionManager, and moves on to CoachMainActivity. onCreate skips the form entirely when a
 * staff session already exists. Otherwise doLogin checks the legal checkbox and the inputs, then
 * calls CoachApi on a worker thread. It returns to the UI thread to open the main screen or to
 * show the error. The legal-consent flag pre-checks the box and is set once a login succeeds.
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

/**
 * 员工端登录（与家长端共用 APK，独立会话）。
 */
class CoachLoginActivity : AppCompatActivity() {
    private lateinit var coachApi: CoachApi
    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        coachApi = CoachApi(this)
        // Returns before setContentView, so a user who is already logged in never sees the form.
        if (session.isCoachLoggedIn()) {
            openCoachMain()
            return
        }
        setContentView(R.layout.activity_coach_login)
        findViewById<TextView>(R.id.linkBack).setOnClickListener { finish() }
        bindLegalLinks()
        val check = findViewById<CheckBox>(R.id.checkLegal)
        // The box starts checked when consent was recorded by an earlier successful login.
        check.isChecked = session.legalAccepted
        findViewById<MaterialButton>(R.id.btnLogin).setOnClickListener { doLogin() }
    }

    private fun bindLegalLinks() {
        val hint = findViewById<TextView>(R.id.legalHint)
        val full = "我已阅读并同意《用户协议》和《隐私政策》"
        val span = SpannableString(full)
        // Each bracketed title is 6 characters long, hence the +6 end offsets below:
        // agreementStart is 7 and privacyStart is 14, so taps land on characters 7 to 12 and 14 to
        // 19 of the 20-character text.
        val agreementStart = full.indexOf("《用户协议》")
        val privacyStart = full.indexOf("《隐私政策》")
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@CoachLoginActivity, ParentLegalActivity::class.java)
                    .putExtra("kind", "agreement"))
            }
        }, agreementStart, agreementStart + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@CoachLoginActivity, ParentLegalActivity::class.java)
                    .putExtra("kind", "privacy"))
            }
        }, privacyStart, privacyStart + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        hint.text = span
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        hint.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun doLogin() {
        if (!findViewById<CheckBox>(R.id.checkLegal).isChecked) {
            showError("请先阅读并同意用户协议与隐私政策")
            return
        }
        val username = findViewById<TextInputEditText>(R.id.inputUsername)
            .text?.toString()?.trim().orEmpty()
        val password = findViewById<TextInputEditText>(R.id.inputPassword)
            .text?.toString().orEmpty()
        if (username.isBlank() || password.isBlank()) {
            showError("请输入员工账号和密码")
            return
        }
        val btn = findViewById<MaterialButton>(R.id.btnLogin)
        // Disabled so repeat taps can't start a second request while one runs; only the failure
        // path re-enables it, because success finishes this activity.
        btn.isEnabled = false
        hideError()
        Thread {
            try {
                val res = coachApi.login(username, password, session.deviceId, "1.6.72")
                session.legalAccepted = true
                // getJSONObject throws if the coach object is missing, which lands in the catch
                // and shows an error instead of saving the session.
                session.saveCoachLogin(res.optString("accessToken"), res.getJSONObject("coach"))
                runOnUiThread { openCoachMain() }
            } catch (e: Exception) {
                runOnUiThread {
                    btn.isEnabled = true
                    showError(UserFacingError.of(e, "登录失败"))
                }
            }
        }.start()
    }

    private fun openCoachMain() {
        startActivity(Intent(this, CoachMainActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back does not return to it.
        finish()
    }

    private fun showError(msg: String) {
        findViewById<TextView>(R.id.loginError).apply {
            text = msg
            visibility = View.VISIBLE
        }
    }

    private fun hideError() {
        findViewById<TextView>(R.id.loginError).visibility = View.GONE
    }
}
