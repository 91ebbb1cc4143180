/*
 * Submits referrals through the form helper. A valid one appears in the list with cleared fields
 * and a stored row, while blank or badly formatted input shows an error and stores nothing.
 */
package com.ixtenor.parent

import com.ixtenor.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentReferralTest : FormScreenTest() {
    private fun ParentReferralActivity.refer(name: String, phone: String) {
        field("姓名").setText(name)
        field("手机号").setText(phone)
        submit()
    }

    @Test
    fun referAFriendAndSeeItListed() {
        loginParent()
        val page = start(ParentReferralActivity::class.java)
        waitUntil("empty list") { "我的转介绍\n暂无记录" in texts(page) }
        page.refer("王小华", "13700001111")
        waitUntil("listed") { "王小华\n已提交 · 13700001111" in texts(page) }
        assertEquals("已提交转介绍", toast)
        assertTrue(page.field("姓名").text.isEmpty() && page.field("手机号").text.isEmpty())
        assertEquals("王小华", Backend.store.table("referrals").single().optString("refereeName"))
    }

    @Test
    fun emptyFieldsAndServerRefusalShowTheirMessage() {
        loginParent()
        val page = start(ParentReferralActivity::class.java)
        page.refer("王小华", " ")
        // The phone is only a space, and this error is asserted without waiting, so it is set
        // before any request is made.
        assertEquals("请填写姓名与手机号", page.error())
        page.refer("王小华", "12345")
        waitUntil("refusal") { page.error() == "手机号格式不正确" }
        // After the server's refusal the button is enabled again for another try.
        assertTrue(page.findViewById<android.view.View>(R.id.btnSubmit).isEnabled)
        assertTrue(Backend.store.table("referrals").isEmpty())
    }
}
