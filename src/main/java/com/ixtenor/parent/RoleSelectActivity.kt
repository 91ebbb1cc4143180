/*
 * Routes app launch by the stored session. A coach session opens the coach home. A parent session
 * opens the parent home, or the setup screen if no student is chosen. Only when neither session
 * exists does it show two role buttons that lead to the login screens. Each redirect helper
 * finishes this activity so Back does not return here.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class RoleSelectActivity : AppCompatActivity() {
    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)

        // The coach check runs first, so if both sessions are stored the coach side wins.
        if (session.isCoachLoggedIn()) {
            openCoachMain()
            return
        }
        if (session.isLoggedIn()) {
            if (session.hasBoundStudent()) openParentMain() else openParentSetup()
            return
        }

        setContentView(R.layout.activity_role_select)
        findViewById<MaterialButton>(R.id.btnParent).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnCoach).setOnClickListener {
            startActivity(Intent(this, CoachLoginActivity::class.java))
        }
    }

    private fun openParentMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun openParentSetup() {
        startActivity(Intent(this, SetupActivity::class.java))
        finish()
    }

    private fun openCoachMain() {
        startActivity(Intent(this, CoachMainActivity::class.java))
        finish()
    }
}
