/*
 * Covers the coach's message list and the assist-task detail page, reading the store back after
 * each step. The messages case checks chip filtering and which activity and extras each row, or an
 * openKind extra, starts. A second case runs with no login and expects the server's refusal in the
 * empty view. The assist cases take task at1 through acknowledgement, role choice, checklist,
 * arrival note, captioned photo, lead registration and completion. Later cases check lead
 * validation, the duplicate-phone answer and an unknown task id.
 */
package com.ixtenor.parent

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.ixtenor.backend.Backend
import com.ixtenor.parent.CoachSteps.allText
import com.ixtenor.parent.CoachSteps.descendants
import com.ixtenor.parent.CoachSteps.dialog
import com.ixtenor.parent.CoachSteps.dialogTitle
import com.ixtenor.parent.CoachSteps.labelled
import com.ixtenor.parent.CoachSteps.pickPicture
import com.ixtenor.parent.CoachSteps.press
import com.ixtenor.parent.CoachSteps.rowWith
import com.ixtenor.parent.CoachSteps.tap
import com.ixtenor.parent.CoachSteps.textOf
import com.ixtenor.parent.CoachSteps.toast
import com.ixtenor.parent.CoachSteps.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The coach's messages with their routes, and carrying out an assist task. */
class CoachAssistTest : AppTest() {
    /**
     * Takes the next intent the application was asked to start, so each call consumes one launch.
     */
    private fun next() = shadowOf(app).nextStartedActivity
    /**
     * All EditTexts of the latest dialog in layout order; callers index or zip into them by
     * position.
     */
    private fun inputs() = dialog().window!!.decorView.descendants().filterIsInstance<EditText>().toList()
    /**
     * Looks task at1 up in the store on every call, so each assertion reads the fields as they
     * stand at that moment.
     */
    private fun task() = Backend.store.find("assistTasks", "at1")!!

