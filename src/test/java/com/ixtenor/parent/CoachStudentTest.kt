/*
 * Drives the coach's student screens end to end: each test logs in as a coach, starts an activity
 * with the extras that screen reads, then uses the CoachSteps helpers to type, tap, pick a picture
 * and wait for background work. Intents the screens fire are read back from the application's
 * shadow in start order, so each tap is paired with exactly one read. Publishing tests check the
 * rows and blobs left in the Backend store, not only the screen, and waitUntil covers every step
 * that finishes asynchronously.
 */
package com.ixtenor.parent

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.ixtenor.backend.Backend
import com.ixtenor.parent.CoachSteps.allText
import com.ixtenor.parent.CoachSteps.choose
import com.ixtenor.parent.CoachSteps.dialog
import com.ixtenor.parent.CoachSteps.dialogTitle
import com.ixtenor.parent.CoachSteps.pickPicture
import com.ixtenor.parent.CoachSteps.rowWith
import com.ixtenor.parent.CoachSteps.tap
import com.ixtenor.parent.CoachSteps.textOf
import com.ixtenor.parent.CoachSteps.toast
import com.ixtenor.parent.CoachSteps.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A student's page with its quick actions, a lesson comment and a growth note, each with a picture. */
class CoachStudentTest : AppTest() {
    /**
     * Each call takes one intent off the shadow's queue of started activities, so a tap that
     * starts nothing would make the next check read a later intent.
     */
    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun classMemberOpensStudentDetailAndItsQuickActions() {
        loginCoach()
        val cls = start(CoachClassDetailActivity::class.java,
            Intent(app, CoachClassDetailActivity::class.java).putExtra("classId", "cl1").putExtra("className", "周六少儿班"))
        val members = cls.findViewById<RecyclerView>(R.id.memberList)
        // Waits for both members to load, because rowWith fails with "no row shows" while the
        // adapter is still empty.
        waitUntil("class members") { members.adapter?.itemCount == 2 }
        members.rowWith("张小明").performClick()
        // The cast fails if the row click opened any screen other than the student detail.
        val page = startNext() as CoachStudentDetailActivity
        waitUntil("student detail") { page.textOf(R.id.studentName) == "张小明" }
        assertEquals("20", page.textOf(R.id.studentRemain))
        assertEquals("1", page.textOf(R.id.attPresent))
        val shown = texts(page)
        // Passing the page text as the message prints everything shown when a check fails; each
        // expected value only needs to appear somewhere in that joined text.
        assertTrue(shown, listOf("学号 S001 · 已绑微信", "总校", "少儿武术", "周六少儿班", "进步明显，继续保持", "今天练习很认真").all { it in shown })

        page.tap(R.id.btnQuickGrowth)
        // component!! throws if the intent is implicit; the growth screen must also receive the
        // student's name as an extra.
        next().let { assertEquals(CoachGrowthActivity::class.java.name, it.component!!.className); assertEquals("张小明", it.getStringExtra("studentName")) }
        page.tap(R.id.btnQuickAssessment)
        assertEquals("st1", next().getStringExtra("studentId"))
        page.tap(R.id.btnQuickComment)
        assertEquals(CoachCommentActivity::class.java.name, next().component!!.className)
        page.tap(R.id.btnQuickCall)
        // The call action puts the student's number into the intent's data as a tel: URI.
        assertEquals("tel:13800000001", next().dataString)
        // The first class chip opens that class, carrying its id.
        page.findViewById<ChipGroup>(R.id.classChips).getChildAt(0).performClick()
        assertEquals("cl1", next().getStringExtra("classId"))
    }

    @Test
    fun commentWithPictureReachesTheStudentsRecord() {
        loginCoach()
        val screen = start(CoachCommentActivity::class.java, Intent(app, CoachCommentActivity::class.java)
            .putExtra("studentId", "st1").putExtra("studentName", "张小明").putExtra("sessionId", "se2"))
        assertEquals("张小明", screen.textOf(R.id.commentStudent))
        screen.type(R.id.inputComment, "马步稳")
        // The first phrase chip adds its phrase after the typed text, which is why the stored
        // content checked below holds both parts.
        screen.findViewById<ChipGroup>(R.id.phraseChips).getChildAt(0).performClick()
        screen.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        // The lambda opens the source dialog; pickPicture then picks the gallery entry and returns
        // a small JPEG.
        pickPicture(screen) { screen.findViewById<View>(R.id.imageField).findViewById<View>(R.id.btnPickGallery).performClick() }
        // Publishing before the field reports the upload as done could save the comment without
        // its picture.
        waitUntil("upload") { screen.findViewById<View>(R.id.imageField).let { allText(it).contains("已上传") } }
        screen.tap(R.id.btnPublish)
        // The screen closes itself on success, so isFinishing marks that publishing completed.
        waitUntil("publish") { screen.isFinishing }
        assertEquals("点评已发布，家长可见", toast())
        val row = Backend.store.table("comments").last()
        // Three fields are joined so that one assertion shows every mismatch: 4 comes from the
        // RatingBar set above and se2 from the sessionId extra.
        assertEquals("马步稳，进步明显 4 se2", "${row.getString("content")} ${row.getInt("rating")} ${row.getString("sessionId")}")
        // The saved mediaUrl must end with a key of a stored blob, tying the comment to the
        // picture that was uploaded.
        assertTrue(Backend.store.blobs.keys.any { row.getString("mediaUrl").endsWith(it) })
    }

