/*
 * Holds CoachScreen, the view helpers shared by the coach tests, and the tests of the coach shell.
 * CoachScreen finds views by class in layout order, taps views by their shown text, fills and
 * confirms the latest dialog, and reads the latest toast. The shell tests log in from the role
 * screen, then cover the today tab and its day stepping and the classes search, including an
 * earlier search answering last. They also cover a destroyed or recreated shell, the business hub,
 * the mine tab with logout, and the apps grid's list pages, whose searches and row actions are
 * checked against the store.
 */
package com.ixtenor.parent

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtenor.backend.Backend
import com.ixtenor.parent.CoachScreen.all
import com.ixtenor.parent.CoachScreen.dialog
import com.ixtenor.parent.CoachScreen.tap
import com.ixtenor.parent.CoachScreen.toast
import com.ixtenor.parent.CoachScreen.ok
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** View helpers of the coach tests (an object, so the names stay out of the package). */
object CoachScreen {
    /** Views under [root] of class [cls], in layout order. */
    fun <T : View> all(root: View, cls: Class<T>): List<T> =
        (if (cls.isInstance(root)) listOf(cls.cast(root)!!) else emptyList()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), cls) } } ?: emptyList())

    /** Taps the shown view (or its nearest tappable parent) whose text is [text]. */
    fun tap(root: View, text: String) {
        // Only a shown TextView with exactly this text matches, so hidden copies are skipped.
        // first() throws NoSuchElementException when none matches.
        var v: View = all(root, TextView::class.java).first { it.text.toString() == text && it.isShown }
        // Climbs the parents until one has a click listener or is a CompoundButton. Tapping a
        // label inside a row or checkbox therefore clicks that row or checkbox.
        while (!v.hasOnClickListeners() && v !is CompoundButton) v = v.parent as View
        v.performClick()
    }

    /**
     * The most recent dialog ShadowDialog recorded. Callers that expect a new dialog compare
     * identity to tell it from the previous one.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    /** Types [typed] into the latest dialog's fields, in order, and presses its positive button. */
    fun ok(vararg typed: String) {
        // zip stops at the shorter side, so extra fields keep their text and extra strings are
        // dropped. ok() with no strings only presses the button. The dialog must be an AlertDialog
        // for the cast to succeed.
        all(dialog().window!!.decorView, EditText::class.java).zip(typed).forEach { (e, t) -> e.setText(t) }
        (dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
    }
    /**
     * Null when no toast has been shown, otherwise the latest toast's text, even if an earlier
     * step showed it.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}

/** Coach login, the shell's five tabs and the apps grid's list pages (a tall screen shows whole lists). */
@Config(qualifiers = "h2000dp")
class CoachShellTest : AppTest() {
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Takes the next started intent's class name, or null when nothing was started.
     */
    private fun nextClass() = shadowOf(app).nextStartedActivity?.component?.className

    /**
     * Logs in, starts the shell, selects the tab and returns the shell with that tab's fragment
     * view once it is shown. The map covers the four tabs other than today, and getValue throws
     * for any other id.
     */
    private fun shell(tab: Int): Pair<CoachMainActivity, View> {
        loginCoach()
        val shell = start(CoachMainActivity::class.java)
        shell.findViewById<BottomNavigationView>(R.id.coachBottomNav).selectedItemId = tab
        val tag = mapOf(R.id.coach_nav_students to "students", R.id.coach_nav_campus to "business", R.id.coach_nav_apps to "apps",
            R.id.coach_nav_mine to "mine").getValue(tab)
        val root = shell.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
        waitUntil("tab $tag shown") { root.isShown }
        return shell to root
    }

    @Test
    fun coachLogsInFromLauncherWithConsentAndRightPassword() {
        // The coach button on the role screen opens the login page, which startNext then takes.
        start(RoleSelectActivity::class.java).findViewById<View>(R.id.btnCoach).performClick()
        val login = startNext()
        val btn = login.findViewById<View>(R.id.btnLogin)
        btn.performClick()
        // Login checks run in order: consent first, then account and password filled, then the
        // server's answer.
        assertEquals("请先阅读并同意用户协议与隐私政策", login.text(R.id.loginError))
        login.findViewById<CheckBox>(R.id.checkLegal).performClick()
        btn.performClick()
        assertEquals("请输入员工账号和密码", login.text(R.id.loginError))
        login.findViewById<EditText>(R.id.inputUsername).setText("coach01")
        login.findViewById<EditText>(R.id.inputPassword).setText("654321")
        btn.performClick()
        // After a wrong password the error shows and the button is enabled again for another try.
        waitUntil("wrong password") { login.text(R.id.loginError) == "账号或密码错误" && btn.isEnabled }
        login.findViewById<EditText>(R.id.inputPassword).setText("123456")
        btn.performClick()
        waitUntil("login") { login.isFinishing }
        val shell = startNext()
        assertTrue(shell is CoachMainActivity)
        waitUntil("today's sessions") { texts(shell.findViewById<View>(R.id.todayList)).contains("周六少儿班 · 少儿武术") }
        // The coach's name from the login answer is kept by SessionManager.
        assertEquals("王教练", SessionManager(app).coachName)
    }

    @Test
    fun todayShowsSessionsAndTodosAndStepsDays() {
        loginCoach()
        val shell = start(CoachMainActivity::class.java)
        val today = shell.supportFragmentManager.findFragmentByTag("today")!!.requireView()
        fun text(id: Int) = today.findViewById<TextView>(id).text.toString()
        val todos = today.findViewById<View>(R.id.todoRow)
        val list = today.findViewById<View>(R.id.todayList)
        waitUntil("today") { texts(todos) == "待点名 2\n请假审批 1\n约课确认 1\n作业待批 1" }
        assertEquals("还有 2 节课待点名", text(R.id.coachStats))
        assertTrue(texts(list).contains("周日提高班 · 少儿武术"))
        tap(todos, "请假审批 1")
        assertEquals(CoachLeavesActivity::class.java.name, nextClass())
        // Two steps forward reach the day after tomorrow, whose month and day the header and
        // section title then show.
        today.findViewById<View>(R.id.btnDateNext).performClick()
        today.findViewById<View>(R.id.btnDateNext).performClick()
        waitUntil("day after tomorrow") { text(R.id.coachStats) == "还有 1 节课待点名" }
        // The expected date comes from the device clock, so the check follows whatever today is.
        val day = java.time.LocalDate.now().plusDays(2)
        assertTrue(text(R.id.workbenchDate).startsWith("${day.monthValue}月${day.dayOfMonth}日"))
        assertEquals("${day.monthValue}月${day.dayOfMonth}日课表", text(R.id.sessionSectionTitle))
        assertEquals("周日提高班 · 少儿武术", texts(list).lines()[2])
        assertEquals("待点名 1", texts(todos))
        tap(list, "去点名")
        // 去点名 on that day's session starts roll call with se7.
        assertEquals("se7", shadowOf(app).nextStartedActivity.getStringExtra("sessionId"))
        today.findViewById<View>(R.id.workbenchDate).performClick()
        waitUntil("back to today") { text(R.id.sessionSectionTitle) == "今日课表" && texts(todos).startsWith("待点名 2") }
    }

    @Test
    fun todayShowsTheServersRefusal() {
        // A login is saved with a token the server refuses. The today tab shows the refusal, and
        // the stats line shows the reload hint.
        SessionManager(app).saveCoachLogin("stale", org.json.JSONObject().put("id", "ch1"))
        val shell = start(CoachMainActivity::class.java)
        waitUntil("error") { shell.text(R.id.emptyToday) == "请先登录" }
        assertEquals("加载失败，请下拉刷新", shell.text(R.id.coachStats))
    }

    @Test
    fun classesTabSearchesAndOpensClassDetail() {
        val (shell, root) = shell(R.id.coach_nav_students)
        val list = root.findViewById<View>(R.id.classList)
        waitUntil("classes") { texts(list).contains("周六少儿班") && texts(list).contains("周日提高班") }
        val search = root.findViewById<EditText>(R.id.inputClassSearch)
        search.setText("提高")
        // The search runs through the IME search action.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("filtered") { !texts(list).contains("周六少儿班") }
        // Only one class matches, so the whole list text is that class's two lines.
        assertEquals("周日提高班\n少儿武术 · B教室 · 学员 2 人", texts(list))
        search.setText("散打")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A keyword with no match shows the empty text.
        waitUntil("none") { root.findViewById<TextView>(R.id.emptyClasses).let { it.isShown && it.text == "未找到相关班级" } }
        search.setText("")
        // With the field cleared, refresh lists every class again.
        root.findViewById<View>(R.id.btnWorkbenchRefresh).performClick()
        waitUntil("all again") { texts(list).contains("周六少儿班") }
        // Requests whose URL holds this fragment are held. A search is started and held, a refresh
        // with an empty field completes first, and the held search is released after it.
        val earlier = holdRequests(shell.supportFragmentManager.findFragmentByTag("students")!!, "keyword=%")
        search.setText("散打")
        val held = workersOf { search.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        search.setText("")
        awaitWorkers(workersOf { root.findViewById<View>(R.id.btnWorkbenchRefresh).performClick() })
        earlier.countDown()
        awaitWorkers(held)
        assertTrue(texts(list).contains("周六少儿班")) // the earlier search answered last
        tap(list, "周日提高班")
        val detail = startNext()
        // The class row opens the detail with classId cl2, whose members then load.
        assertEquals("cl2", detail.intent.getStringExtra("classId"))
        waitUntil("members") { texts(detail).contains("张小红") && texts(detail).contains("李小虎") }
    }

    @Test
    fun shellLeftWhileItsTabsLoadDoesNotCrash() {
        loginCoach()
        val crashes = crashesOf {
            // The whole run from create to destroy holds Backend.lock, so the tabs' loads started
            // on create are still pending when the shell is gone. Anything thrown afterwards is
            // collected, and the list must be empty.
            synchronized(Backend.lock) { Robolectric.buildActivity(CoachMainActivity::class.java).setup().pause().stop().destroy() }
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun tabsSwitchAfterTheShellIsRecreated() {
        loginCoach()
        val shell = Robolectric.buildActivity(CoachMainActivity::class.java).setup()
        // Tags of the fragments not hidden, which is the tab on screen.
        fun shown() = shell.get().supportFragmentManager.fragments.filter { !it.isHidden }.map { it.tag }
        shell.get().switchTab(R.id.coach_nav_mine)
        // After recreate the main looper is idled so the restored fragments settle. The selected
        // item and the only visible fragment must both be mine.
        shell.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.coach_nav_mine, shell.get().findViewById<BottomNavigationView>(R.id.coachBottomNav).selectedItemId)
        assertEquals(listOf("mine"), shown())
        // Switching still works on the recreated shell, leaving only students visible.
        shell.get().switchTab(R.id.coach_nav_students)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("students"), shown())
    }

    @Test
    fun businessHubShowsBadgesAndOpensCells() {
        val (shell, root) = shell(R.id.coach_nav_campus)
        val hub = root.findViewById<View>(R.id.hubRoot)
        waitUntil("cells") { texts(hub).contains("续费提醒") }
        // A badge number follows each cell's label; the leads cell shows 1 and the trials cell
        // none.
        assertTrue(texts(hub).contains("课后作业\n1\n请假审批\n1\n约课确认\n1"))
        assertTrue(texts(hub).contains("意向学员\n1\n试听记录"))
        tap(hub, "意向学员")
        assertEquals(CoachLeadsActivity::class.java.name, nextClass())
        tap(hub, "课后作业")
        // The homework cell starts a page with feature HOMEWORK.
        assertEquals("HOMEWORK", shadowOf(app).nextStartedActivity.getStringExtra("feature"))
        // 课堂点评 switches the shell to the today tab rather than starting an activity.
        tap(hub, "课堂点评")
        assertEquals(R.id.coach_nav_today, shell.findViewById<BottomNavigationView>(R.id.coachBottomNav).selectedItemId)
        waitUntil("today tab") { shell.findViewById<View>(R.id.todayList).isShown }
    }

    @Test
    fun mineTabShowsProfileAndMonthAndLogsOut() {
        val (shell, root) = shell(R.id.coach_nav_mine)
        // Name, account and campus come from the login, and the avatar is the name's first
        // character.
        assertEquals("王教练", shell.text(R.id.coachName))
        assertEquals("账号 coach01 · 总校", shell.text(R.id.coachMeta))
        assertEquals("王", shell.text(R.id.coachAvatar))
        // Both placeholders are excluded, so the month stats must have arrived.
        waitUntil("month stats") { shell.text(R.id.monthHours).let { it != "…" && it != "—" } }
        // The present count is compared with CoachApi's month dashboard, called directly.
        assertEquals("${CoachApi(app).dashboard("month").getJSONObject("stats").getInt("present")}", shell.text(R.id.monthPresent))
        root.findViewById<View>(R.id.btnMessages).performClick()
        assertEquals(CoachMessagesActivity::class.java.name, nextClass())
        // Logout clears the coach login, starts the role screen and finishes the shell.
        root.findViewById<View>(R.id.btnLogout).performClick()
        assertFalse(SessionManager(app).isCoachLoggedIn())
        assertEquals(RoleSelectActivity::class.java.name, nextClass())
        assertTrue(shell.isFinishing)
    }

    @Test
    fun appsTabOpensEachListPage() {
        val (_, root) = shell(R.id.coach_nav_apps)
        // Each label in the apps grid opens a CoachDataListActivity titled by that label, which
        // must show the paired text.
        for ((label, shown) in listOf("学员" to "张小红", "班级" to "周日提高班", "课表" to "周六少儿班", "上课记录" to "李小虎",
            "试听记录" to "孙小美", "课后作业" to "待批1", "数据看板" to "学员 3 · 班级 2")) {
            tap(root, label)
            val page = startNext()
            assertTrue(page is CoachDataListActivity)
            waitUntil("$label page") { texts(page).contains(shown) }
            assertEquals(label, page.text(R.id.coachPageTitle))
        }
    }

    @Test
    fun listPagesSearchAndAct() {
        loginCoach()
        // Opens the list page for a feature key directly.
        fun page(feature: String) = start(CoachDataListActivity::class.java,
            android.content.Intent(app, CoachDataListActivity::class.java).putExtra("feature", feature))
        val students = page("STUDENTS")
        val list = students.findViewById<View>(R.id.listView)
        waitUntil("students") { texts(list).contains("张小明") }
        students.findViewById<EditText>(R.id.inputSearch).setText("小红")
        students.findViewById<View>(R.id.btnSearch).performClick()
        waitUntil("search") { texts(list).contains("张小红") && !texts(list).contains("张小明") }
        tap(list, "张小红")
        assertEquals("st2", shadowOf(app).nextStartedActivity.getStringExtra("studentId"))

        val trials = page("TRIALS")
        waitUntil("trials") { texts(trials).contains("孙小美") }
        (all(trials.findViewById(R.id.listView), TextView::class.java).first { it.text.endsWith("孙小美") }.parent as View).performClick()
        (dialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The trial row's parent is clicked and the first option of its choice dialog is picked,
        // after which tr1 is stored as attended.
        waitUntil("marked") { toast() == "已更新" }
        assertTrue(Backend.store.find("trials", "tr1")!!.optBoolean("attended"))

        val homework = page("HOMEWORK")
        waitUntil("homework") { texts(homework).contains("待批1") }
        // btnExtra opens the class picker dialog. ok fills its title and content fields in order,
        // and an empty title is refused with a toast.
        homework.findViewById<View>(R.id.btnExtra).performClick()
        waitUntil("class picker") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ok("", "每天踢腿")
        waitUntil("refused") { toast() == "请填写标题和内容" }
        // The refused dialog is kept so the next wait can tell a newly opened dialog by identity.
        val first = dialog()
        homework.findViewById<View>(R.id.btnExtra).performClick()
        waitUntil("dialog again") { dialog() !== first }
        ok("踢腿", "每天踢腿")
        // Publishing adds a third homework, stored with class cl1.
        waitUntil("published") { toast() == "作业已发布" && homework.findViewById<RecyclerView>(R.id.listView).adapter!!.itemCount == 3 }
        assertEquals("踢腿 cl1", Backend.store.table("homeworks").last().let { it.optString("title") + " " + it.optString("classId") })
    }
}
