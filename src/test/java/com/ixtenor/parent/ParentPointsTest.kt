/*
 * Redeems a gift on the points page, checking balance, stock and the redemption code, then sees a
 * costlier gift refused.
 */
package com.ixtenor.parent

import com.ixtenor.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentPointsTest : FormScreenTest() {
    @Test
    fun redeemAGiftThenTooFewPointsIsRefused() {
        loginParent()
        val page = start(ParentPointsActivity::class.java)
        waitUntil("gifts") { "当前积分：120" in texts(page) }
        assertTrue(texts(page).contains("运动水杯\n类型：实物礼品\n所需积分：50\n库存：10"))
        page.tap("立即兑换（50积分）")
        waitUntil("redeemed") { "当前积分：70" in texts(page) }
        // The toast must quote the code stored on the single redemption row.
        assertEquals("兑换成功，码：" + Backend.store.table("redemptions").single().optString("code"), toast)
        assertTrue(texts(page).contains("库存：9"))
        page.tap("立即兑换（100积分）")
        waitUntil("refusal") { toast == "积分不足" }
        // The refusal leaves the stored balance at 120 − 50 = 70.
        assertEquals(70, Backend.store.find("students", "st1")!!.optInt("points"))
    }
}
