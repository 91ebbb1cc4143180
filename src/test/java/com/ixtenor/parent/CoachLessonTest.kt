/*
 * Covers homework grading and roll call. The grading case goes from the homework list to one
 * homework's submissions and grades one in a dialog. It then checks the stored submission and the
 * graded tab. Another case logs in as coach02 and expects the server's refusal for hw1. The
 * roll-call cases open session se2 directly and mark students singly or in bulk. They check the
 * stats line, the submit label, the unmarked warning, the stored attendance, the lessons left on
 * assets, and the refusals for a cancelled or unknown session.
 */
package com.ixtenor.parent

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.ixtenor.backend.Backend
import com.ixtenor.parent.CoachSteps.allText
import com.ixtenor.parent.CoachSteps.descendants
import com.ixtenor.parent.CoachSteps.dialog
import com.ixtenor.parent.CoachSteps.dialogTitle
import com.ixtenor.parent.CoachSteps.labelled
import com.ixtenor.parent.CoachSteps.press
import com.ixtenor.parent.CoachSteps.rowWith
import com.ixtenor.parent.CoachSteps.tap
import com.ixtenor.parent.CoachSteps.textOf
import com.ixtenor.parent.CoachSteps.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Grading homework submissions from the homework list, and a session's roll call. */
class CoachLessonTest : AppTest() {
    /**
     * Opens roll call for a session id directly, without any list in between.
     */
    private fun rollcall(session: String) =
        start(CoachRollcallActivity::class.java, Intent(app, CoachRollcallActivity::class.java).putExtra("sessionId", session))

    @Test
    fun homeworkListOpensSubmissionsAndGradesOne() {
        loginCoach()
        val list = start(CoachHomeworkGradeActivity::class.java).findViewById<RecyclerView>(R.id.listView)
        waitUntil("homeworks") { list.adapter?.itemCount == 2 }
        // The row text carries the class and the number of submissions waiting to be graded.
        list.rowWith("压腿练习").also { assertTrue(allText(it), "周六少儿班 · 待批 1" in allText(it)) }.performClick()
        val subs = startNext()
        val rows = subs.findViewById<RecyclerView>(R.id.listView)
        waitUntil("submissions") { rows.adapter?.itemCount == 1 }
        rows.rowWith("李小虎").performClick()
        assertEquals("批改 · 李小虎", dialogTitle())
        // The grading dialog holds the grade chips and one text field, used for the remark.
        val form = dialog().window!!.decorView
        form.labelled<Chip>("优秀").performClick()
        form.descendants().filterIsInstance<EditText>().first().setText("姿势标准")
        dialog().press(BUTTON_POSITIVE)
        // With its only submission graded, the pending list is empty and shows its empty text.
        waitUntil("graded list") { subs.textOf(R.id.emptyList) == "暂无待批改提交" && subs.findViewById<View>(R.id.emptyList).isShown }
        assertEquals("已批改", toast())
        // The 优秀 chip is stored as grade EXCELLENT, together with status GRADED.
        Backend.store.find("submissions", "sb2")!!.let { assertEquals("GRADED EXCELLENT 姿势标准", "${it["status"]} ${it["grade"]} ${it["remark"]}") }
        subs.window.decorView.labelled<Chip>("已批改").performClick()
        assertTrue(allText(rows.rowWith("李小虎")).startsWith("李小虎\n优秀"))
    }

    @Test
    fun homeworkOfAnotherCoachShowsTheServersAnswer() {
        // The refusal for hw1 under coach02 fills both the empty view and a toast.
        loginCoach("coach02")
        val subs = start(CoachHomeworkSubmissionsActivity::class.java,
            Intent(app, CoachHomeworkSubmissionsActivity::class.java).putExtra("homeworkId", "hw1"))
        waitUntil("refusal") { subs.textOf(R.id.emptyList) == "作业不存在" }
        assertEquals("作业不存在", toast())
    }

    @Test
    fun rollCallMarksStudentsAndConsumesTheirLessons() {
        loginCoach()
        val screen = rollcall("se2")
        val roster = screen.findViewById<RecyclerView>(R.id.rosterList)
        waitUntil("roster") { roster.adapter?.itemCount == 2 }
        // Header texts are joined in this order to check the class, time, course, room and
        // expected count together.
        assertEquals("周六少儿班 · 10:00 - 11:30\n少儿武术 · A教室\n应到 2 人",
            listOf(R.id.sessionTitle, R.id.sessionSub, R.id.rosterCount).joinToString("\n") { screen.textOf(it) })
        screen.tap(R.id.btnSubmit)
        // Submitting with nobody marked is refused at once.
        assertEquals("请先至少标记一名学员（可用批量按钮）", toast())
        roster.rowWith("张小明").findViewById<View>(R.id.btnComment).performClick()
        // The comment button starts a screen carrying the session id.
        assertEquals("se2", shadowOf(app).nextStartedActivity.getStringExtra("sessionId"))
        roster.rowWith("张小明").findViewById<View>(R.id.chipPresent).performClick()
        // The stats line reads marked over total, then present, absent, late, leave and unmarked.
        assertEquals("已点 1/2 · 到1 · 缺0 · 迟0 · 假0 · 未点1", screen.textOf(R.id.rosterStats))
        screen.tap(R.id.btnSubmit)
        // With one student unmarked, submit asks for confirmation. The negative button cancels and
        // leaves the screen open.
        assertEquals("还有 1 人未点名", dialogTitle())
        dialog().press(BUTTON_NEGATIVE)
        roster.rowWith("李小虎").findViewById<View>(R.id.chipLate).performClick()
        // The submit label counts the marked students.
        assertEquals("提交点名（2人）", screen.textOf(R.id.btnSubmit))
        screen.tap(R.id.btnSubmit)
        waitUntil("submitted") { screen.isFinishing }
        assertEquals("点名已提交", toast())
        // Attendance rows for se2 are mapped from student id to status.
        val marks = Backend.store.rows("attendance", "sessionId", "se2").associate { it.getString("studentId") to it.getString("status") }
        assertEquals(mapOf("st1" to "PRESENT", "st3" to "LATE"), marks)
        // The assets of the two marked students are read back for their remaining lessons after
        // the submit.
        assertEquals(listOf(11, 1), listOf("as1", "as4").map { Backend.store.find("assets", it)!!.getInt("remainLessons") })
    }

    @Test
    fun rollCallBatchMarksAndRefusals() {
        loginCoach()
        val screen = rollcall("se2")
        waitUntil("roster") { screen.findViewById<RecyclerView>(R.id.rosterList).adapter?.itemCount == 2 }
        // The leave button marks both students as on leave at once, as the stats line shows.
        screen.tap(R.id.btnMarkLeave)
        assertEquals("已点 2/2 · 到0 · 缺0 · 迟0 · 假2 · 未点0", screen.textOf(R.id.rosterStats))
        // Cancelling the session in the store after it loaded makes the submit fail with the
        // server's reason, and the screen stays open.
        Backend.store.find("sessions", "se2")!!.put("status", "CANCELLED")
        screen.tap(R.id.btnSubmit)
        waitUntil("refusal") { toast() == "课次已取消" }
        assertTrue(screen.findViewById<View>(R.id.btnSubmit).isEnabled && !screen.isFinishing)
        // Session se8 finishes the screen on open and shows a toast.
        val other = rollcall("se8")
        waitUntil("not mine") { other.isFinishing }
        assertEquals("课次不存在", toast())
    }
}
