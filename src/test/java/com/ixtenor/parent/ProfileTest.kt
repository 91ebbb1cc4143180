/*
 * Each test logs in and opens the student profile, waiting for the name line first. One test
 * uploads an avatar through the content picker and saves a trimmed phone number. The other rejects
 * malformed numbers while the stored phone stays unchanged.
 */
package com.ixtenor.parent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtenor.backend.Backend
import com.ixtenor.backend.str
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The student profile (avatar upload, phone edit). */
class ProfileTest : AppTest() {
    private lateinit var page: Activity

    /**
     * A hidden view counts as empty text, so an absent line compares equal to "".
     */
    private fun shown(id: Int) = page.findViewById<TextView>(id).run { if (visibility == View.VISIBLE) text.toString() else "" }

    private fun student() = Backend.store.find("students", "st1")!!

    @Before
    fun open() {
        loginParent()
        page = start(StudentProfileActivity::class.java)
        waitUntil("profile") { shown(R.id.nameLine) == "张小明" }
    }

    @Test
    fun avatarUploadAndPhoneEdit() {
        assertEquals("总校 · S001", shown(R.id.metaLine))
        assertEquals("13800000001", shown(R.id.inputPhone))
        // With both permissions granted, the first avatar option is expected to start an
        // ACTION_GET_CONTENT pick.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        page.findViewById<View>(R.id.btnAvatar).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Backend.png(16) writes a 16×16 PNG whose gray rises with x, so the upload carries real
        // image bytes.
        val photo = File(app.cacheDir, "photo.png").apply { writeBytes(Backend.png(16) { x, _ -> x * 0x101010 }) }
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil("avatar saved") { ShadowToast.getTextOfLatestToast() == "头像已更新" }
        assertEquals(Backend.store.table("uploads").single().str("category"), "students")
        // Backend.saveUpload answers baseUrl plus the stored path, and the profile must save
        // exactly that URL as the avatar.
        assertEquals(Backend.baseUrl + Backend.store.table("uploads").single().str("path"), student().str("avatar"))
        // The surrounding spaces check that the phone is trimmed before saving.
        page.findViewById<TextView>(R.id.inputPhone).text = " 13911112222 "
        page.findViewById<View>(R.id.btnSave).performClick()
        waitUntil("phone saved") { ShadowToast.getTextOfLatestToast() == "已保存" }
        assertEquals("13911112222", student().str("phone"))
    }

    @Test
    fun phoneMustBeElevenDigitsFromOne() {
        // Ten digits, a leading 2 and inner spaces are each refused, and each error is asserted
        // without waiting.
        for (bad in listOf("1380000000", "23800000001", "138 0000 0001")) {
            page.findViewById<TextView>(R.id.inputPhone).text = bad
            page.findViewById<View>(R.id.btnSave).performClick()
            assertEquals("请输入正确的 11 位手机号", shown(R.id.errorLine))
        }
        assertEquals("13800000001", student().str("phone"))
    }
}
