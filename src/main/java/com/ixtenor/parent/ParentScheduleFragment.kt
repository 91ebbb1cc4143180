/*
 * Renders a parent's schedule page from a portal JSON object. bindSections, an override of the
 * base page hook, maps the arrays under classes, upcomingSessions, bookings, leaves and
 * recentAttendance into title and subtitle pairs through mapArray. It passes each list to
 * addSection together with an empty-state text and a tag function. A statistics section is added
 * only when attendanceStats is present. A card of action buttons is built by hand and added to
 * sectionsHost only when at least one of the leave, booking or transfer features is on.
 */
package com.ixtenor.parent

import android.content.Intent
import android.content.res.ColorStateList
import android.widget.TextView
import org.json.JSONObject

class ParentScheduleFragment : ParentPageFragment() {
    override fun bindSections(portal: JSONObject) {
        // Pixel sizes below are dp values times this density, truncated by toInt; at density 2.0,
        // 16 dp becomes 32 px.
        val dp = resources.displayMetrics.density
        val padding = (16 * dp).toInt()
        addSection(
            "上课时间",
            mapArray(portal.optJSONArray("classes")) { item ->
                val name = ParentUtil.text(item, "name", "班级")
                val course = ParentUtil.text(item, "courseName")
                // The course name is appended only when present, so name A and course B give "A ·
                // B", while a blank course gives just A.
                val title = if (course.isBlank()) name else "$name · $course"
                val range = ParentUtil.text(item, "scheduleText").ifBlank { "上课时间待排" }
                val room = ParentUtil.text(item, "classroom")
                val sub = if (room.isBlank()) range else "$range · $room"
                title to sub
            },
            "暂未分班或课表待排",
            tagFor = { "课表" },
        )

        val stats = portal.optJSONObject("attendanceStats")
        if (stats != null) {
            val month = stats.optJSONObject("month")
            val year = stats.optJSONObject("year")
            // Falls back to the summary object. If neither exists, no cumulative row is added and
            // the month row becomes index 0.
            val total = stats.optJSONObject("total") ?: stats.optJSONObject("summary")
            val monthLabel = ParentUtil.text(stats, "monthLabel", "本月")
            val yearLabel = ParentUtil.text(stats, "yearLabel", "本年")
            val statRows = mutableListOf<Pair<String, String>>()
            if (total != null) {
                // Whole numbers are shown without a decimal part, others with one decimal.
                val rate = total.optDouble("rate", 0.0).let { value ->
                    if (value == value.toLong().toDouble()) value.toLong().toString() else "%.1f".format(value)
                }
                // Uses the same formatting as rate, so 3.0 shows as "3" and 1.5 as "1.5".
                val consumed = total.optDouble("consumed", 0.0).let { value ->
                    if (value == value.toLong().toDouble()) value.toLong().toString() else "%.1f".format(value)
                }
                statRows.add(
                    "累计上课 ${total.optInt("attended", 0)} 节 · 出勤率 $rate%" to
                        "请假 ${total.optInt("leave", 0)} · 缺勤 ${total.optInt("absent", 0)} · 消${consumed}节",
                )
            }
            // The month and year rows are added even when their objects are missing, showing zeros
            // through the null-safe fallbacks.
            statRows.add(
                "$monthLabel 上课 ${month?.optInt("attended", 0) ?: 0} 节" to
                    "请假 ${month?.optInt("leave", 0) ?: 0} · 缺勤 ${month?.optInt("absent", 0) ?: 0}",
            )
            statRows.add(
                "$yearLabel 上课 ${year?.optInt("attended", 0) ?: 0} 节" to
                    "请假 ${year?.optInt("leave", 0) ?: 0} · 缺勤 ${year?.optInt("absent", 0) ?: 0}",
            )
            addSection(
                "考勤概览",
                statRows,
                tagFor = { index -> if (index == 0 && total != null) "合计" else "统计" },
                onRowClick = { startActivity(Intent(requireContext(), ParentAttendanceActivity::class.java)) },
            )
        }

        val actionCard = android.widget.LinearLayout(requireContext()).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(padding, padding, padding, padding)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = (12 * dp).toInt() }
        }
        actionCard.addView(
            TextView(requireContext()).apply {
                text = "快捷办理"
                setTextColor(resources.getColor(R.color.text_primary, null))
                textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            },
        )
        actionCard.addView(
            TextView(requireContext()).apply {
                text = "请假、约课、调班可在此办理"
                setTextColor(resources.getColor(R.color.text_secondary, null))
                textSize = 12f
                setPadding(0, (4 * dp).toInt(), 0, (10 * dp).toInt())
            },
        )
        val row = android.widget.LinearLayout(requireContext()).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
        // Builds one button into row. Width 0 with weight 1 splits the row evenly between the
        // buttons.
        fun addBtn(label: String, outlined: Boolean, target: Class<*>) {
            if (outlined) {
                val outlinedButton = com.google.android.material.button.MaterialButton(
                    requireContext(),
                    null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle,
                ).apply {
                    text = label
                    setTextColor(resources.getColor(R.color.primary, null))
                    strokeColor = ColorStateList.valueOf(resources.getColor(R.color.primary, null))
                }
                val buttonParams = android.widget.LinearLayout.LayoutParams(0, (44 * dp).toInt(), 1f)
                // The start margin is applied only from the second button on, so there is a gap
                // between buttons but none before the first.
                if (row.childCount > 0) buttonParams.marginStart = (8 * dp).toInt()
                outlinedButton.layoutParams = buttonParams
                outlinedButton.setOnClickListener { startActivity(Intent(requireContext(), target)) }
                row.addView(outlinedButton)
            } else {
                val filledButton = com.google.android.material.button.MaterialButton(requireContext()).apply {
                    text = label
                    setTextColor(resources.getColor(R.color.white, null))
                }
                val buttonParams = android.widget.LinearLayout.LayoutParams(0, (44 * dp).toInt(), 1f)
                if (row.childCount > 0) buttonParams.marginStart = (8 * dp).toInt()
                filledButton.layoutParams = buttonParams
                filledButton.setOnClickListener { startActivity(Intent(requireContext(), target)) }
                row.addView(filledButton)
            }
        }
        // The leave button, when present, is always filled and always first.
        if (ParentPortalCache.featureOn("leave")) addBtn("请假", false, ParentLeaveActivity::class.java)
        // Booking is outlined exactly when leave is on, since a leave button then already sits
        // first. When featureOn answers the same both times, only the first button in the row is
        // filled.
        if (ParentPortalCache.featureOn("booking")) addBtn("约课", ParentPortalCache.featureOn("leave"), ParentBookingActivity::class.java)
        // Transfer is outlined whenever another button precedes it, so it is filled only when it
        // is the sole button.
        if (ParentPortalCache.featureOn("transfer")) addBtn("调班", row.childCount > 0, ParentTransferActivity::class.java)
        // With every feature off, the row stays empty and the whole card is left out.
        if (row.childCount > 0) {
            actionCard.addView(row)
            sectionsHost.addView(actionCard)
        }

        addSection(
            "即将上课",
            mapArray(portal.optJSONArray("upcomingSessions")) { item ->
                val title = item.optString("className").ifBlank { item.optString("courseName") }
                val time = ParentUtil.formatTimeOnly(item.optString("startAt"))
                val room = item.optString("classroom").ifBlank { "教室待定" }
                title to "$time · $room"
            },
            "近期暂无课次",
            { index -> ParentUtil.dayLabel(portal.optJSONArray("upcomingSessions")?.optJSONObject(index)?.optString("startAt")) },
        )
        addSection(
            "私教约课",
            mapArray(portal.optJSONArray("bookings")) { item ->
                val course = item.optString("courseName").ifBlank { "私教" }
                "$course · ${item.optString("coachName")}" to ParentUtil.formatDateTime(item.optString("startAt"))
            },
            "暂无约课记录",
            { "约课" },
        )
        addSection(
            "请假记录",
            mapArray(portal.optJSONArray("leaves")) { item ->
                ParentUtil.leaveLabel(item.optString("status")) to
                    "${ParentUtil.formatDateTime(item.optString("startAt"))} · ${item.optString("reason").ifBlank { "—" }}"
            },
            "暂无请假记录",
        )
        addSection(
            "近期考勤",
            mapArray(portal.optJSONArray("recentAttendance")) { item ->
                val className = item.optString("className").ifBlank { "课次" }
                val status = ParentUtil.attendanceLabel(item.optString("status"))
                // A session with consumed 0.5 shows as "消0.5节"; a session with 1.0 shows as "消1节".
                val consumed = item.optDouble("consumed", 0.0).let { value ->
                    if (value == value.toLong().toDouble()) value.toLong().toString() else "%.1f".format(value)
                }
                className to "${ParentUtil.formatDateTime(item.optString("startAt"))} · $status · 消${consumed}节"
            },
            "暂无考勤记录",
            { index -> ParentUtil.attendanceLabel(portal.optJSONArray("recentAttendance")?.optJSONObject(index)?.optString("status").orEmpty()).take(2) },
            onRowClick = { startActivity(Intent(requireContext(), ParentAttendanceActivity::class.java)) },
        )
    }
}
