/*
 * Covers a parent account with no student bound, logged in as 13800000002 before each test. Launch
 * routes to SetupActivity, which offers binding, enrolment and logout. Binding by another phone
 * binds every student archived under that phone and opens MainActivity. Enrolling writes an
 * enrollments row that SetupActivity later shows as pending. Input errors are checked at two
 * levels: empty or too-short input is refused on the screen at once, while well-formed but unknown
 * data comes back later as a server error.
 */
package com.ixtenor.parent

import android.app.Activity
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.ixtenor.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Setup and logout, binding by phone and enrolling, for an account with no student yet. */
class OnboardingTest : AppTest() {
    /**
     * Peeks without consuming, so the same started activity can be checked more than once; gives
     * null when nothing was started.
     */
    private fun next() = shadowOf(app).peekNextStartedActivity()?.component?.className

    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /**
     * Gives the text only while the view is visible and "" otherwise, so a hidden error or success
     * line reads as empty even if it still holds old text.
     */
    private fun Activity.shown(id: Int) = findViewById<TextView>(id).run { if (visibility == View.VISIBLE) text.toString() else "" }

    /**
     * Runs before every test, so each one starts logged in as the unbound parent.
     */
    @Before
    fun unboundParent() = loginParent("13800000002")

    @Test
    fun launchRoutesToSetupWhichLogsOut() {
        start(RoleSelectActivity::class.java)
        val setup = startNext()
        assertEquals(SetupActivity::class.java, setup.javaClass)
        // The status line must begin with the phone of the logged-in account.
        assertTrue(setup.shown(R.id.setupStatus).startsWith("账号：13800000002"))
        setup.findViewById<View>(R.id.btnBind).performClick()
        assertEquals(BindStudentActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        setup.findViewById<View>(R.id.btnLogout).performClick()
        // Logout returns to the role chooser and clears the stored session.
        assertEquals(RoleSelectActivity::class.java.name, next())
        assertFalse(SessionManager(app).isLoggedIn())
    }

    @Test
    fun bindByPhoneOpensShellWithEveryStudentOnThatPhone() {
        start(SetupActivity::class.java).findViewById<View>(R.id.btnBind).performClick()
        val bind = startNext()
        // Binds through the phone of another account, 13800000001, giving relation 妈妈.
        bind.type(R.id.inputPhone, "13800000001"); bind.type(R.id.inputRelation, "妈妈")
        bind.findViewById<View>(R.id.btnBind).performClick()
        waitUntil("parent shell") { next() == MainActivity::class.java.name }
        assertEquals("已绑定 张小明、张小红", ShadowToast.getTextOfLatestToast())
        val session = SessionManager(app)
        // Both students on that phone are bound in this order, and the first one becomes the
        // current student.
        assertEquals(listOf("张小明", "张小红"), session.bindings().map { it.name })
        assertEquals("张小明", session.studentName)
    }

    @Test
    fun bindRules() {
        val bind = start(BindStudentActivity::class.java)
        // 13800 is too short, so the error appears at once, with no wait for a request.
        bind.type(R.id.inputPhone, "13800")
        bind.findViewById<View>(R.id.btnBind).performClick()
        assertEquals("请输入馆内档案的联系手机号", bind.shown(R.id.bindError))
        bind.type(R.id.inputPhone, "13911112222")
        bind.findViewById<View>(R.id.btnBind).performClick()
        // A well-formed phone that has no archive is refused by the server, and the session still
        // has no bound student.
        waitUntil("server error") { bind.shown(R.id.bindError) == "手机号未找到对应学员档案" }
        assertFalse(SessionManager(app).hasBoundStudent())
        bind.findViewById<View>(R.id.btnInviteJoin).performClick()
        assertEquals(FamilyJoinActivity::class.java.name, next())
    }

    @Test
    fun enrolFromSetupIsShownAsPending() {
        start(SetupActivity::class.java).findViewById<View>(R.id.btnEnroll).performClick()
        val enrol = startNext()
        val campus = enrol.findViewById<Spinner>(R.id.spinnerCampus)
        // The campus spinner fills asynchronously; two entries are expected, and index 1 is the
        // campus that the pending line later names.
        waitUntil("campuses") { campus.adapter?.count == 2 }
        campus.setSelection(1)
        enrol.type(R.id.inputStudentName, "张小宝"); enrol.type(R.id.inputPhone, "13800000002")
        enrol.type(R.id.inputCourse, "青少年散打")
        enrol.findViewById<View>(R.id.genderFemale).performClick()
        enrol.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil("success line") { enrol.shown(R.id.enrollSuccess) == "报名已提交，前台将尽快与您联系" }
        assertEquals("已提交", enrol.shown(R.id.btnSubmit))
        // Choosing the female option is stored as gender FEMALE on the newest enrollments row.
        assertEquals("FEMALE", Backend.store.table("enrollments").last().optString("gender"))
        val setup = start(SetupActivity::class.java)
        // A fresh SetupActivity reads the pending enrolment back and ends its status with the
        // student name and the campus.
        waitUntil("pending enrolment") { setup.shown(R.id.setupStatus).endsWith("已提交报名：张小宝（东区校区）") }
    }

    @Test
    fun enrolRules() {
        val enrol = start(EnrollActivity::class.java)
        enrol.type(R.id.inputPhone, "13800000002")
        enrol.findViewById<View>(R.id.btnSubmit).performClick()
        // A missing student name is caught on the screen before any request.
        assertEquals("请填写学员姓名与联系电话", enrol.shown(R.id.enrollError))
        enrol.type(R.id.inputStudentName, "张小宝"); enrol.type(R.id.inputPhone, "12345")
        enrol.findViewById<View>(R.id.btnSubmit).performClick()
        // 12345 passes the screen check but the server rejects its format, and the success line
        // stays hidden.
        waitUntil("server error") { enrol.shown(R.id.enrollError) == "手机号格式不正确" }
        assertEquals("", enrol.shown(R.id.enrollSuccess))
    }
}