    @Test
    fun pictureFieldSettlesWhenPermissionIsRefusedOrASecondPickIsDismissed() {
        loginCoach()
        val screen = start(CoachCommentActivity::class.java, Intent(app, CoachCommentActivity::class.java).putExtra("studentId", "st1"))
        val field = screen.findViewById<View>(R.id.imageField)
        // Lists which of the progress, status and preview views are visible; an empty list means
        // the field has returned to rest.
        fun busyOrShown() = listOf(R.id.uploadProgress, R.id.imageStatus, R.id.imagePreview).filter { field.findViewById<View>(it).visibility == View.VISIBLE }
        field.findViewById<View>(R.id.btnPickGallery).performClick()
        val ask = shadowOf(screen).lastRequestedPermission
        // Refuses every requested permission by building a result array as long as the request.
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(listOf<Int>(), busyOrShown())
        pickPicture(screen) { field.findViewById<View>(R.id.btnPickGallery).performClick() }
        waitUntil("upload") { allText(field).contains("已上传") }
        field.findViewById<View>(R.id.btnPickGallery).performClick()
        // Cancelling the source dialog on a second pick must not leave the field busy.
        dialog().cancel() // back key
        // Runs the callbacks posted on the main looper by the cancel before the field is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Int>(), busyOrShown())
        // The placeholder is back, so the picture uploaded earlier is no longer displayed.
        assertEquals(View.VISIBLE, field.findViewById<View>(R.id.imagePlaceholder).visibility)
    }

    @Test
    fun commentNeedsTextAndShowsTheServersRefusal() {
        loginCoach()
        val screen = start(CoachCommentActivity::class.java, Intent(app, CoachCommentActivity::class.java).putExtra("studentId", "st1"))
        screen.tap(R.id.btnPublish)
        // Empty text is refused at once, with no wait, before any request is sent.
        assertEquals("请填写点评内容", toast())
        screen.type(R.id.inputComment, "不错")
        screen.findViewById<RatingBar>(R.id.ratingBar).rating = 0f
        screen.tap(R.id.btnPublish)
        // A zero rating gets past the local check; its refusal arrives asynchronously, hence the
        // wait.
        waitUntil("refusal") { toast() == "请选择1-5星评分" }
        // After a refusal the button is enabled again and the screen stays open so the coach can
        // fix the input.
        assertTrue(screen.findViewById<View>(R.id.btnPublish).isEnabled && !screen.isFinishing)
        // Started with no extras at all, the screen finishes at once.
        assertTrue(start(CoachCommentActivity::class.java).isFinishing)
    }

    @Test
    fun growthNoteForAPickedStudentWithPicture() {
        loginCoach()
        val screen = start(CoachGrowthActivity::class.java)
        screen.tap(R.id.btnPublish)
        assertEquals("请先选择学员", toast())
        screen.tap(R.id.btnPickStudent)
        // The student list loads asynchronously; its dialog title shows that it has arrived.
        waitUntil("student list") { dialogTitle() == "选择学员" }
        // Position 1 is the second student, which gives the label below and the studentId st3
        // saved later.
        dialog().choose(1)
        assertEquals("学员：李小虎", screen.textOf(R.id.growthStudentLabel))
        screen.tap(R.id.btnPublish)
        assertEquals("请填写成长内容", toast())
        screen.type(R.id.inputContent, "侧踢有力")
        // The counter shows characters typed against the 500 limit: four characters give 4/500.
        assertEquals("4/500", screen.textOf(R.id.contentCount))
        // Even from the take-photo button, pickPicture chooses the first entry of the source
        // dialog and expects a content-picker intent.
        pickPicture(screen) { screen.findViewById<View>(R.id.btnTakePhoto).performClick() }
        waitUntil("upload") { allText(screen.findViewById(R.id.imageField)).contains("已上传") }
        screen.tap(R.id.btnPublish)
        waitUntil("publish") { screen.isFinishing }
        val row = Backend.store.table("growth").last()
        // The title is filled in by the screen, not typed by the coach.
        assertEquals("st3 侧踢有力 教练速记", "${row.getString("studentId")} ${row.getString("content")} ${row.getString("title")}")
        assertTrue(row.getString("mediaUrl").contains("/uploads/"))
    }
}
