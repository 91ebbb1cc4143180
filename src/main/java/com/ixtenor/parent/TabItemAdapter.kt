/*
 * Renders a JSON array as RecyclerView rows, each with a title, a coloured status badge, an
 * optional time range, a detail text and a row of action buttons. submit replaces both the data
 * and the function that decides each row's buttons, then redraws the whole list. Each Holder
 * rebuilds its buttons on every bind and reports taps through the onAction callback given to the
 * adapter, passing the action key and that row's JSONObject. Button labels come from the provider,
 * and the action key alone decides styling and what the callback receives.
 */
package com.ixtenor.parent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import org.json.JSONArray
import org.json.JSONObject

class TabItemAdapter(
    private val onAction: (action: String, item: JSONObject) -> Unit,
) : RecyclerView.Adapter<TabItemAdapter.Holder>() {

    private var items = JSONArray()
    /**
     * The default yields no buttons, so rows bound before the first submit show an empty, hidden
     * action row.
     */
    private var actions: (JSONObject) -> List<Pair<String, String>> = { emptyList() }

    fun submit(data: JSONArray, actionProvider: (JSONObject) -> List<Pair<String, String>>) {
        items = data
        actions = actionProvider
        // Full refresh, because rows have no ids to diff and a new provider can change buttons on
        // unchanged data.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_coach_tab_row, parent, false)
        return Holder(v, onAction)
    }

    override fun getItemCount(): Int = items.length()

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // getJSONObject throws if an array entry is not an object.
        holder.bind(items.getJSONObject(position), actions)
    }

    class Holder(
        itemView: View,
        private val onAction: (String, JSONObject) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {

        private val title: TextView = itemView.findViewById(R.id.itemTitle)
        private val badge: TextView = itemView.findViewById(R.id.itemStatusBadge)
        private val timeLine: TextView = itemView.findViewById(R.id.itemTimeLine)
        private val meta: TextView = itemView.findViewById(R.id.itemMeta)
        private val actionRow: LinearLayout = itemView.findViewById(R.id.actionRow)

        fun bind(o: JSONObject, actionProvider: (JSONObject) -> List<Pair<String, String>>) {
            // Uses studentName, falls back to name when that key is absent, and shows "—" when
            // both are absent.
            title.text = o.optString("studentName", o.optString("name", "—"))
            val status = o.optString("status")
            bindStatusBadge(status)

            val timeText = CoachUtil.formatTimeRange(
                o.optString("startAt"),
                o.optString("endAt"),
            )
            // The time line is hidden when formatTimeRange returns "—".
            if (timeText != "—") {
                timeLine.visibility = View.VISIBLE
                timeLine.text = "时段 $timeText"
            } else {
                timeLine.visibility = View.GONE
            }

            // A separator is added only when text already precedes it, so missing fields leave no
            // stray " · ". For example, with blank createdAt, a courseName of "Math" and a phone,
            // the result is "Math · <phone>". Any reason goes on a new line.
            val detailLine = buildString {
                val createdAt = o.optString("createdAt")
                if (createdAt.isNotBlank()) {
                    append("申请 ${CoachUtil.formatDateTime(createdAt)}")
                }
                val course = o.optString("courseName")
                if (course.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append(course)
                }
                val classroom = o.optString("classroom")
                if (classroom.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append(classroom)
                }
                val phone = o.optString("phone")
                if (phone.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append(phone)
                }
                // A blank reason falls back to remark.
                val reason = o.optString("reason").ifBlank { o.optString("remark") }
                if (reason.isNotBlank()) {
                    if (isNotEmpty()) append("\n")
                    append("原因：$reason")
                }
            }
            meta.text = detailLine

            // Holders are reused, so buttons from the previously bound row must be removed first.
            actionRow.removeAllViews()
            actionProvider(o).forEach { (action, label) ->
                val btn = MaterialButton(itemView.context).apply {
                    text = label
                    textSize = 12f
                    minimumHeight = 0
                    minHeight = 0
                    // These padding values and the 12 margin below are raw pixels, not dp.
                    setPadding(28, 8, 28, 8)
                    // reject and cancel get the outline drawable; clearing backgroundTintList
                    // keeps MaterialButton's tint from painting over it.
                    if (action == "reject" || action == "cancel") {
                        setBackgroundResource(R.drawable.bg_btn_outline_round)
                        backgroundTintList = null
                        setTextColor(itemView.context.getColor(R.color.text_secondary))
                    }
                    // The lambda captures this bind's object, so a tap reports the row shown at
                    // that moment.
                    setOnClickListener { onAction(action, o) }
                }
                actionRow.addView(btn, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = 12 })
            }
            // Hides the row entirely when the provider returned no actions.
            actionRow.visibility = if (actionRow.childCount == 0) View.GONE else View.VISIBLE
        }

        private fun bindStatusBadge(status: String) {
            // Rebinding with a status re-shows the badge below, which is needed because a reused
            // holder may have hidden it.
            if (status.isBlank()) {
                badge.visibility = View.GONE
                return
            }
            // BOOKED, CONFIRMED and CANCELLED take labels from bookingStatusLabel, and PENDING,
            // APPROVED and REJECTED from leaveStatusLabel. Each pair shares one colour, and any
            // other status shows its raw text in the secondary colour; for example, "EXPIRED"
            // displays "EXPIRED".
            val (label, bgRes, colorRes) = when (status) {
                "PENDING", "BOOKED" -> Triple(
                    if (status == "BOOKED") CoachUtil.bookingStatusLabel(status) else CoachUtil.leaveStatusLabel(status),
                    R.drawable.bg_status_info,
                    R.color.warning,
                )
                "APPROVED", "CONFIRMED" -> Triple(
                    if (status == "CONFIRMED") CoachUtil.bookingStatusLabel(status) else CoachUtil.leaveStatusLabel(status),
                    R.drawable.bg_status_success,
                    R.color.success,
                )
                "REJECTED", "CANCELLED" -> Triple(
                    if (status == "CANCELLED") CoachUtil.bookingStatusLabel(status) else CoachUtil.leaveStatusLabel(status),
                    R.drawable.bg_status_danger,
                    R.color.danger,
                )
                else -> Triple(status, R.drawable.bg_status_info, R.color.text_secondary)
            }
            badge.visibility = View.VISIBLE
            badge.text = label
            badge.setBackgroundResource(bgRes)
            badge.setTextColor(itemView.context.getColor(colorRes))
        }
    }
}
