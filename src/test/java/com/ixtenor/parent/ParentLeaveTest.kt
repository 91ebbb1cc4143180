/*
 * Tests leave requests on ParentLeaveActivity. A leave for a chosen asset and date range is stored
 * as PENDING, with the start date set to the start of that day and the end date to 23:59:59, both
 * in the system zone. A coach session then finds it through CoachApi leaves, and the reopened page
 * lists it beside the approved leave lv1. A blank reason is refused on the screen, and an end date
 * before the start is refused by the server.
 */
package com.ixtenor.parent

import android.widget.Spinner
import com.ixtenor.backend.Backend
import com.ixtenor.backend.objs
import com.ixtenor.backend.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

/** Leave request and records; a parent's leave reaches the coach's leaves. */
class ParentLeaveTest : FormScreenTest() {
    /**
     * Waits for the records heading and for the first spinner to get an adapter, so assets and
     * records have both loaded.
     */
    private fun open() = start(ParentLeaveActivity::class.java).also { p ->
        waitUntil("assets and records") { texts(p).contains("\n请假记录\n") && p.views().filterIsInstance<Spinner>()[0].adapter != null }
    }

    /**
     * Fills both date fields and the reason, each found by the text passed to field.
     */
    private fun fill(page: ParentLeaveActivity, start: String, end: String, reason: String) {
        page.field("选择开始日期").setText(start)
        page.field("选择结束日期").setText(end)
        page.field("请填写原因").setText(reason)
    }

    @Test
    fun leaveIsFiledShownToTheCoachAndListed() {
        loginParent()
        val page = open()
        // Entry 1 of the first spinner is expected to be asset as2.
        page.pick(0, 1)
        fill(page, "2031-05-02", "2031-05-03", "外出比赛")
        page.submit()
        waitUntil("filed") { page.isFinishing }
        assertEquals("请假已提交", toast)
        val lv = Backend.store.table("leaves").last()
        val zone = ZoneId.systemDefault()
        assertEquals("st1 as2 PENDING", "${lv.str("studentId")} ${lv.str("assetId")} ${lv.str("status")}")
        assertEquals(LocalDate.parse("2031-05-02").atStartOfDay(zone).toInstant().toString(), lv.str("startAt"))
        // The end date covers the whole day: 2031-05-03 becomes 23:59:59 local time before
        // conversion to an instant.
        assertEquals(LocalDate.parse("2031-05-03").atTime(23, 59, 59).atZone(zone).toInstant().toString(), lv.str("endAt"))
        // Switches to the coach session to query pending leaves through the coach API.
        loginCoach()
        assertTrue(CoachApi(app).leaves("PENDING").getJSONArray("items").objs().any { it.str("id") == lv.str("id") && it.str("reason") == "外出比赛" })
        val list = open()
        assertTrue(texts(list).contains("${ParentUtil.formatDateTime(lv.str("startAt"))} 起\n待审批\n至 ${ParentUtil.formatDateTime(lv.str("endAt"))}\n外出比赛"))
        assertTrue(texts(list).contains("已批准\n至 ${ParentUtil.formatDateTime(Backend.store.find("leaves", "lv1")!!.str("endAt"))}\n家中有事"))
    }

    @Test
    fun datesAndReasonAreRequiredAndTheServerRefusalShows() {
        loginParent()
        val page = open()
        // A reason of one space counts as missing.
        fill(page, "2031-05-02", "2031-05-02", " ")
        page.submit()
        assertEquals("请完整填写日期与原因", page.error())
        fill(page, "2031-05-03", "2031-05-02", "外出比赛")
        page.submit()
        // An end date before the start passes the screen check and is refused by the server; the
        // button is enabled again afterwards.
        waitUntil("server error") { page.error() == "结束日期不能早于开始日期" }
        assertTrue(page.findViewById<android.view.View>(R.id.btnSubmit).isEnabled)
    }
}