    @Test
    fun messagesFilterAndOpenTheMatchingScreens() {
        loginCoach()
        val screen = start(CoachMessagesActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.listView)
        // Four messages in all; the 待办 chip below narrows them to three.
        waitUntil("messages") { list.adapter?.itemCount == 4 }
        screen.window.decorView.labelled<Chip>("待办").performClick()
        assertEquals(3, list.adapter!!.itemCount)
        list.rowWith("请假申请").also { assertTrue("去处理 ›" in allText(it)) }.performClick()
        // Each tap records one started intent, and next() takes it so later checks see only their
        // own launch.
        assertEquals(CoachLeavesActivity::class.java.name, next().component!!.className)
        screen.window.decorView.labelled<Chip>("通知").performClick()
        list.rowWith("活动协助邀请").performClick()
        // The notice row routes to the assist detail with taskId at1 and kind marketing as extras,
        // compared in one joined string.
        next().let { assertEquals("${CoachAssistDetailActivity::class.java.name} at1 marketing", "${it.component!!.className} ${it.getStringExtra("taskId")} ${it.getStringExtra("kind")}") }
        // Starting the list with an openKind extra launches the matching screen with no row
        // tapped.
        start(CoachMessagesActivity::class.java, Intent(app, CoachMessagesActivity::class.java).putExtra("openKind", "homework"))
        assertEquals(CoachHomeworkGradeActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun messagesShowTheServersRefusal() {
        val screen = start(CoachMessagesActivity::class.java)
        // No login precedes this start, so the server's refusal text is what fills the empty-list
        // view.
        waitUntil("refusal") { screen.textOf(R.id.emptyList) == "请先登录" }
    }

    @Test
    fun assistTaskAckCheckInChecklistPhotoLeadAndComplete() {
        loginCoach()
        val list = start(CoachAssistActivity::class.java).findViewById<RecyclerView>(R.id.listView)
        // Two pending tasks are listed. The check-in button inside the row, not the row itself,
        // opens the detail.
        waitUntil("pending tasks") { list.adapter?.itemCount == 2 }
        list.rowWith("周末商场地推").findViewById<android.view.View>(R.id.btnAssistCheckin).performClick()
        val page = startNext()
        waitUntil("task") { page.textOf(R.id.assistDetailTitle) == "周末商场地推" }
        assertTrue(texts(page), "地点：万达广场一层" in texts(page))
        page.tap(R.id.btnAssistAck)
        waitUntil("ack") { page.textOf(R.id.btnAssistAck) == "已知晓 ✓" }
        // Acknowledging stores phase ACKED. The role keeps its earlier value until the role chip
        // below changes it.
        assertEquals("ACKED 讲解", "${task()["phase"]} ${task()["role"]}")
        page.window.decorView.labelled<Chip>("登记").performClick()
        page.window.decorView.labelled<CheckBox>("领取宣传物料").performClick()
        page.window.decorView.labelled<CheckBox>("布置展台").performClick() // while the first save runs
        // Both items must end up done in the stored checklist. A second tap made while the first
        // save is still running must therefore not be lost.
        waitUntil("checklist saved") { task().getJSONArray("checklist").let { it.getJSONObject(0).optBoolean("done") && it.getJSONObject(1).optBoolean("done") } }
        page.tap(R.id.btnAssistArrive)
        // The arrival dialog's one field is the note. It is saved as checkinNote together with
        // phase ARRIVED and the role chosen by the chip.
        inputs()[0].setText("已到展位")
        dialog().press(BUTTON_POSITIVE)
        waitUntil("arrival") { page.textOf(R.id.assistDetailBadge) == "已到场" }
        assertEquals("ARRIVED 登记 已到展位", "${task()["phase"]} ${task()["role"]} ${task()["checkinNote"]}")

        // The picture is picked first. A caption dialog then opens, and its text is saved on the
        // first entry of the task's photos.
        pickPicture(page) { page.tap(R.id.btnAssistPhoto) }
        waitUntil("caption dialog") { dialogTitle() == "上传现场图" }
        inputs()[0].setText("展台")
        dialog().press(BUTTON_POSITIVE)
        waitUntil("photo") { page.textOf(R.id.assistPhotoHint) == "已上传 1 张现场图（写入活动相册）" }
        assertEquals("展台", task().getJSONArray("photos").getJSONObject(0).getString("caption"))

        page.tap(R.id.btnAssistLead)
        // Name and phone fill the lead dialog's two fields in that order. The saved lead's source
        // names the task.
        inputs().zip(listOf("刘小宇", "13600000099")).forEach { (e, t) -> e.setText(t) }
        dialog().press(BUTTON_POSITIVE)
        waitUntil("lead") { toast() == "已登记到我的意向" }
        assertEquals("活动协助·周末商场地推", Backend.store.table("leads").last().getString("source"))

        // The counts typed here are stored as numbers in a counts object, while the summary stays
        // text.
        listOf(R.id.inputCountParents to "8", R.id.inputCountTrials to "2", R.id.inputCountIntents to "1", R.id.inputAssistSummary to "气氛好")
            .forEach { (id, t) -> page.type(id, t) }
        page.tap(R.id.btnAssistComplete)
        dialog().press(BUTTON_POSITIVE)
        waitUntil("completed") { page.isFinishing }
        // Completing finishes the page with RESULT_OK for whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertEquals("DONE 气氛好 {\"parents\":8,\"trials\":2,\"intents\":1}", "${task()["phase"]} ${task()["summary"]} ${task()["counts"]}")
    }

    @Test
    fun assistLeadNeedsNameAndPhoneAndFlagsDuplicates() {
        loginCoach()
        val page = start(CoachAssistDetailActivity::class.java, Intent(app, CoachAssistDetailActivity::class.java).putExtra("taskId", "at1"))
        waitUntil("task") { page.textOf(R.id.assistDetailTitle) == "周末商场地推" }
        page.tap(R.id.btnAssistLead)
        inputs()[0].setText("刘小宇")
        dialog().press(BUTTON_POSITIVE)
        // With only a name filled, the dialog is refused with a toast at once, with no wait.
        assertEquals("请填写姓名与手机号", toast())
        page.tap(R.id.btnAssistLead)
        inputs().zip(listOf("陈家长", "13600000011")).forEach { (e, t) -> e.setText(t) }
        dialog().press(BUTTON_POSITIVE)
        // A phone already on a lead brings a dialog titled 已有意向 and a toast naming the existing
        // student.
        waitUntil("duplicate") { dialogTitle() == "已有意向" }
        assertEquals("该手机号已是意向学员（陈小宝）", toast())
        // An id with no task finishes the page and shows a toast.
        val gone = start(CoachAssistDetailActivity::class.java, Intent(app, CoachAssistDetailActivity::class.java).putExtra("taskId", "at9"))
        waitUntil("unknown task") { gone.isFinishing }
        assertEquals("协助任务不存在", toast())
    }
}
