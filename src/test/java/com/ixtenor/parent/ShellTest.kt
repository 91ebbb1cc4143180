/*
 * Each test logs in, passes RoleSelectActivity into MainActivity and waits for the portal's
 * student name before acting. Pages are reached by tapping bottom tabs, or rows found by their
 * visible text. Started pages are popped from Robolectric's queue of started activities, so each
 * check reads exactly the intent it caused. Two tests build extra shells to cover recreation and
 * leaving the mine tab while a request runs.
 */
package com.ixtenor.parent

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.ixtenor.backend.Backend
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The parent shell's home, student switch, schedule, growth (detail, poster) and mine tabs. */
class ShellTest : AppTest() {
    private lateinit var main: MainActivity

    private fun nextStarted() = shadowOf(app).nextStartedActivity

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /** Taps a bottom tab and gives back the text of that tab's page once it shows [marker]. */
    private fun tab(item: Int, marker: String): View {
        main.findViewById<View>(item).performClick()
        // Only the visible fragment is read, since other tab fragments stay attached but hidden.
        val page = main.supportFragmentManager.fragments.first { it.isVisible }.requireView()
        waitUntil(marker) { texts(page).contains(marker) }
        return page
    }

    /** The innermost tappable view under [root] whose text starts with [title]. */
    private fun row(root: View, title: String): View {
        // Searches depth first with children before their parent, so the deepest clickable match
        // wins over a clickable container; invisible subtrees are skipped.
        fun find(v: View): View? {
            if (v.visibility != View.VISIBLE) return null
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return v.takeIf { it.isClickable && texts(it).startsWith(title) }
        }
        // The failure names the missing title.
        return find(root) ?: error("no row $title")
    }

    @Before
    fun openShell() {
        loginParent()
        start(RoleSelectActivity::class.java)
        main = startNext() as MainActivity
        // Later checks assume the portal has loaded, which the student name shows.
        waitUntil("portal") { text(R.id.studentName) == "张小明" }
    }

