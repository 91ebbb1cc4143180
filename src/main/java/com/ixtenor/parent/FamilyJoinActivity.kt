/*
 * Lets a signed-in account join a family by invite code, then replaces the stored session with the
 * family's credentials. onCreate sends signed-out users to LoginActivity; otherwise it wires
 * preview, which lists the children the code grants access to, and accept, which redeems the code.
 * Both actions read the code through code(), reject anything under four characters, and run the
 * request on a background thread that posts UI changes back through runOnUiThread. Failures from
 * either action appear in the shared errorLine view.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import org.json.JSONArray
import org.json.JSONObject

/**
 * 已登录账号输入家庭邀请码加入，加入后进入 MainActivity。
 *
 * preview 预览可查看的孩子；accept 调 family-invite/accept，
 * 成功后用返回的 accessToken + bindings + studentId 重建登录态。
 */
class FamilyJoinActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private lateinit var api: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        api = ApiClient(this)
        // The check runs before setContentView, and the return keeps the later findViewById calls
        // from running with no layout set.
        if (!session.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_family_join)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)

        findViewById<MaterialButton>(R.id.btnPreview).setOnClickListener { preview() }
        findViewById<MaterialButton>(R.id.btnAccept).setOnClickListener { accept() }
    }

    /**
     * Normalizes the input, so " ab12 " becomes "AB12" and passes the four-character minimum; a
     * null editor text yields an empty string.
     */
    private fun code(): String =
        findViewById<TextInputEditText>(R.id.inputCode).text?.toString()?.trim()
            ?.uppercase() ?: ""

    private fun preview() {
        val c = code()
        if (c.length < 4) { showError("请输入邀请码"); return }
        Thread {
            try {
                val res = api.previewFamilyInvite(c)
                val arr = res.optJSONArray("students")
                // Joins the student names with 、, so students A and B show as A、B; with no
                // students array the list stays empty.
                val names = buildString {
                    arr?.let {
                        for (i in 0 until it.length()) {
                            if (i > 0) append("、")
                            append(it.getJSONObject(i).optString("name"))
                        }
                    }
                }
                runOnUiThread {
                    // Clears any error left over from an earlier attempt.
                    findViewById<TextView>(R.id.errorLine).visibility = View.GONE
                    val line = findViewById<TextView>(R.id.previewLine)
                    line.text = "将可查看：$names"
                    line.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                runOnUiThread { showError(UserFacingError.of(e, "邀请码无效")) }
            }
        }.start()
    }

    private fun accept() {
        val c = code()
        if (c.length < 4) { showError("请输入邀请码"); return }
        val relation = findViewById<TextInputEditText>(R.id.inputRelation)
            .text?.toString()?.trim().orEmpty()
        val btn = findViewById<MaterialButton>(R.id.btnAccept)
        // Disabled while the request runs, so repeated taps don't send it twice; only the failure
        // path re-enables it, because success finishes the activity.
        btn.isEnabled = false
        Thread {
            try {
                // A blank relation is sent as null rather than as an empty string.
                val res = api.acceptFamilyInvite(c, relation.ifBlank { null })
                // 用家庭 token 刷新登录态（account 沿用当前）
                val newToken = res.optString("accessToken")
                val studentId = res.optString("studentId")
                val bindings = res.optJSONArray("bindings") ?: JSONArray()
                // Rebuilt from the current session's id and username, so the saved account stays
                // the same and only the token, bindings and student id change.
                val acct = JSONObject()
                    .put("id", session.accountId)
                    .put("username", session.username)
                session.saveAuth(newToken, acct, bindings, studentId)
                runOnUiThread {
                    val msg = res.optString("message").ifBlank { "已加入" }
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and
                    // drops the activities above it, instead of stacking a new copy.
                    startActivity(
                        Intent(this, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread { btn.isEnabled = true; showError(UserFacingError.of(e, "加入失败")) }
            }
        }.start()
    }

    private fun showError(msg: String) {
        val errorView = findViewById<TextView>(R.id.errorLine)
        errorView.text = msg
        errorView.visibility = View.VISIBLE
    }
}
