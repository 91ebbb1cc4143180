/*
 * Runs parent competition flows on ParentCompetitionsActivity against the backend tables regs and
 * payments. The flows are registering for an event with items and a travel choice, amending the
 * items, withdrawing through a confirm dialog, accepting an offered place, and creating a payment
 * order that stays unpaid until its row is set PAID. The estimate on the submit button follows
 * each choice. Materials are uploaded from a registration into ParentCompMaterialsActivity through
 * the gallery picker, and the saved photo URL and insurance number are read back from row rg1.
 */
package com.ixtenor.parent

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtenor.backend.Backend
import com.ixtenor.backend.arr
import com.ixtenor.backend.obj
import com.ixtenor.backend.str
import com.ixtenor.backend.strs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream

/** Competitions — register, amend, withdraw, accept an offer, pay — and the materials upload. */
class ParentCompetitionsTest : FormScreenTest() {
    /**
     * Waits for the available-events heading so both lists have loaded before any tap.
     */
    private fun open() = start(ParentCompetitionsActivity::class.java).also { p -> waitUntil("lists") { texts(p).contains("\n可报名赛事") } }
    /**
     * The latest dialog, cast to AlertDialog to reach its buttons and list.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun Activity.button() = findViewById<TextView>(R.id.btnSubmit)

    @Test
    fun registerAmendAndWithdraw() {
        loginParent()
        val page = open()
        page.tap("选择报名")
        page.tap("长拳 · ¥200（个人）")
        // With 长拳 at ¥200 the estimate shows ¥250, which is ¥50 above the item price; entry 1 of
        // the first spinner then raises it to ¥350.
        assertEquals("提交报名 · 约 ¥250", page.button().text.toString())
        page.pick(0, 1)
        assertEquals("提交报名 · 约 ¥350", page.button().text.toString())
        page.submit()
        waitUntil("registered") { texts(page).contains("春季武术锦标赛\n审核中\n报名：待审核 · 缴费：未缴费\n应付 ¥350") }
        assertEquals("报名已提交，请等待馆方审核", toast)
        val reg = Backend.store.table("regs").last()
        // Only item it1 is stored, and the spinner choice is stored as travelMode TEAM.
        assertEquals("[it1] TEAM", "${reg.getJSONArray("itemIds").strs()} ${reg.str("travelMode")}")
        page.tap("改报", 1)
        waitUntil("amend form") { texts(page).contains("改报说明") }
        page.tap("对练 · ¥150")
        page.submit()
        // Adding 对练 at ¥150 takes the amount due from ¥350 to ¥500, and a latest-change line
        // appears.
        waitUntil("amended") { texts(page).contains("应付 ¥500") && texts(page).contains("最新变更：") }
        assertEquals("[it1, it3]", reg.getJSONArray("itemIds").strs().toString())
        page.tap("退赛", 1)
        // Withdrawing asks for confirmation, and the positive button confirms it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("withdrawn") { texts(page).contains("春季武术锦标赛\n已退赛") }
        assertEquals("WITHDRAWN", reg.str("status"))
    }

    @Test
    fun acceptOfferThenPayStaysUnpaidUntilSettled() {
        // Sets registration rg1 to OFFERED so the accept button appears.
        Backend.store.find("regs", "rg1")!!.put("status", "OFFERED")
        loginParent()
        val page = open()
        assertTrue(texts(page).contains("少儿武术汇演\n待缴费\n报名：待确认转正 · 缴费：未缴费\n应付 ¥130 · 已付 ¥0 · 待付 ¥130"))
        page.tap("确认转正")
        waitUntil("accepted") { texts(page).contains("报名：已通过") }
        page.tap("去缴费")
        waitUntil("pay order") { toast == "已创建支付单" }
        // single() checks that exactly one payment order was created.
        val pay = Backend.store.table("payments").single()
        assertEquals("comp rg1 130.0 UNPAID", "${pay.str("kind")} ${pay.str("refId")} ${pay.optDouble("amount")} ${pay.str("status")}")
        // Settlement is made by writing PAID into the row; the reopened list then shows it paid
        // and offers neither pay nor amend.
        pay.put("status", "PAID")
        val paid = texts(open())
        assertTrue(paid, paid.contains("少儿武术汇演\n已确认\n报名：已通过 · 缴费：已缴费"))
        assertFalse(paid.contains("去缴费") || paid.contains("改报"))
    }

    @Test
    fun registrationRules() {
        loginParent()
        val page = open()
        // An event whose registration has not opened shows a toast instead of a form.
        page.tap("未开始")
        assertEquals("报名尚未开始，请留意开始时间", toast)
        page.tap("选择报名")
        page.submit()
        assertEquals("请选择至少一个项目", page.error())
        page.tap("长拳 · ¥200（个人）")
        // A PENDING registration for ev1 and st1, added after the form opened, makes the server
        // refuse the submit as a duplicate.
        Backend.store.add("regs", obj("eventId" to "ev1", "studentId" to "st1", "status" to "PENDING", "itemIds" to arr(listOf("it1"))))
        page.submit()
        waitUntil("server error") { page.error() == "已报名该赛事" }
        assertTrue(page.button().isEnabled)
    }

    @Test
    fun materialsUploadFromTheRegistration() {
        loginParent()
        open().tap("材料")
        val m = startNext()
        assertTrue(texts(m).contains("少儿武术汇演"))
        // Permissions are granted first so the picker opens without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val photo = Uri.parse("content://test/id.png")
        // Backs the content URI with PNG bytes from Backend.png so the screen has an image to
        // read.
        shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream(Backend.png(64) { x, _ -> x * 0x030201 }))
        m.findViewById<View>(R.id.btnPickGallery).performClick()
        // Item 0 of the source dialog starts a gallery request for result, which is answered with
        // the registered URI.
        dialog.listView.performItemClick(null, 0, 0)
        val pick = shadowOf(m).nextStartedActivityForResult
        shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        waitUntil("uploaded") { texts(m).contains("已上传") }
        m.field("保单号").setText("BX2031")
        m.submit()
        waitUntil("saved") { m.isFinishing }
        assertEquals("材料已保存", toast)
        val reg = Backend.store.find("regs", "rg1")!!
        // The stored photo URL must point into the backend's uploads path.
        assertTrue(reg.str("idPhotoUrl"), reg.str("idPhotoUrl").startsWith(Backend.baseUrl + "/uploads/"))
        assertEquals("BX2031 true", "${reg.str("insuranceNo")} ${reg.optBoolean("materialsOk")}")
        assertTrue(texts(open()).contains("材料：已齐"))
        // Started without extras, the materials page shows 报名无效 and disables submit.
        val bad = start(ParentCompMaterialsActivity::class.java)
        assertEquals("报名无效", bad.error())
        assertFalse(bad.button().isEnabled)
    }
}
