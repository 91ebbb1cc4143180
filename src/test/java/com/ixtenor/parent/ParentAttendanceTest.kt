/*
 * Checks ParentAttendanceActivity against the attendance of student st1: one attended record gives
 * a 100% rate. A LEAVE row is then added straight to the backend store, and after a submit refresh
 * there are two records, a 50% rate and one leave.
 */
package com.ixtenor.parent

import com.ixtenor.backend.Backend
import com.ixtenor.backend.at
import com.ixtenor.backend.obj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Attendance statistics and recent records; refresh rebuilds them. */
class ParentAttendanceTest : FormScreenTest() {
    @Test
    fun statsAndRecentRecordsShowAndRefreshRebuildsThem() {
        loginParent()
        val page = start(ParentAttendanceActivity::class.java)
        waitUntil("stats") { texts(page).contains("上列明细小计") }
        var shown = texts(page)
        assertTrue(shown, shown.contains("出勤合计\n累计合计\n上课 1 节 · 出勤率 100%\n请假 0 · 缺勤 0 · 累计消课 1 节\n共 1 条考勤记录\n本月\n"))
        assertTrue(shown.contains("近期考勤明细（近 1 条）\n周六少儿班\n${ParentUtil.formatDateTime(at(-7, 10))} · 到课 · 消1节"))
        Backend.store.add("attendance", obj("sessionId" to "se2", "studentId" to "st1", "status" to "LEAVE", "consumed" to 0))
        page.submit()
        waitUntil("refreshed") { texts(page).contains("共 2 条考勤记录") }
        shown = texts(page)
        assertTrue(shown, shown.contains("上课 1 节 · 出勤率 50%\n请假 1 · 缺勤 0"))
        assertTrue(shown.contains("上列明细小计\n到课 1 · 迟到 0 · 请假 1 · 缺勤 0 · 消课 1 节"))
        // The subtotal heading must occur exactly once, so a refresh rebuilds the sections instead
        // of appending a second copy.
        assertEquals(1, Regex("上列明细小计").findAll(shown).count())
    }
}
