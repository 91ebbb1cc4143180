/*
 * Start screen for a logged-in parent with no chosen student. Without a parent session it sends
 * the user to login, and with a chosen student it sends them to the parent home. Otherwise it
 * shows bind, enroll and logout buttons plus a status line. onResume repeats the student check, so
 * coming back here after a student is chosen forwards to the home screen.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class SetupActivity : AppCompatActivity() {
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
        if (session.hasBoundStudent()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_setup)
        findViewById<MaterialButton>(R.id.btnBind).setOnClickListener {
            startActivity(Intent(this, BindStudentActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnEnroll).setOnClickListener {
            startActivity(Intent(this, EnrollActivity::class.java))
        }
        findViewById<TextView>(R.id.btnLogout).setOnClickListener {
            // Only the parent keys are cleared, so a stored coach session survives this logout.
            session.clear()
            startActivity(Intent(this, RoleSelectActivity::class.java))
            finish()
        }
        loadStatus()
    }

    /**
     * On a normal first start this runs after onCreate, so loadStatus is called twice.
     */
    override fun onResume() {
        super.onResume()
        if (session.hasBoundStudent()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            loadStatus()
        }
    }

    /**
     * Shows the account line at once, then calls api.me() on a background thread. If any
     * enrollment is returned, it appends the first one's name and campus through runOnUiThread.
     * Errors or an empty list leave just the account line.
     */
    private fun loadStatus() {
        val status = findViewById<TextView>(R.id.setupStatus)
        val accountLine = "账号：${session.username}"
        status.text = accountLine
        Thread {
            try {
                val me = api.me()
                val enrollments = me.optJSONArray("enrollments")
                if (enrollments != null && enrollments.length() > 0) {
                    val enrollment = enrollments.getJSONObject(0)
                    val line = "已提交报名：${enrollment.optString("name")}（${enrollment.optString("campusName")}）"
                    runOnUiThread { status.text = "$accountLine\n$line" }
                }
            } catch (_: Exception) {
            }
        }.start()
    }
}
