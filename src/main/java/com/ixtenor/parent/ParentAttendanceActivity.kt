/*
 * Shows a parent's attendance statistics, read from the portal JSON in ParentPortalCache, as text
 * cards in formList. loadList runs inside withFreshPortal, clears the list, and then builds
 * summary, month and year cards from "attendanceStats". After that it lists each
 * "recentAttendance" record and ends with a subtotal card. The refresh button calls onSubmit,
 * which runs the same load again.
 */
package com.ixtenor.parent

import android.graphics.Typeface
import org.json.JSONObject

class ParentAttendanceActivity : ParentFormActivity() {
    override fun pageTitle() = "考勤统计"
    override fun pageHint() = "本月 / 本年 / 累计合计 · 含出勤率与消课"
    override fun submitLabel() = "刷新"

    override fun setupForm() {
        btnSubmit.text = "刷新"
    }

    /**
     * Formats one stats bucket as two lines, plus a third when consumed is above zero; a null
     * bucket gives the no-data text. The rate shows a dash unless attended + leave + absent is
     * above zero, so a bucket with all zero counts shows "出勤率 —" instead of "0%".
     */
    private fun bucketLine(b: JSONObject?): String {
        if (b == null) return "暂无数据"
        val attended = b.optInt("attended", 0)
        val present = b.optInt("present", 0)
        val late = b.optInt("late", 0)
        val leave = b.optInt("leave", 0)
        val absent = b.optInt("absent", 0)
        val rate = b.optDouble("rate", 0.0)
        val consumed = b.optDouble("consumed", 0.0)
        val rateStr = if (attended + leave + absent > 0) "出勤率 ${fmtRate(rate)}%" else "出勤率 —"
        val sb = StringBuilder()
        sb.append("上课 $attended 节（到课 $present · 迟到 $late）\n")
        sb.append("请假 $leave 次 · 缺勤 $absent 次 · $rateStr")
        if (consumed > 0) sb.append("\n消课 ${fmtNum(consumed)} 节")
        return sb.toString()
    }

    /**
     * Whole values drop the decimals and any other value keeps one: 100.0 gives "100" and 87.5
     * gives "87.5".
     */
    private fun fmtRate(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else String.format("%.1f", v)

    private fun fmtNum(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else String.format("%.1f", v)

    override fun loadList() =
        withFreshPortal {
            // Clears old cards first, so each refresh replaces the list instead of adding to it.
            formList.removeAllViews()
            // With no cached portal the list stays empty and no title is set.
            val portal = ParentPortalCache.portal ?: return@withFreshPortal
            val stats = portal.optJSONObject("attendanceStats")
            if (stats != null) {
                val summary = stats.optJSONObject("summary") ?: stats.optJSONObject("total")
                val month = stats.optJSONObject("month")
                val year = stats.optJSONObject("year")
                val total = stats.optJSONObject("total")
                setListTitle("出勤合计")
                if (summary != null) {
                    val sb = StringBuilder()
                    // Attended, rate and consumed fall back to the same key in total when summary
                    // lacks it. The record count falls back to total's "total" key. Leave and
                    // absent have no fallback and default to 0.
                    val attended = summary.optInt("attended", total?.optInt("attended", 0) ?: 0)
                    val rate = summary.optDouble("rate", total?.optDouble("rate", 0.0) ?: 0.0)
                    sb.append("上课 $attended 节 · 出勤率 ${fmtRate(rate)}%\n")
                    val leave = summary.optInt("leave", 0)
                    val absent = summary.optInt("absent", 0)
                    sb.append("请假 $leave · 缺勤 $absent")
                    val consumed = summary.optDouble("consumed", total?.optDouble("consumed", 0.0) ?: 0.0)
                    if (consumed > 0) sb.append(" · 累计消课 ${fmtNum(consumed)} 节")
                    val recCount = summary.optInt("recordCount", total?.optInt("total", 0) ?: 0)
                    if (recCount > 0) sb.append("\n共 $recCount 条考勤记录")
                    addSectionCard("累计合计", sb.toString())
                }
                // The card label comes from stats and defaults to the fixed text; a missing month
                // or year bucket still gets a card, with the no-data line.
                addSectionCard(ParentUtil.text(stats, "monthLabel", "本月"), bucketLine(month))
                addSectionCard(ParentUtil.text(stats, "yearLabel", "本年"), bucketLine(year))
                if (total != null && summary == null) {
                    addSectionCard(ParentUtil.text(stats, "totalLabel", "累计合计"), bucketLine(total))
                }
            } else {
                setListTitle("暂无统计")
                addBodyText("暂无考勤数据，上课点名后会在这里汇总。", formList)
            }

            val recent = portal.optJSONArray("recentAttendance")
            if (recent != null && recent.length() > 0) {
                val head = addBodyText("近期考勤明细（近 ${recent.length()} 条）", formList)
                head.setTextColor(getColor(R.color.text_primary))
                head.textSize = 15f
                head.setTypeface(head.typeface, Typeface.BOLD)
                // These counters cover only the listed recent records, not the whole stats.
                var present = 0; var late = 0; var leave = 0; var absent = 0
                var consumedSum = 0.0
                for (i in 0 until recent.length()) {
                    val item = recent.getJSONObject(i)
                    // Status is matched case-insensitively. A status outside the four cases is
                    // still listed and its consumed value is still summed, but it is not counted.
                    when (ParentUtil.text(item, "status").uppercase()) {
                        "PRESENT" -> present++
                        "LATE" -> late++
                        "LEAVE" -> leave++
                        "ABSENT" -> absent++
                    }
                    consumedSum += item.optDouble("consumed", 0.0)
                    addSectionCard(
                        ParentUtil.text(item, "className", "课次"),
                        "${ParentUtil.formatDateTime(ParentUtil.text(item, "startAt"))} · " +
                            ParentUtil.attendanceLabel(ParentUtil.text(item, "status")) +
                            " · 消${ fmtNum(item.optDouble("consumed", 0.0)) }节"
                    )
                }
                // Sums only the records shown above, so it can differ from the month or year
                // totals.
                addSectionCard(
                    "上列明细小计",
                    "到课 $present · 迟到 $late · 请假 $leave · 缺勤 $absent · 消课 ${fmtNum(consumedSum)} 节"
                )
            }
        }

    /**
     * Refresh reloads the whole page and does not submit any data.
     */
    override fun onSubmit() = loadList()
}
