/*
 * Works through the arrears page against the Backend's payments table. The first test creates an
 * online order and sees it stay unpaid until the test marks the stored row PAID, then reopens the
 * page with one arrear fewer. The second shows the server refusing an arrear already paid, and the
 * empty state once every arrear has a PAID payment.
 */
package com.ixtenor.parent

import android.view.View
import android.widget.ImageView
import com.ixtenor.backend.Backend
import com.ixtenor.backend.obj
import com.ixtenor.backend.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pay arrears online (create, query status; the billing stand-in stays unpaid) and the campus QR codes. */
class ParentPayTest : FormScreenTest() {
    private fun open() = start(ParentPayActivity::class.java).also { p -> waitUntil("arrears") { texts(p).contains("欠费明细") } }
    /**
     * Counts plain ImageViews, not subclasses, that have a drawable; the two campus codes make 2
     * and the order's pay code a third.
     */
    private fun ParentPayActivity.loadedImages() = views().count { it.javaClass == ImageView::class.java && (it as ImageView).drawable != null }

    @Test
    fun onlinePayStaysUnpaidUntilSettledAndCampusCodesShow() {
        loginParent()
        val page = open()
        val shown = texts(page)
        assertTrue(shown, shown.contains("¥420\n2 笔待缴 · 支付后请联系前台确认\n欠费明细\n春季学费尾款\n应付 ¥300\n订单号 O2024001\n请在开课前缴清\n在线支付 ¥300"))
        assertTrue(shown.contains("微信收款码\n付款时备注学员姓名\n支付宝收款码\n付款时备注学员姓名"))
        waitUntil("campus codes") { page.loadedImages() == 2 }
        page.tap("在线支付 ¥300")
        waitUntil("pay order") { page.error() == "请用微信扫码支付 ¥300，完成后点「我已支付，刷新状态」" && page.loadedImages() == 3 }
        page.submit()
        waitUntil("status") { page.error() == "尚未到账，请稍后刷新或联系前台" }
        val pay = Backend.store.table("payments").single()
        assertEquals("arrear ar1 UNPAID", "${pay.str("kind")} ${pay.str("refId")} ${pay.str("status")}")
        // Setting the stored row to PAID is the only way this payment settles; the next submit
        // queries its status again and finishes the page.
        Backend.store.find("payments", pay.str("id"))!!.put("status", "PAID")
        page.submit()
        waitUntil("paid") { page.isFinishing }
        assertEquals("已到账", toast)
        // Reopened, the total drops from ¥420 to ¥120: ar1's ¥300 is settled and one of the two
        // arrears remains.
        assertTrue(texts(open()).contains("¥120\n1 笔待缴"))
    }

    @Test
    fun aSettledArrearIsRefusedAndNoArrearsMeansNothingToPay() {
        loginParent()
        val page = open()
        // A PAID payment for ar1 makes the server refuse a new order, though the page still lists
        // the arrear.
        Backend.store.add("payments", obj("refId" to "ar1", "amount" to 300, "status" to "PAID"))
        page.tap("在线支付 ¥300")
        waitUntil("server error") { page.error() == "该欠费已结清" }
        assertFalse(page.findViewById<View>(R.id.btnSubmit).isShown)
        Backend.store.add("payments", obj("refId" to "ar2", "amount" to 120, "status" to "PAID"))
        val none = start(ParentPayActivity::class.java)
        waitUntil("no arrears") { texts(none).contains("当前无欠费") }
    }
}
