package com.ixtenor.parent

import android.widget.EditText
import android.widget.TextView
import android.view.ViewGroup
import com.ixtenor.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ParentReferralTest : AppTest() {
    private fun fields(a: ParentReferralActivity) = a.findViewById<ViewGroup>(R.id.formFields).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) }.filterIsInstance<EditText>() }
    private fun ParentReferralActivity.submit(name: String, phone: String) {
        fields(this).let { it[0].setText(name); it[1].setText(phone) }
        findViewById<TextView>(R.id.btnSubmit).performClick()
    }

    @Test
    fun referAFriendAndSeeItListed() {
        loginParent()
        val page = start(ParentReferralActivity::class.java)
        waitUntil("empty list") { "我的转介绍\n暂无记录" in texts(page) }
        page.submit("王小华", "13700001111")
        waitUntil("listed") { "王小华\n已提交 · 13700001111" in texts(page) }
        assertEquals("已提交转介绍", ShadowToast.getTextOfLatestToast())
        assertTrue(fields(page).all { it.text.isEmpty() })
        assertEquals("王小华", Backend.store.table("referrals").single().optString("refereeName"))
    }

    @Test
    fun emptyFieldsAndServerRefusalShowTheirMessage() {
        loginParent()
        val page = start(ParentReferralActivity::class.java)
        val error = page.findViewById<TextView>(R.id.formError)
        page.submit("王小华", " ")
        assertEquals("请填写姓名与手机号", error.text.toString())
        page.submit("王小华", "12345")
        waitUntil("refusal") { error.text.toString() == "手机号格式不正确" }
        assertTrue(page.findViewById<TextView>(R.id.btnSubmit).isEnabled)
        assertTrue(Backend.store.table("referrals").isEmpty())
    }
}
