package com.ixtenor.parent

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixtenor.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ParentPointsTest : AppTest() {
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun Activity.tap(label: String) = views(window.decorView).first { it is TextView && it.text.toString() == label }.performClick()

    @Test
    fun redeemAGiftThenTooFewPointsIsRefused() {
        loginParent()
        val page = start(ParentPointsActivity::class.java)
        waitUntil("gifts") { "当前积分：120" in texts(page) }
        assertTrue("运动水杯\n类型：实物礼品\n所需积分：50\n库存：10" in texts(page))
        page.tap("立即兑换（50积分）")
        waitUntil("redeemed") { "当前积分：70" in texts(page) }
        val code = Backend.store.table("redemptions").single().optString("code")
        assertEquals("兑换成功，码：$code", ShadowToast.getTextOfLatestToast())
        assertTrue("库存：9" in texts(page))
        page.tap("立即兑换（100积分）")
        waitUntil("refusal") { ShadowToast.getTextOfLatestToast() == "积分不足" }
        assertEquals(70, Backend.store.find("students", "st1")!!.optInt("points"))
    }
}
