/*
 * Checks the parent notice screen against the Backend. A listed notice opens a detail dialog and
 * is no longer unread on a fresh screen. A notice named in the launch intent opens at once, even
 * when the list request fails and cached notices are shown instead.
 */
package com.ixtenor.parent

import android.content.Intent
import com.ixtenor.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class ParentMessagesTest : FormScreenTest() {
    private fun dialogText() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun listMarksReadAndOpensADetail() {
        loginParent()
        val page = start(ParentMessagesActivity::class.java)
        waitUntil("messages") { "全部通知（2）" in texts(page) }
        assertTrue(texts(page).contains("上课提醒\n未读\n今天 10:00 周六少儿班，请准时到馆") && texts(page).contains("缴费提醒\n未读"))
        page.tap("查看")
        assertTrue(dialogText().startsWith("上课提醒\n今天 10:00 周六少儿班，请准时到馆\n\n时间："))
        // A second activity loads the list again, so the read mark must outlive the first page.
        val again = start(ParentMessagesActivity::class.java)
        waitUntil("reloaded") { "全部通知（2）" in texts(again) }
        assertFalse(texts(again).contains("未读"))
    }

    @Test
    fun noticeTapOpensItsDetailAndAServerErrorFallsBackToTheCache() {
        loginParent()
        ParentPortalCache.apply(ApiClient(app).portal())
        // With no bindings, Req.student() answers 400 请先绑定学员, so the list can only come from the
        // cache filled on the line above.
        Backend.store.table("bindings").clear()
        val notice = { title: String -> Intent(app, ParentMessagesActivity::class.java).putExtra("openTitle", title).putExtra("openKind", "pay") }
        val controller = Robolectric.buildActivity(ParentMessagesActivity::class.java, notice("缴费提醒")).setup()
        val page = controller.get()
        assertTrue(dialogText().startsWith("缴费提醒\n来自：pay"))
        // The title extra is removed once its dialog is open.
        assertFalse(page.intent.hasExtra("openTitle"))
        controller.newIntent(notice("上课提醒"))
        assertTrue(dialogText().startsWith("上课提醒\n来自：pay"))
        waitUntil("error") { page.error() == "请先绑定学员" }
        assertTrue(texts(page).contains("全部通知\n") && texts(page).contains("缴费提醒\n春季学费尾款待缴 ¥300"))
    }
}
