/*
 * Tests private-lesson booking on ParentBookingActivity. A booking made from spinner choices and
 * typed times is stored as BOOKED, with its start turned into an instant in the system zone. It is
 * then listed as awaiting confirmation and cancelled from the list, while booking bk1 stays as it
 * was. Missing times are refused on the screen, an end before the start is refused by the server,
 * and the form is hidden when there is no private course or the booking feature is off.
 */
package com.ixtenor.parent

import com.ixtenor.backend.Backend
import com.ixtenor.backend.str
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId

/** Private-lesson booking — create, list, cancel — and the rules it rests on. */
class ParentBookingTest : FormScreenTest() {
    /**
     * Returns the page only once the submit button is enabled and the 我的约课 heading shows, so
     * coaches and bookings have both loaded.
     */
    private fun open() = start(ParentBookingActivity::class.java).also { p ->
        waitUntil("coaches and bookings") { p.findViewById<android.view.View>(R.id.btnSubmit).isEnabled && texts(p).contains("我的约课") }
    }

    @Test
    fun bookListAndCancel() {
        loginParent()
        val page = open()
        // Entry 1 of the first spinner; the stored row below expects coach ch2, asset as2 and
        // course co2.
        page.pick(0, 1)
        page.field("选择开始时间").setText("2031-05-02 15:00")
        page.field("选择结束时间").setText("2031-05-02 16:00")
        page.field("可选").setText("练习套路")
        page.submit()
        waitUntil("booked") { page.isFinishing }
        assertEquals("约课已提交，等待教练确认", toast)
        val b = Backend.store.table("bookings").last()
        assertEquals("ch2 as2 co2 练习套路 BOOKED", listOf("coachId", "assetId", "courseId", "remark", "status").joinToString(" ") { b.str(it) })
        // The typed 2031-05-02 15:00 is local time, so the expected startAt is built the same way
        // from the system zone rather than written out.
        assertEquals(LocalDateTime.parse("2031-05-02T15:00").atZone(ZoneId.systemDefault()).toInstant().toString(), b.str("startAt"))
        val list = open()
        assertTrue(texts(list).contains("武术私教 · 李教练\n待确认\n${ParentUtil.formatDateTime(b.str("startAt"))}\n取消预约"))
        list.tap("取消预约", 0)
        waitUntil("cancelled") { texts(list).contains("武术私教 · 李教练\n已取消") }
        assertEquals("CANCELLED", b.str("status"))
        // Cancelling changes only the new booking.
        assertEquals("BOOKED", Backend.store.find("bookings", "bk1")!!.str("status"))
    }

    @Test
    fun timesAreRequiredAndTheServerRefusalShows() {
        loginParent()
        val page = open()
        page.submit()
        assertEquals("请选择时间", page.error())
        page.field("选择开始时间").setText("2031-05-02 16:00")
        page.field("选择结束时间").setText("2031-05-02 15:00")
        page.submit()
        // 16:00 to 15:00 passes the screen check and is refused by the server; the button is
        // enabled again afterwards.
        waitUntil("server error") { page.error() == "结束时间需晚于开始时间" }
        assertTrue(page.findViewById<android.view.View>(R.id.btnSubmit).isEnabled)
    }

    @Test
    fun noFormWithoutAPrivateCourseOrWithTheFeatureOff() {
        // Removing asset as2 leaves the parent with no private course.
        Backend.store.table("assets").removeIf { it.str("id") == "as2" }
        loginParent()
        val none = start(ParentBookingActivity::class.java)
        waitUntil("notice") { texts(none).contains("当前无私教课") }
        assertFalse(none.findViewById<android.view.View>(R.id.btnSubmit).isShown)
        // Features come from ParentPortalCache, so setting booking to false here makes the screen
        // show the not-open notice.
        ParentPortalCache.features = JSONObject().put("booking", false)
        val off = start(ParentBookingActivity::class.java)
        assertTrue(texts(off).contains("功能未开放"))
        assertFalse(off.findViewById<android.view.View>(R.id.btnSubmit).isShown)
    }
}
