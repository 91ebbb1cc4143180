/*
 * Lets a coach take attendance for one class session by loading the session and its roster from
 * CoachApi on a background thread, marking each student through per-row chips or batch buttons,
 * and posting the marked students back. RosterAdapter owns a status map keyed by studentId, and
 * every Holder it creates writes to that same map. Each change calls the adapter's onChanged
 * callback, which the activity wires to updateStats to refresh the counts and the submit label.
 * Only students whose status is neither UNMARKED nor blank are submitted, with a confirmation step
 * when some are still unmarked; the screen closes after a successful submit.
 */
package com.ixtenor.parent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import org.json.JSONArray
import org.json.JSONObject

class CoachRollcallActivity : AppCompatActivity() {
    private lateinit var api: CoachApi
    private lateinit var sessionId: String
    private lateinit var adapter: RosterAdapter
    private lateinit var statsView: TextView
    private lateinit var submitSummary: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionId = intent.getStringExtra("sessionId").orEmpty()
        // orEmpty turns a missing extra into an empty string, so the blank check ends the activity
        // before api, adapter or any view field is initialised.
        if (sessionId.isBlank()) { finish(); return }
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_rollcall)
        CoachPage.bindHeader(this, "课堂点名")
        statsView = findViewById(R.id.rosterStats)
        submitSummary = findViewById(R.id.submitSummary)

        // Chip taps inside rows reach the activity only through this callback, which keeps the
        // stats line in step with the map.
        adapter = RosterAdapter { updateStats() }
        val list = findViewById<RecyclerView>(R.id.rosterList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        findViewById<MaterialButton>(R.id.btnMarkAll).setOnClickListener {
            adapter.markAll("PRESENT"); updateStats()
            Toast.makeText(this, "已全部标为到课", Toast.LENGTH_SHORT).show()
        }
        findViewById<MaterialButton>(R.id.btnMarkAbsent).setOnClickListener {
            adapter.markAll("ABSENT"); updateStats()
            Toast.makeText(this, "已全部标为缺勤", Toast.LENGTH_SHORT).show()
        }
        findViewById<MaterialButton>(R.id.btnMarkLeave).setOnClickListener {
            adapter.markAll("LEAVE"); updateStats()
            Toast.makeText(this, "已全部标为请假", Toast.LENGTH_SHORT).show()
        }
        findViewById<MaterialButton>(R.id.btnSubmit).setOnClickListener { submitRollcall() }

        load()
    }

    /**
     * Reads counts from the adapter's map. For example, with 10 students of whom 7 are marked, the
     * submit button shows 7 and the summary shows 3 unmarked who will not be charged.
     */
    private fun updateStats() {
        val c = adapter.statusCounts()
        statsView.text = "已点 ${c.marked}/${c.total} · 到${c.present} · 缺${c.absent} · 迟${c.late} · 假${c.leave} · 未点${c.unmarked}"
        submitSummary.text = if (c.total == 0) "暂无可提交学员" else "将提交 ${c.marked} 人（未点 ${c.unmarked} 人不会课消）"
        findViewById<MaterialButton>(R.id.btnSubmit).text =
            if (c.marked > 0) "提交点名（${c.marked}人）" else "提交点名"
    }

    /**
     * Covers only the three batch buttons; the submit button is enabled or disabled separately by
     * load.
     */
    private fun setBatchEnabled(enabled: Boolean) {
        findViewById<MaterialButton>(R.id.btnMarkAll).isEnabled = enabled
        findViewById<MaterialButton>(R.id.btnMarkAbsent).isEnabled = enabled
        findViewById<MaterialButton>(R.id.btnMarkLeave).isEnabled = enabled
    }

    private fun load() {
        // The network call runs off the main thread and every view change is posted back with
        // runOnUiThread. Any exception shows a user-facing message and closes the activity,
        // because there is no roster to mark.
        Thread {
            try {
                val d = api.sessionDetail(sessionId)
                // A missing roster field becomes an empty array, which leads to the empty-state
                // branch below.
                val roster = d.optJSONArray("roster") ?: JSONArray()
                runOnUiThread {
                    findViewById<TextView>(R.id.sessionTitle).text =
                        "${d.optString("className")} · ${CoachUtil.formatTimeRange(d.optString("startAt"), d.optString("endAt"))}"
                    findViewById<TextView>(R.id.sessionSub).text =
                        "${d.optString("courseName").ifBlank { "课程" }} · ${d.optString("classroom").ifBlank { "教室待定" }}"
                    findViewById<TextView>(R.id.rosterCount).text = "应到 ${roster.length()} 人"
                    adapter.submit(roster)
                    updateStats()

                    // With no students, the list is hidden, a placeholder is shown, and submit and
                    // batch marking are disabled.
                    val empty = roster.length() == 0
                    findViewById<RecyclerView>(R.id.rosterList).visibility = if (empty) View.GONE else View.VISIBLE
                    findViewById<View>(R.id.emptyRoster).visibility = if (empty) View.VISIBLE else View.GONE
                    findViewById<MaterialButton>(R.id.btnSubmit).isEnabled = !empty
                    setBatchEnabled(!empty)
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, UserFacingError.of(e), Toast.LENGTH_SHORT).show(); finish() }
            }
        }.start()
    }

    private fun submitRollcall() {
        val items = adapter.rollcallItems()
        // An empty array means no student has a marked status yet, so nothing is sent.
        if (items.length() == 0) {
            Toast.makeText(this, "请先至少标记一名学员（可用批量按钮）", Toast.LENGTH_SHORT).show(); return
        }
        val unmarked = adapter.unmarkedCount()
        // The submit button is disabled before the request starts, so a second tap cannot send it
        // twice. It is enabled again only on failure, because on success the activity finishes.
        val go = {
            findViewById<MaterialButton>(R.id.btnSubmit).isEnabled = false
            Thread {
                try {
                    api.rollcall(sessionId, items)
                    runOnUiThread { Toast.makeText(this, "点名已提交", Toast.LENGTH_SHORT).show(); finish() }
                } catch (e: Exception) {
                    runOnUiThread {
                        findViewById<MaterialButton>(R.id.btnSubmit).isEnabled = true
                        Toast.makeText(this, UserFacingError.of(e), Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }
        // Confirmation is asked only when some students are still unmarked; the negative button
        // has no handler and simply dismisses the dialog.
        if (unmarked > 0) {
            AlertDialog.Builder(this)
                .setTitle("还有 $unmarked 人未点名")
                .setMessage("未点名学员不会写入本次课消。确认只提交已标记学员？")
                .setPositiveButton("继续提交") { _, _ -> go() }
                .setNegativeButton("返回修改", null)
                .show()
        } else {
            go()
        }
    }

    /**
     * Public so that a row's Holder can reach it by casting its view context to this activity.
     */
    fun openComment(studentId: String, studentName: String) {
        CoachUi.openComment(this, studentId, studentName, sessionId)
    }

    /**
     * Holds the roster JSON for display and a separate status map for editing. Counting and
     * submission read the map, while the item count reads the roster.
     */
    private class RosterAdapter(private val onChanged: () -> Unit) :
        RecyclerView.Adapter<RosterAdapter.Holder>() {
        private var roster: JSONArray = JSONArray()
        /**
         * Insertion order follows the roster, so submitted items keep roster order. Repeated
         * studentIds share one entry.
         */
        private val statusMap = linkedMapOf<String, String>()

        fun submit(data: JSONArray) {
            roster = data; statusMap.clear()
            for (i in 0 until data.length()) {
                val o = data.getJSONObject(i)
                // Seeds each student with the status sent by the server, or UNMARKED when the
                // field is absent.
                statusMap[o.optString("studentId")] = o.optString("status", "UNMARKED")
            }
            notifyDataSetChanged()
        }

        fun markAll(status: String) {
            for (i in 0 until roster.length()) {
                statusMap[roster.getJSONObject(i).optString("studentId")] = status
            }
            notifyDataSetChanged()
            onChanged()
        }

        /**
         * Blank counts as unmarked here, the same rule used by statusCounts and rollcallItems.
         */
        fun unmarkedCount(): Int = statusMap.values.count { it == "UNMARKED" || it.isBlank() }

        fun statusCounts(): StatusCounts {
            val total = roster.length()
            val unmarked = statusMap.values.count { it == "UNMARKED" || it.isBlank() }
            // Derived rather than counted. For example, 12 roster rows with 3 map entries UNMARKED
            // or blank give marked = 9.
            val marked = total - unmarked
            return StatusCounts(
                total = total,
                marked = marked,
                unmarked = unmarked,
                present = statusMap.values.count { it == "PRESENT" },
                absent = statusMap.values.count { it == "ABSENT" },
                late = statusMap.values.count { it == "LATE" },
                leave = statusMap.values.count { it == "LEAVE" }
            )
        }

        fun rollcallItems(): JSONArray {
            val arr = JSONArray()
            for ((sid, status) in statusMap) {
                if (status != "UNMARKED" && status.isNotBlank()) {
                    arr.put(JSONObject().put("studentId", sid).put("status", status))
                }
            }
            return arr
        }

        /**
         * Each Holder receives this adapter's own map instance, so a chip tap is visible at once
         * to the counting and submission methods.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_coach_roster, parent, false), statusMap, onChanged
        )

        override fun getItemCount() = roster.length()
        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(roster.getJSONObject(position))

        class Holder(itemView: View, private val statusMap: MutableMap<String, String>, private val onChanged: () -> Unit) :
            RecyclerView.ViewHolder(itemView) {
            private val nameView: TextView = itemView.findViewById(R.id.rosterName)
            private val chipPresent: TextView = itemView.findViewById(R.id.chipPresent)
            private val chipLeave: TextView = itemView.findViewById(R.id.chipLeave)
            private val chipAbsent: TextView = itemView.findViewById(R.id.chipAbsent)
            private val chipLate: TextView = itemView.findViewById(R.id.chipLate)
            private val btnComment: MaterialButton = itemView.findViewById(R.id.btnComment)

            fun bind(o: JSONObject) {
                val sid = o.optString("studentId")
                nameView.text = o.optString("name")
                // A student with no entry in the map is painted as unmarked.
                val status = statusMap[sid] ?: "UNMARKED"
                paint(chipPresent, status == "PRESENT", R.drawable.bg_status_success, R.color.success)
                paint(chipLeave, status == "LEAVE", R.drawable.bg_status_info, R.color.text_secondary)
                paint(chipAbsent, status == "ABSENT", R.drawable.bg_status_danger, R.color.danger)
                paint(chipLate, status == "LATE", R.drawable.bg_status_warning, R.color.warning)
                chipPresent.setOnClickListener { select(sid, "PRESENT") }
                chipLeave.setOnClickListener { select(sid, "LEAVE") }
                chipAbsent.setOnClickListener { select(sid, "ABSENT") }
                chipLate.setOnClickListener { select(sid, "LATE") }
                btnComment.setOnClickListener {
                    (itemView.context as? CoachRollcallActivity)?.openComment(sid, o.optString("name"))
                }
            }

            // Tapping the chip that is already selected sets the status back to UNMARKED. The row
            // is then repainted by calling bind with only the id and name, which are the only
            // fields bind reads, without notifying the adapter.
            private fun select(sid: String, status: String) {
                val current = statusMap[sid]
                statusMap[sid] = if (current == status) "UNMARKED" else status
                onChanged()
                val rebind = JSONObject().put("studentId", sid).put("name", nameView.text.toString())
                bind(rebind)
            }

            // Each chip keeps its own background and text colour. Selection changes only the alpha
            // (1 versus 0.35) and the text size (15 versus 14).
            private fun paint(tv: TextView, selected: Boolean, bg: Int, color: Int) {
                tv.setBackgroundResource(bg)
                tv.alpha = if (selected) 1f else 0.35f
                tv.setTextColor(itemView.context.getColor(color))
                tv.textSize = if (selected) 15f else 14f
            }
        }
    }

    /**
     * The four per-status counts add up to marked only when every marked status is PRESENT,
     * ABSENT, LATE or LEAVE.
     */
    data class StatusCounts(
        val total: Int,
        val marked: Int,
        val unmarked: Int,
        val present: Int,
        val absent: Int,
        val late: Int,
        val leave: Int
    )
}
