/*
 * Checks launch routing: the package's single launcher activity is RoleSelectActivity, its two
 * buttons open the parent and coach login screens, and a stored session makes it finish and
 * forward to a main screen, with a coach session winning over a parent one.
 */
package com.ixtenor.parent

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    private fun launcher(): Class<*> {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Resolves the launcher from the package manager; single() fails the test if zero or
        // several MAIN/LAUNCHER activities are declared for this package.
        return Class.forName(app.packageManager.queryIntentActivities(main, 0).single().activityInfo.name)
    }

    @Test
    fun chooserShowsWithoutSessionAndOpensEitherLogin() {
        val chooser = start(RoleSelectActivity::class.java)
        assertEquals(RoleSelectActivity::class.java, launcher())
        chooser.findViewById<android.view.View>(R.id.btnParent).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        chooser.findViewById<android.view.View>(R.id.btnCoach).performClick()
        assertEquals(CoachLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun storedSessionsRouteCoachFirstThenParent() {
        loginParent()
        assertTrue(start(RoleSelectActivity::class.java).isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The parent login from above is still in place, so reaching CoachMainActivity next shows
        // the coach session taking precedence.
        loginCoach()
        start(RoleSelectActivity::class.java)
        assertEquals(CoachMainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
