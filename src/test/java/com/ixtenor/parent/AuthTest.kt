package com.ixtenor.parent

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Register, and login with the legal pages, with the rules and error paths they rest on. */
class AuthTest : AppTest() {
    private fun next() = shadowOf(app).peekNextStartedActivity()?.component?.className

    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    private fun Activity.error(id: Int) = findViewById<TextView>(id).run { if (visibility == 0) text.toString() else "" }

    private fun openLogin(): Activity {
        start(RoleSelectActivity::class.java).findViewById<TextView>(R.id.btnParent).performClick()
        return startNext()
    }

    @Test
    fun registerFromLoginOpensSetup() {
        openLogin().findViewById<TextView>(R.id.linkRegister).performClick()
        val reg = startNext()
        reg.type(R.id.inputUsername, "13800000009"); reg.type(R.id.inputDisplayName, "王妈妈")
        reg.type(R.id.inputPassword, "abc123"); reg.type(R.id.inputPasswordConfirm, "abc123")
        reg.findViewById<CheckBox>(R.id.checkLegal).isChecked = true
        reg.findViewById<TextView>(R.id.btnRegister).performClick()
        waitUntil("setup screen") { next() == SetupActivity::class.java.name }
        assertTrue(SessionManager(app).isLoggedIn())
        assertTrue(texts(startNext()).contains("账号：13800000009"))
    }

    @Test
    fun registerRules() {
        val reg = start(RegisterActivity::class.java)
        val btn = reg.findViewById<TextView>(R.id.btnRegister)
        reg.type(R.id.inputUsername, "13800000001"); reg.type(R.id.inputPassword, "123456")
        btn.performClick()
        assertEquals("请先阅读并同意用户协议与隐私政策", reg.error(R.id.registerError))
        reg.findViewById<CheckBox>(R.id.checkLegal).isChecked = true
        reg.type(R.id.inputPasswordConfirm, "654321"); btn.performClick()
        assertEquals("两次密码不一致", reg.error(R.id.registerError))
        reg.type(R.id.inputPasswordConfirm, "123456"); btn.performClick()
        waitUntil("server error") { reg.error(R.id.registerError) == "该账号已注册" }
        assertTrue(btn.isEnabled)
    }

    @Test
    fun loginWithConsentOpensShellAndLegalPages() {
        val login = openLogin()
        val hint = login.findViewById<TextView>(R.id.legalHint)
        val spans = (hint.text as Spanned).getSpans(0, hint.text.length, ClickableSpan::class.java)
        spans[0].onClick(hint)
        assertTrue(texts(startNext()).contains("用户服务协议"))
        spans[1].onClick(hint)
        assertTrue(texts(startNext()).startsWith("隐私政策"))
        login.type(R.id.inputUsername, "13800000001"); login.type(R.id.inputPassword, "123456")
        login.findViewById<CheckBox>(R.id.checkLegal).isChecked = true
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        waitUntil("parent shell") { next() == MainActivity::class.java.name }
        assertEquals("张小明", SessionManager(app).studentName)
        assertTrue(login.isFinishing)
    }

    @Test
    fun loginRules() {
        val login = start(LoginActivity::class.java)
        val btn = login.findViewById<TextView>(R.id.btnLogin)
        login.type(R.id.inputUsername, "13800000001"); login.type(R.id.inputPassword, "000000")
        btn.performClick()
        assertEquals("请先阅读并同意用户协议与隐私政策", login.error(R.id.loginError))
        login.findViewById<CheckBox>(R.id.checkLegal).isChecked = true
        login.type(R.id.inputPassword, " "); btn.performClick()
        assertEquals("请输入用户名和密码", login.error(R.id.loginError))
        login.type(R.id.inputPassword, "000000"); btn.performClick()
        waitUntil("wrong password shown") { login.error(R.id.loginError) == "账号或密码错误" }
        assertTrue(btn.isEnabled && !SessionManager(app).isLoggedIn())
        // The consent given at the attempt is kept for the next visit.
        assertTrue(start(LoginActivity::class.java).findViewById<CheckBox>(R.id.checkLegal).isChecked)
    }
}