    @Test
    fun homeTabShowsPortal() {
        assertEquals("▾ 张小明", text(R.id.studentChip))
        assertEquals("总校 · S001", text(R.id.studentMeta))
        // Lessons, points and unread messages, in that order.
        assertEquals(listOf("20", "120", "2"), listOf(text(R.id.kpiLessons), text(R.id.kpiPoints), text(R.id.kpiMessages)))
        assertEquals("待缴欠费 ¥420", text(R.id.arrearsTitle))
        assertTrue(texts(main.findViewById(R.id.classScheduleList)).startsWith("周六少儿班 · 少儿武术\n周六 10:00-11:30 · A教室 · 王教练"))
        assertTrue(texts(main.findViewById(R.id.sessionList)).contains("今天 10:00 · A教室"))
        assertEquals("请假 约课 缴费 续费 赛事 活动 消息 全部", texts(main.findViewById(R.id.shortcutGrid)).replace("\n", " "))
        // Opening the older notice marks it read, so the unread count drops from 2 to 1.
        main.findViewById<ViewGroup>(R.id.messageList).getChildAt(2).performClick() // the older notice
        assertEquals("1", text(R.id.kpiMessages))
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()
        main.findViewById<View>(R.id.kpiPointsBox).performClick()
        assertEquals(ParentPointsActivity::class.java.name, nextStarted().component!!.className)
        main.findViewById<View>(R.id.studentAvatar).performClick()
        assertEquals(StudentProfileActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun switchStudentThroughChip() {
        main.findViewById<View>(R.id.studentChip).performClick()
        // With one bound student, the chip only shows a hint.
        waitUntil("one-student hint") { ShadowToast.getTextOfLatestToast()?.startsWith("当前仅绑定「张小明」") == true }
        // st2 shares this phone, so binding by it adds a second student and the next tap opens a
        // picker.
        ApiClient(app).bindByPhone("13800000001")
        main.findViewById<View>(R.id.studentChip).performClick()
        waitUntil("picker") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Item 1 is st2; the session switches and the portal reloads with its 3 lessons.
        waitUntil("other student") { text(R.id.studentName) == "张小红" }
        assertEquals("▾ 张小红", text(R.id.studentChip))
        assertEquals("st2", SessionManager(app).studentId)
        assertEquals("3", text(R.id.kpiLessons))
    }

    @Test
    fun tabsSwitchAfterTheShellIsRecreated() {
        // Selecting tabs before and after recreate must leave exactly one fragment unhidden, found
        // by its tag.
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup()
        shell.get().selectTab(R.id.nav_mine)
        shell.get().selectTab(R.id.nav_home)
        shell.recreate()
        shell.get().selectTab(R.id.nav_schedule)
        shell.get().selectTab(R.id.nav_home)
        val shown = shell.get().supportFragmentManager.fragments.filter { !it.isHidden }
        assertEquals(listOf("ParentHomeFragment"), shown.map { it.tag })
    }

    @Test
    fun scheduleTabSections() {
        val page = tab(R.id.nav_schedule, "近期考勤")
        val all = texts(page)
        for (s in listOf("上课时间\n周六少儿班 · 少儿武术\n周六 10:00-11:30 · A教室\n课表", "快捷办理", "私教约课\n武术私教 · 王教练", "请假记录\n已批准"))
            assertTrue(s, all.contains(s))
        // The first visible clickable view, in child order, whose text starts with 请假 is tapped.
        row(page, "请假").performClick()
        assertEquals(ParentLeaveActivity::class.java.name, nextStarted().component!!.className)
        row(page, "累计上课 1 节").performClick()
        assertEquals(ParentAttendanceActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun growthRowOpensDetailThatSharesPoster() {
        val page = tab(R.id.nav_growth, "相册")
        row(page, "教练速记 · 今天练习很认真").performClick()
        val detail = startNext()
        assertEquals("教练速记", detail.findViewById<TextView>(R.id.detailTitle).text.toString())
        assertEquals("今天练习很认真", detail.findViewById<TextView>(R.id.detailContent).text.toString())
        val card = detail.findViewById<ViewGroup>(R.id.detailCard)
        val poster = card.getChildAt(card.childCount - 1) as TextView
        assertEquals("生成海报并分享", poster.text.toString())
        poster.performClick()
        // The chooser is only peeked while waiting, so it stays queued for the next line to pop.
        waitUntil("share sheet") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        val send = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        @Suppress("DEPRECATION")
        assertEquals("com.ixtenor.parent.fileprovider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    @Test
    fun gradedHomeworkOpensDetailWithGrade() {
        // Waiting for 马步桩 rather than 相册 makes sure the homework row itself has loaded.
        val page = tab(R.id.nav_growth, "马步桩")
        row(page, "马步桩").performClick()
        val detail = startNext()
        assertTrue(texts(detail).contains("批改：优秀\n评语：动作标准"))
    }

    @Test
    fun mineTabShowsAccountAndLogsOut() {
        val page = tab(R.id.nav_mine, "学员资料")
        assertEquals("当前学员：张小明", text(R.id.studentLine))
        // The arrears amount prints with a decimal, hence ¥420.0.
        assertEquals("剩余课时约 20 · 优惠券 1 张 · 欠费 ¥420.0", text(R.id.assetLine))
        assertFalse(main.findViewById<View>(R.id.btnSwitchStudent).isEnabled)
        row(page, "邀请家人").performClick()
        assertEquals(FamilyInviteActivity::class.java.name, nextStarted().component!!.className)
        main.findViewById<View>(R.id.btnLogout).performClick()
        assertEquals(RoleSelectActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(main.isFinishing && !SessionManager(app).isLoggedIn())
    }

    @Test
    fun mineLeftWhileUnbindOrDeactivationRunsDoesNotCrash() {
        // A second student is bound, so unbinding in the first pass does not leave the account
        // with no student.
        ApiClient(app).bindByPhone("13800000001")
        for (button in listOf(R.id.btnUnbind, R.id.btnDeactivate)) {
            // A new shell for each button, torn down while its request may still be pending.
            val shell = Robolectric.buildActivity(MainActivity::class.java).setup()
            shell.get().selectTab(R.id.nav_mine)
            shell.get().findViewById<View>(button).performClick()
            val crashes = crashesOf {
                // Every request is dispatched under Backend.lock, so holding it keeps the server
                // from answering until the shell is destroyed.
                synchronized(Backend.lock) {
                    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                    // Running the main looper lets the click's work start before the teardown.
                    shadowOf(Looper.getMainLooper()).idle()
                    shell.pause().stop().destroy()
                }
            }
            assertEquals(listOf<Throwable>(), crashes)
        }
        // Deactivation in the second pass ends the login.
        assertFalse(SessionManager(app).isLoggedIn())
    }

    @Test
    fun mineUnbindLastStudentGoesToSetupAndDeactivateEndsAccount() {
        tab(R.id.nav_mine, "学员资料")
        main.findViewById<View>(R.id.btnUnbind).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("setup") { shadowOf(app).peekNextStartedActivity()?.component?.className == SetupActivity::class.java.name }
        assertFalse(SessionManager(app).hasBoundStudent())
        main.findViewById<View>(R.id.btnDeactivate).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deactivation still works from the same shell after the unbind.
        waitUntil("account gone") { ShadowToast.getTextOfLatestToast() == "账号已注销" }
        assertFalse(SessionManager(app).isLoggedIn())
    }
}
