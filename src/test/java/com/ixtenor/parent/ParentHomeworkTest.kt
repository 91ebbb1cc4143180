/*
 * Tests homework submission on ParentHomeworkActivity. A picture is chosen through the source
 * dialog and a gallery request, uploaded at once, and then submitted with the homework. Results
 * are checked in the submissions and uploads tables and in the store's blobs. Further cases cover
 * dropping the shown picture when a second pick is dismissed, retrying a failed upload from the
 * failure dialog, local and server refusals, a missing homework id and the homework feature turned
 * off.
 */
package com.ixtenor.parent

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtenor.backend.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ParentHomeworkTest : FormScreenTest() {
    /**
     * homeworkTitle is always the same; only homeworkId varies, and it can be null.
     */
    private fun open(id: String?) = start(ParentHomeworkActivity::class.java,
        Intent(app, ParentHomeworkActivity::class.java).putExtra("homeworkId", id).putExtra("homeworkTitle", "压腿练习"))
    /**
     * Writes a 64x48 solid red JPEG at quality 90, creating its folder first, and returns the file
     * so it can become a file URI.
     */
    private fun jpeg(f: File) = f.apply { parentFile!!.mkdirs(); outputStream().use {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    /** Taps 相册, chooses 从相册选择 in the app's source dialog and answers the gallery request it launches. */
    private fun pickFromGallery(page: Activity): ShadowActivity.IntentForResult {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        page.findViewById<View>(R.id.btnPickGallery).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // Returns the recorded request so the test can answer it with receiveResult.
        return shadowOf(page).nextStartedActivityForResult
    }

    @Test
    fun submitWithAPictureFromTheGallery() {
        loginParent()
        val page = open("hw1")
        val pick = pickFromGallery(page)
        // The gallery choice starts ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg(File(app.cacheDir, "pick.jpg")))))
        waitUntil("upload") { page.findViewById<TextView>(R.id.imageStatus).text == "已上传" }
        page.submit()
        waitUntil("submitted") { page.isFinishing }
        assertEquals("作业已提交", toast)
        val sub = Backend.store.rows("submissions", "homeworkId", "hw1").single { it.optString("studentId") == "st1" }
        // Strips the base URL from mediaUrl to get the key of the stored blob.
        val blob = Backend.store.blobs[sub.optString("mediaUrl").removePrefix(Backend.baseUrl)]!!
        assertEquals("SUBMITTED", sub.optString("status"))
        // FF D8 are the JPEG start-of-image bytes, so the uploaded data is still a JPEG.
        assertEquals(listOf(0xFF, 0xD8), blob.bytes.take(2).map { it.toInt() and 0xFF })
        // Exactly one upload exists, filed under category homework.
        assertEquals("homework", Backend.store.table("uploads").single().optString("category"))
    }

    @Test
    fun aDismissedSecondPickDropsTheShownPicture() {
        loginParent()
        val page = open("hw1")
        val pick = pickFromGallery(page)
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg(File(app.cacheDir, "pick.jpg")))))
        waitUntil("upload") { page.findViewById<TextView>(R.id.imageStatus).text == "已上传" }
        page.findViewById<View>(R.id.btnPickGallery).performClick()
        // Cancelling the dialog, as the back key would, must drop the earlier picture: preview
        // hidden, placeholder shown, progress gone.
        ShadowDialog.getLatestDialog().cancel() // back key
        waitUntil("cancelled") { page.findViewById<View>(R.id.uploadProgress).visibility == View.GONE }
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.imagePreview, R.id.imagePlaceholder).map { page.findViewById<View>(it).visibility })
    }

    @Test
    fun failedUploadIsRetried() {
        loginParent()
        val page = open("hw1")
        val pick = pickFromGallery(page)
        // Keeps a copy of the tokens and then clears them, so the upload is refused for lack of
        // login.
        val tokens = Backend.store.table("tokens").toList()
        Backend.store.table("tokens").clear()
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg(File(app.cacheDir, "pick.jpg")))))
        // The failure dialog must show the server's login error.
        waitUntil("failure") { ShadowDialog.getLatestDialog().let { it.isShowing && "上传失败\n请先登录" in texts(it.window!!.decorView) } }
        Backend.store.table("tokens").addAll(tokens)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("upload") { page.findViewById<TextView>(R.id.imageStatus).text == "已上传" }
        // Only one upload row exists, so the failed attempt stored nothing.
        assertEquals(1, Backend.store.table("uploads").size)
    }

    @Test
    fun emptyFormServerRefusalMissingHomeworkAndFeatureOff() {
        loginParent()
        // hw2 is expected to be graded already, so submitting it again is refused.
        val page = open("hw2")
        page.submit()
        // Neither text nor a picture is given, so the screen refuses it before any request.
        assertEquals("请填写内容或上传配图", page.error())
        page.field("作业内容（可选）").setText("再交一次")
        page.submit()
        waitUntil("refusal") { page.error() == "作业已批改，无需重复提交" }
        assertTrue(page.findViewById<View>(R.id.btnSubmit).isEnabled)
        // With a null id the page shows 作业无效 and disables submit.
        val none = open(null)
        assertEquals("作业无效", none.error())
        assertFalse(none.findViewById<View>(R.id.btnSubmit).isEnabled)
        ParentPortalCache.features = JSONObject().put("homework", false)
        val off = open("hw1")
        assertTrue(texts(off).contains("功能未开放") && off.findViewById<View>(R.id.btnSubmit).visibility == View.GONE)
    }
}
