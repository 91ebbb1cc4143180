/*
 * Shows a coach's trial lessons in two tabs, upcoming and recorded, and lets the coach mark a
 * pending trial as attended or absent. onCreate builds the tab chips and calls load, which fetches
 * every trial on a worker thread into allItems and then calls render on the UI thread. render
 * filters allItems by the current tab and builds a new adapter. Switching tabs only re-renders the
 * cached list, while saving a result in showResultDialog sends the update and then calls load to
 * fetch everything again.
 */
package com.ixtenor.parent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** 教练端试听列表：按待试听 / 已记录分组，可标记到课结果 */
class CoachTrialsActivity : AppCompatActivity() {
    private lateinit var api: CoachApi
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    /**
     * Holds the checked chip's tag, "upcoming" or "done", and decides render's filter; its
     * starting value also decides which chip starts checked.
     */
    private var tab = "upcoming"
    /**
     * Full list from the last successful load, written on the worker thread and read by render on
     * the UI thread; a failed load leaves the earlier contents in place.
     */
    private var allItems: JSONArray = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_trials)
        CoachPage.bindHeader(this, CoachFeature.TRIALS.title)
        list = findViewById(R.id.listView)
        empty = findViewById(R.id.emptyList)
        list.layoutManager = LinearLayoutManager(this)
        val chips = findViewById<ChipGroup>(R.id.tabChips)
        chips.isSingleSelection = true
        // With single selection required, the listener normally gets exactly one checked id, and
        // the empty check below still guards against none.
        chips.isSelectionRequired = true
        listOf("upcoming" to "待试听", "done" to "已记录").forEach { (value, label) ->
            chips.addView(Chip(this).apply {
                text = label
                isCheckable = true
                isChecked = value == tab
                tag = value
            })
        }
        chips.setOnCheckedStateChangeListener { group, ids ->
            if (ids.isEmpty()) return@setOnCheckedStateChangeListener
            // Reads the tag set when the chip was built; a missing chip or non-string tag falls
            // back to "upcoming".
            tab = (group.findViewById<Chip>(ids[0])?.tag as? String) ?: "upcoming"
            render()
        }
        load()
    }

    private fun load() {
        Thread {
            try {
                // A response without an "items" array gives an empty list, not an error.
                allItems = api.trials().optJSONArray("items") ?: JSONArray()
                runOnUiThread { render() }
            } catch (e: Exception) {
                runOnUiThread {
                    empty.visibility = View.VISIBLE
                    empty.text = UserFacingError.of(e, "加载失败")
                    list.visibility = View.GONE
                }
            }
        }.start()
    }

    private fun render() {
        val filtered = JSONArray()
        val now = System.currentTimeMillis()
        for (i in 0 until allItems.length()) {
            val item = allItems.getJSONObject(i)
            val hasResult = item.has("attended") && !item.isNull("attended")
            val attended = item.optBoolean("attended", false)
            val scheduledAt = item.optString("scheduledAt")
            // A missing or unparsable scheduledAt gives 0, which the done rule treats as having no
            // time, so such an item stays upcoming until it has a result.
            val time = try {
                Instant.parse(scheduledAt).toEpochMilli()
            } catch (e: Exception) {
                0L
            }
            // 已有结果，或预约时间已过去一小时以上，视为已记录
            val done = hasResult || attended || (time > 0 && time < now - 60 * 60_000)
            // For example, an item with a null attended scheduled 90 minutes ago is older than now
            // minus 3,600,000 ms, so it is listed under "done"; one scheduled 30 minutes ago stays
            // under "upcoming".
            when (tab) {
                "done" -> if (done) filtered.put(item)
                "upcoming" -> if (!done) filtered.put(item)
            }
        }
        list.visibility = if (filtered.length() == 0) View.GONE else View.VISIBLE
        empty.visibility = if (filtered.length() == 0) View.VISIBLE else View.GONE
        empty.text = if (tab == "upcoming") "暂无待试听安排" else "暂无已记录试听"
        // A new adapter is built on every render over the filtered snapshot, so the list never
        // shares state with allItems.
        list.adapter = TrialAdapter(filtered) { item, attended -> showResultDialog(item, attended) }
    }

    /**
     * The attended flag picks the dialog title and the status label sent with the update; the
     * remark is trimmed and may be empty.
     */
    fun showResultDialog(item: JSONObject, attended: Boolean) {
        val remark = EditText(this).apply {
            hint = "试听简评（可选）"
            minLines = 2
        }
        AlertDialog.Builder(this)
            .setTitle(if (attended) "标记已到" else "标记未到")
            .setView(remark)
            .setPositiveButton("保存") { _, _ ->
                Thread {
                    try {
                        api.updateTrial(
                            item.optString("id"),
                            attended,
                            if (attended) "已到" else "未到",
                            remark.text?.toString()?.trim(),
                        )
                        runOnUiThread {
                            Toast.makeText(this, "已更新试听结果", Toast.LENGTH_SHORT).show()
                            // Fetches again instead of patching allItems, so the item moves tabs
                            // according to what the server now returns.
                            load()
                        }
                    } catch (e: Exception) {
                        runOnUiThread { Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show() }
                    }
                }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private class TrialAdapter(
        private val items: JSONArray,
        private val onResult: (JSONObject, Boolean) -> Unit,
    ) : RecyclerView.Adapter<TrialAdapter.Holder>() {
        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(o: JSONObject, onResult: (JSONObject, Boolean) -> Unit) {
                itemView.findViewById<TextView>(R.id.trialName).text =
                    o.optString("leadName", o.optString("studentName", o.optString("name")))
                // Absent or JSON null attended counts as no result yet, shown as pending.
                val attended: Boolean? = when {
                    !o.has("attended") || o.isNull("attended") -> null
                    else -> o.optBoolean("attended")
                }
                itemView.findViewById<TextView>(R.id.trialBadge).text = when (attended) {
                    true -> "已到"
                    false -> "未到"
                    else -> "待确认"
                }
                itemView.findViewById<TextView>(R.id.trialMeta).text =
                    CoachUtil.formatDateTime(o.optString("scheduledAt")) + " · " +
                        o.optString("phone").ifBlank { "无手机" }
                val remark = o.optString("remark")
                itemView.findViewById<TextView>(R.id.trialRemark).apply {
                    visibility = if (remark.isBlank()) View.GONE else View.VISIBLE
                    text = remark
                }
                // The mark buttons appear only while there is no result, so a past-due item under
                // "done" can still be marked.
                itemView.findViewById<View>(R.id.trialActions).visibility =
                    if (attended != null) View.GONE else View.VISIBLE
                itemView.findViewById<MaterialButton>(R.id.btnAttended).setOnClickListener { onResult(o, true) }
                itemView.findViewById<MaterialButton>(R.id.btnAbsent).setOnClickListener { onResult(o, false) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_coach_trial, parent, false))

        /**
         * Listeners are set again on each bind, so a recycled holder always acts on the item now
         * shown.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items.getJSONObject(position), onResult)
        override fun getItemCount(): Int = items.length()
    }
}
