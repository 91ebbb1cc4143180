/*
 * Turns raw JSON fields and ISO timestamps into display text for coach screens. Missing, blank or
 * literal "null" values become a fallback, usually —, and status codes map to Chinese labels
 * regardless of case, with unknown codes shown as they are. The date helpers format in the device
 * zone and build start and end of day ISO strings for one day.
 */
package com.ixtenor.parent

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

object CoachUtil {
    /**
     * Both formatters fix the system zone when the object first loads, so a later zone change on
     * the device is not picked up.
     */
    private val dt = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())
    private val time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

    fun text(o: JSONObject?, key: String, fallback: String = ""): String {
        if (o == null || !o.has(key) || o.isNull(key)) return fallback
        // Also rejects string fields that hold the text "null" or only whitespace, which optString
        // would otherwise return.
        return o.optString(key, fallback).takeIf { it.isNotBlank() && it != "null" } ?: fallback
    }

    fun formatDateTime(iso: String?): String {
        if (iso.isNullOrBlank() || iso == "null") return "—"
        return try {
            dt.format(Instant.parse(iso))
        } catch (_: Exception) {
            // Text that Instant.parse rejects is shown raw instead of being hidden.
            iso
        }
    }

    fun formatTimeRange(start: String?, end: String?): String {
        if (start.isNullOrBlank()) return "—"
        return try {
            "${time.format(Instant.parse(start))} - ${time.format(Instant.parse(end))}"
        } catch (_: Exception) {
            // A null or unparsable end also lands here, so only the raw start string is shown.
            start
        }
    }

    /**
     * CLOSED and LOST share one label; an unknown code such as "foo" comes back as "foo", while
     * null, blank or "null" gives —.
     */
    fun leadStatusLabel(status: String?): String = when (status?.uppercase()) {
        "POOL" -> "公有池"
        "FOLLOWING" -> "跟进中"
        "TRIAL_BOOKED" -> "已约课"
        "PENDING" -> "待跟进"
        "CONVERTED" -> "已转化"
        "CLOSED", "LOST" -> "已失效"
        else -> status?.takeIf { it.isNotBlank() && it != "null" } ?: "—"
    }

    fun attendanceStatusLabel(status: String?): String = when (status?.uppercase()) {
        "PRESENT" -> "到课"
        "LATE" -> "迟到"
        "ABSENT" -> "缺勤"
        "LEAVE" -> "请假"
        "UNMARKED" -> "未点名"
        else -> status?.takeIf { it.isNotBlank() && it != "null" } ?: "—"
    }

    fun leaveStatusLabel(status: String?): String = when (status?.uppercase()) {
        "PENDING" -> "待审批"
        "APPROVED" -> "已批准"
        "REJECTED" -> "已驳回"
        "CANCELLED" -> "已取消"
        else -> status?.takeIf { it.isNotBlank() && it != "null" } ?: "—"
    }

    fun bookingStatusLabel(status: String?): String = when (status?.uppercase()) {
        "BOOKED" -> "待确认"
        "CONFIRMED" -> "已确认"
        "CANCELLED" -> "已取消"
        else -> status?.takeIf { it.isNotBlank() && it != "null" } ?: "—"
    }

    /**
     * Unlike the other label mappers, a missing grade yields an empty string instead of —.
     */
    fun homeworkGradeLabel(grade: String?): String = when (grade?.uppercase()) {
        "EXCELLENT" -> "优秀"
        "PASS" -> "合格"
        "FAIL" -> "不合格"
        else -> grade?.takeIf { it.isNotBlank() && it != "null" } ?: ""
    }

    fun todayLabel(): String = dateLabel(LocalDate.now())

    fun dateLabel(date: LocalDate): String {
        val week = date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.CHINA)
        // Only today, yesterday and tomorrow get a prefix; any other date shows just month, day
        // and weekday, and month and day are not zero-padded.
        val rel = when (date) {
            LocalDate.now() -> "今天 · "
            LocalDate.now().minusDays(1) -> "昨天 · "
            LocalDate.now().plusDays(1) -> "明天 · "
            else -> ""
        }
        return "${rel}${date.monthValue}月${date.dayOfMonth}日 · $week"
    }

    fun dayRangeIso(date: LocalDate): Pair<String, String> {
        val zone = ZoneId.systemDefault()
        val start = date.atStartOfDay(zone)
        // The offset is taken at midnight and reused for the end. UTC's "Z" is rewritten as +00:00
        // so both strings have a numeric offset, for example T00:00:00+08:00 to
        // T23:59:59.999+08:00 in a +08:00 zone.
        val offset = zone.rules.getOffset(start.toInstant()).id.let { if (it == "Z") "+00:00" else it }
        return "${date}T00:00:00$offset" to "${date}T23:59:59.999$offset"
    }

    fun sessionStatusLabel(status: String?, roster: Int, marked: Int): String {
        // This check is case-sensitive, unlike the label mappers, so only upper-case CANCELLED
        // takes priority over the roll-call check.
        if (status == "CANCELLED") return "已取消"
        if (doneRollcall(roster, marked)) return "已点名"
        return "待点名"
    }

    fun doneRollcall(roster: Int, marked: Int): Boolean =
        roster > 0 && marked >= roster
}
