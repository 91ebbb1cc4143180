/*
 * Drives the coach's assessment screens end to end. In the list, a row opens a detail dialog and
 * the page action opens the form. The form's validation toasts, type chips, tagged metric field,
 * result chip, picture upload and submit are exercised in that order. The stored assessment row is
 * then compared field by field. A second case opens the form with a student preset through intent
 * extras and expects the server's refusal to leave the form open with submit enabled.
 */
package com.ixtenor.parent

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.ixtenor.backend.Backend
import com.ixtenor.parent.CoachSteps.allText
import com.ixtenor.parent.CoachSteps.choose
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The assessments list and entering one with typed metrics, a result and a picture. */
class CoachAssessmentTest : AppTest() {
    @Test
    fun assessmentListOpensTheFormWhichSavesAnAssessment() {
        loginCoach()
        val list = start(CoachAssessmentActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.listView)
        waitUntil("assessments") { rows.adapter?.itemCount == 1 }
        // The row is found by its combined text and checked for its result line. Clicking it opens
        // a dialog titled by the assessment, which the positive button closes before the page
        // action is tapped.
        rows.rowWith("张小明 · 春季体测").also { assertTrue("结果：良好" in allText(it)) }.performClick()
        assertEquals("春季体测", dialogTitle())
        dialog().press(BUTTON_POSITIVE)
        list.tap(R.id.coachPageAction)
        val form = startNext()
        // The title filled with the first type's default shows that the types have loaded. The
        // metrics label then follows whichever type chip is selected.
        waitUntil("types") { form.textOf(R.id.inputTitle) == "季度体测" }
        assertEquals("测评指标（体测）", form.textOf(R.id.metricsLabel))
        form.tap(R.id.btnSubmit)
        assertEquals("请选择学员", toast())
        form.tap(R.id.btnPickStudent)
        waitUntil("students") { dialogTitle() == "选择学员" }
        dialog().choose(1)
        assertEquals("李小虎", form.textOf(R.id.btnPickStudent))
        form.window.decorView.labelled<Chip>("考级").performClick()
        assertEquals("测评指标（考级）", form.textOf(R.id.metricsLabel))
        // A title of a single space still draws the missing-title toast, so whitespace alone
        // counts as empty here.
        form.type(R.id.inputTitle, " ")
        form.tap(R.id.btnSubmit)
        assertEquals("请填写测评标题", toast())
        form.type(R.id.inputTitle, "段位考评")
        // The metric field is picked by its tag, not by position. Its typed value ends up as a
        // string inside the saved metrics JSON.
        form.findViewById<View>(R.id.metricsContainer).descendants().filterIsInstance<TextInputEditText>().first { it.tag == "routine" }.setText("88")
        form.window.decorView.labelled<Chip>("良好").performClick()
        listOf(R.id.inputScore to "90", R.id.inputLevel to "三段", R.id.inputRemark to "进步快").forEach { (id, t) -> form.type(id, t) }
        pickPicture(form) { form.tap(R.id.btnPickGallery) }
        // Submitting is only tried after the image field reports the upload, since the saved
        // remark carries the picture's URL.
        waitUntil("upload") { allText(form.findViewById(R.id.imageField)).contains("已上传") }
        form.tap(R.id.btnSubmit)
        waitUntil("saved") { form.isFinishing }
        assertEquals("测评已保存", toast())
        val row = Backend.store.table("assessments").last()
        // Fields are joined with spaces in a fixed order, so one assertion covers the student,
        // type, title, score, level, result and metrics. The student chosen at index 1 is stored
        // as st3 and the 考级 chip as RANK.
        assertEquals("st3 RANK 段位考评 90 三段 良好 {\"routine\":\"88\"}",
            listOf("studentId", "type", "title", "score", "level", "result", "metrics").joinToString(" ") { row[it].toString() })
        // The remark is the typed text, a newline, then a picture line whose upload file name
        // varies, hence the regex.
        assertTrue(row.getString("remark"), row.getString("remark").matches(Regex("进步快\n配图：http://127.0.0.1:18765/uploads/\\w+\\.jpg")))
    }

    @Test
    fun assessmentForAStudentNotTaughtIsRefused() {
        loginCoach()
        // The extras preset the student, which disables the picker. The submit still goes to the
        // server, whose refusal arrives as a toast.
        val form = start(CoachAssessmentFormActivity::class.java, Intent(app, CoachAssessmentFormActivity::class.java)
            .putExtra("studentId", "st4").putExtra("studentName", "赵小雨"))
        assertFalse(form.findViewById<View>(R.id.btnPickStudent).isEnabled)
        waitUntil("types") { form.textOf(R.id.inputTitle) == "季度体测" }
        form.tap(R.id.btnSubmit)
        waitUntil("refusal") { toast() == "学员不存在" }
        assertTrue(form.findViewById<View>(R.id.btnSubmit).isEnabled && !form.isFinishing)
    }
}
