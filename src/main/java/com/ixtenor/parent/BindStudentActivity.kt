/*
 * Lets a logged-in parent bind a student record by contact phone and an optional relation.
 * onCreate sends the user to login when there is no session, then wires the back, bind and join
 * buttons. doBind checks the input and calls the bind API on a worker thread. It saves the
 * returned token and bindings into the session and returns to MainActivity. On failure it
 * re-enables the button and shows a message in the error view.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import org.json.JSONObject

/** 家长输入手机号绑定已存在的学生档案 */
class BindStudentActivity : AppCompatActivity() {
    private lateinit var session: SessionManager
    private lateinit var api: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        api = ApiClient(this)
        if (!session.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_bind_student)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnBind).setOnClickListener { doBind() }
        findViewById<MaterialButton>(R.id.btnInviteJoin).setOnClickListener {
            startActivity(Intent(this, FamilyJoinActivity::class.java))
        }
    }

    private fun doBind() {
        val phone = findViewById<TextInputEditText>(R.id.inputPhone).text?.toString()?.trim().orEmpty()
        val relation = findViewById<TextInputEditText>(R.id.inputRelation).text?.toString()?.trim().orEmpty()
        // Numbers shorter than 7 characters after trimming, e.g. "12345", stop here without a
        // network call.
        if (phone.length < 7) {
            showError("请输入馆内档案的联系手机号")
            return
        }
        val btn = findViewById<MaterialButton>(R.id.btnBind)
        // Disabled so repeated taps cannot start parallel requests; only the failure path
        // re-enables it, since success finishes the activity.
        btn.isEnabled = false
        hideError()
        Thread {
            try {
                // A blank relation is sent as null.
                val json = api.bindByPhone(phone, relation.ifBlank { null })
                val token = json.optString("accessToken")
                val studentId = json.optString("studentId")
                // When the reply has no bindings array, the token goes into the session first,
                // then me() supplies the list, or an empty array if it has none.
                val bindings = json.optJSONArray("bindings") ?: run {
                    session.accessTicket = token
                    api.me().optJSONArray("bindings") ?: JSONArray()
                }
                // The account object is rebuilt from the session's current id and username rather
                // than taken from the reply.
                session.saveAuth(
                    token,
                    JSONObject().put("id", session.accountId).put("username", session.username),
                    bindings,
                    studentId
                )
                val msg = json.optString("message").ifBlank { "绑定成功" }
                runOnUiThread {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    startActivity(
                        Intent(this, MainActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    )
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btn.isEnabled = true
                    showError(UserFacingError.of(e, "绑定失败"))
                }
            }
        }.start()
    }

    private fun showError(msg: String) {
        findViewById<TextView>(R.id.bindError).apply {
            text = msg
            visibility = View.VISIBLE
        }
    }

    private fun hideError() {
        findViewById<TextView>(R.id.bindError).visibility = View.GONE
    }
}
