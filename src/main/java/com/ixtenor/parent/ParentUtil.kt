/*
 * Turns raw server values (ISO-8601 instant strings, status codes and JSON asset fields) into
 * short Chinese display text for the parent screens. Each helper treats null, blank and the
 * literal text "null" as absent and returns its own placeholder instead of throwing. The only
 * shared state is one date formatter.
 */
package com.ixtenor.parent

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object ParentUtil {
  /**
   * The zone is captured once, when the object is first initialized; the pattern omits the year.
   */
  private val dateTimeFormatter =
    DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())

  fun formatDateTime(iso: String?): String {
    // Anything Instant.parse rejects is returned unchanged rather than hidden.
    if (iso.isNullOrBlank() || iso == "null") return "—"
    return try {
      dateTimeFormatter.format(Instant.parse(iso))
    } catch (_: Exception) {
      // Unparseable input is shown raw.
      iso
    }
  }

  /** 今天 / 明天 / 周几；为空或无法解析时为「课次」。 */
  fun dayLabel(iso: String?): String {
    if (iso.isNullOrBlank() || iso == "null") return "课次"
    return try {
      val zone = ZoneId.systemDefault()
      // Compares calendar dates in the device zone, so an instant late tonight still counts as
      // today. Past dates and dates beyond tomorrow get only a weekday name.
      val date = Instant.parse(iso).atZone(zone).toLocalDate()
      val today = LocalDate.now(zone)
      when (date) {
        today -> "今天"
        today.plusDays(1) -> "明天"
        else ->
          when (date.dayOfWeek) {
            DayOfWeek.MONDAY -> "周一"
            DayOfWeek.TUESDAY -> "周二"
            DayOfWeek.WEDNESDAY -> "周三"
            DayOfWeek.THURSDAY -> "周四"
            DayOfWeek.FRIDAY -> "周五"
            DayOfWeek.SATURDAY -> "周六"
            else -> "周日"
          }
      }
    } catch (_: Exception) {
      "课次"
    }
  }

  /** 仅时分，如 14:00。 */
  fun formatTimeOnly(iso: String?): String {
    if (iso.isNullOrBlank() || iso == "null") return "—"
    return try {
      DateTimeFormatter.ofPattern("HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(iso))
    } catch (_: Exception) {
      iso
    }
  }

  fun text(obj: JSONObject?, key: String, fallback: String = ""): String {
    // A missing key, JSON null, blank text and the string "null" all yield fallback.
    if (obj == null || !obj.has(key) || obj.isNull(key)) return fallback
    val s = obj.optString(key, fallback)
    return if (s.isNullOrBlank() || s == "null") fallback else s
  }

  fun leaveQuotaLabel(asset: JSONObject): String {
    val used = asset.optInt("leaveUsed", 0)
    // For example, leaveUsed 2 and leaveQuota 10 give "假 2/10", while a missing or null quota
    // gives "假 2/不限".
    val quota = if (asset.has("leaveQuota") && !asset.isNull("leaveQuota")) {
      asset.optInt("leaveQuota").toString()
    } else {
      "不限"
    }
    return "假 $used/$quota"
  }

  /** 不限量套餐：unlimited、计费关、或剩余/总课时达 99999 标记。 */
  fun isUnlimitedAsset(asset: JSONObject): Boolean {
    // The first matching check wins. A missing consumePerSign defaults to 1, so only an explicit 0
    // marks the asset unlimited.
    if (asset.optBoolean("unlimited")) return true
    if (asset.optInt("consumePerSign", 1) == 0) return true
    val remain = asset.optInt("remainLessons", 0)
    val total = asset.optInt("totalLessons", 0)
    // Either count is enough: remain 3 with total 100000 returns true.
    return remain >= 99999 || total >= 99999
  }

  fun remainLessonsText(asset: JSONObject): String =
    if (isUnlimitedAsset(asset)) "不限" else asset.optInt("remainLessons", 0).toString()

  /** JSON date 或 ISO 截断为 YYYY-MM-DD。 */
  fun validToShort(iso: String?): String {
    if (iso.isNullOrBlank() || iso == "null") return ""
    // Keeps the first ten characters, the YYYY-MM-DD prefix; a shorter string is returned whole.
    return iso.take(10)
  }

  /**
   * Matching is case-sensitive here. Unknown codes pass through as they are, and absent ones
   * become empty text.
   */
  fun attendanceLabel(status: String?): String = when (status) {
    "PRESENT" -> "到课"
    "LATE" -> "迟到"
    "ABSENT" -> "缺勤"
    "LEAVE" -> "请假"
    else -> status?.takeIf { it.isNotBlank() && it != "null" } ?: ""
  }

  fun leaveLabel(status: String?): String = when (status) {
    "APPROVED" -> "已批准"
    "PENDING" -> "待审批"
    "REJECTED" -> "已驳回"
    else -> status?.takeIf { it.isNotBlank() && it != "null" } ?: ""
  }

  /**
   * Uppercases the code before matching, so "approved" and "APPROVED" get the same label.
   */
  fun competitionStatusLabel(status: String?): String = when (status?.uppercase()) {
    "PENDING" -> "待审核"
    "APPROVED" -> "已通过"
    "WAITLIST" -> "候补"
    "OFFERED" -> "待确认转正"
    "REJECTED" -> "已拒绝"
    "WITHDRAWN" -> "已退赛"
    "CANCELLED" -> "已取消"
    "DONE" -> "已完赛"
    else -> status?.takeIf { it.isNotBlank() && it != "null" } ?: "—"
  }

  fun competitionPayStatusLabel(payStatus: String?): String = when (payStatus?.uppercase()) {
    "UNPAID" -> "未缴费"
    "PARTIAL" -> "部分缴费"
    "PAID" -> "已缴费"
    "REFUNDED" -> "已退费"
    else -> payStatus?.takeIf { it.isNotBlank() && it != "null" } ?: "—"
  }

  fun homeworkStatusLabel(status: String?): String {
    // An absent status means not submitted, rather than empty text.
    if (status.isNullOrBlank() || status == "null") return "未交"
    return when (status) {
      "SUBMITTED" -> "已交"
      "GRADED" -> "已批改"
      else -> status
    }
  }

  fun homeworkGradeLabel(grade: String?): String = when (grade?.uppercase()) {
    "EXCELLENT" -> "优秀"
    "PASS" -> "合格"
    "FAIL" -> "不合格"
    else -> grade?.takeIf { it.isNotBlank() && it != "null" } ?: ""
  }

  /**
   * Several codes share one label, such as DONE and REWARDED.
   */
  fun referralStatusLabel(status: String?): String = when (status?.uppercase()) {
    "REGISTERED" -> "已报名"
    "ENROLLED" -> "已报名"
    "REWARDED" -> "已发奖"
    "PENDING" -> "已提交"
    "SUBMITTED" -> "已提交"
    "DONE" -> "已发奖"
    "INVALID" -> "无效"
    "REJECTED" -> "无效"
    else -> status?.takeIf { it.isNotBlank() && it != "null" } ?: "处理中"
  }

  fun couponStatusLabel(status: String?): String = when (status?.uppercase()) {
    "UNUSED" -> "未使用"
    "ACTIVE" -> "未使用"
    "AVAILABLE" -> "未使用"
    "LOCKED" -> "占用中"
    "HOLD" -> "占用中"
    "USED" -> "已使用"
    "REDEEMED" -> "已使用"
    "EXPIRED" -> "已过期"
    "INVALID" -> "已作废"
    "VOID" -> "已作废"
    "CANCELLED" -> "已作废"
    else -> status?.takeIf { it.isNotBlank() && it != "null" } ?: "—"
  }

  fun bookingStatusLabel(status: String?): String = when (status?.uppercase()) {
    "BOOKED" -> "待确认"
    "CONFIRMED" -> "已确认"
    "CANCELLED" -> "已取消"
    else -> status?.takeIf { it.isNotBlank() && it != "null" } ?: "—"
  }

  fun money(amount: Double): String =
    if (amount % 1.0 == 0.0) {
      amount.toInt().toString()
    } else {
      "%.2f".format(amount)
    }
}
