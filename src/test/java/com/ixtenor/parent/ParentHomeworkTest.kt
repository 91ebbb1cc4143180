package com.ixtenor.parent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtenor.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class ParentHomeworkTest : AppTest() {
    private fun open(id: String?) = start(ParentHomeworkActivity::class.java,
        Intent(app, ParentHomeworkActivity::class.java).putExtra("homeworkId", id).putExtra("homeworkTitle", "压腿练习"))
    private fun Activity.error() = findViewById<TextView>(R.id.formError).text.toString()

    @Test
    fun submitWithAPictureFromTheGallery() {
        loginParent()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val photo = File(app.cacheDir, "pick.jpg")
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val page = open("hw1")
        page.findViewById<View>(R.id.btnPickGallery).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, 0, 0) }
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil("upload") { page.findViewById<TextView>(R.id.imageStatus).text == "已上传" }
        page.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil("submitted") { page.isFinishing }
        assertEquals("作业已提交", ShadowToast.getTextOfLatestToast())
        val sub = Backend.store.rows("submissions", "homeworkId", "hw1").single { it.optString("studentId") == "st1" }
        val blob = Backend.store.blobs[sub.optString("mediaUrl").removePrefix(Backend.baseUrl)]!!
        assertEquals("SUBMITTED", sub.optString("status"))
        assertEquals(listOf(0xFF, 0xD8), blob.bytes.take(2).map { it.toInt() and 0xFF })
        assertEquals("homework", Backend.store.table("uploads").single().optString("category"))
    }

    @Test
    fun emptyFormMissingHomeworkAndServerRefusal() {
        loginParent()
        val page = open("hw2")
        page.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("请填写内容或上传配图", page.error())
        page.findViewById<android.view.ViewGroup>(R.id.formFields).let { g ->
            (0 until g.childCount).map { g.getChildAt(it) }.filterIsInstance<EditText>().single().setText("再交一次")
        }
        page.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil("refusal") { page.error() == "作业已批改，无需重复提交" }
        assertTrue(page.findViewById<View>(R.id.btnSubmit).isEnabled)
        val none = open(null)
        assertEquals("作业无效", none.error())
        assertFalse(none.findViewById<View>(R.id.btnSubmit).isEnabled)
    }
}
