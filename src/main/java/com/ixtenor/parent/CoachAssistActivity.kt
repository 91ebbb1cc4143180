/*
 * Shows the coach's assist tasks, loaded through CoachApi and narrowed by a filter chip, and opens
 * a detail screen for a chosen task. onCreate sets up the views, swipe refresh and chips, then
 * calls load. load fetches on a background thread, stores the "items" array in allItems, and calls
 * renderFiltered on the UI thread, which builds a filtered array and a new AssistAdapter. Changing
 * the chip only filters allItems again and does not refetch. Tapping a row or its button starts
 * CoachAssistDetailActivity with the task's id, kind and name.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONArray
import org.json.JSONObject

/**
 * 教练端：被要求协助执行的活动列表。
 * 点击条目进入协助详情。
 */
class CoachAssistActivity : AppCompatActivity() {

    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    // 协助任务 filter tab：PENDING(待办) / DONE(已完成) / ALL
    private var filterTab: String = "PENDING"
    /**
     * Holds the last successful fetch. load replaces it from the worker thread and renderFiltered
     * reads it on the UI thread. A failed load leaves it unchanged, but the screen shows the
     * error.
     */
    private var allItems = org.json.JSONArray()
    private lateinit var api: CoachApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_assist)
        CoachPage.bindHeader(this, CoachFeature.ASSIST.title)
        list = findViewById(R.id.listView)
        empty = findViewById(R.id.emptyList)
        swipeRefresh = findViewById(R.id.assistSwipeRefresh)
        list.layoutManager = LinearLayoutManager(this)
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        swipeRefresh.setOnRefreshListener { load(fromSwipe = true) }
        setupFilterChips()
        load()
    }

    override fun onResume() {
        super.onResume()
        // api is assigned in onCreate, so this is true on every resume, including the first one
        // after onCreate. The list is therefore reloaded whenever the screen comes back, for
        // example after returning from the detail screen.
        if (::api.isInitialized) load()
    }

    private fun setupFilterChips() {
        val group = findViewById<ChipGroup>(R.id.assistFilterChips)
        val tabs = listOf(
            "PENDING" to "待办",
            "DONE" to "已完成",
            "ALL" to "全部"
        )
        for ((key, label) in tabs) {
            val chip = Chip(this)
            chip.text = label
            chip.isCheckable = true
            // Only the chip whose key matches the starting filterTab ("PENDING") is checked.
            chip.isChecked = key == filterTab
            chip.tag = key
            group.addView(chip)
        }
        group.setOnCheckedStateChangeListener { g, ids ->
            if (ids.isEmpty()) return@setOnCheckedStateChangeListener
            val chip = g.findViewById<Chip>(ids[0])
            val key = chip?.tag as? String
            // The chip tag carries the filter key. If the tag is missing or not a String,
            // filterTab stays as it was.
            filterTab = key ?: filterTab
            renderFiltered()
        }
    }

    private fun load(fromSwipe: Boolean = false) {
        // A swipe already shows its own spinner, so the text is set only for other loads.
        // Visibility is not changed here, so the text appears only if the empty view is already
        // visible.
        if (!fromSwipe && !swipeRefresh.isRefreshing) empty.text = "加载中…"
        Thread {
            try {
                val res = api.assistTasks()
                // A response without "items" becomes an empty array, so the empty message for the
                // current tab is shown.
                allItems = res.optJSONArray("items") ?: org.json.JSONArray()
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    renderFiltered()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    empty.visibility = View.VISIBLE
                    list.visibility = View.GONE
                    // UserFacingError.of gets the fallback text "加载失败" alongside the exception.
                    empty.text = com.ixtenor.parent.UserFacingError.of(e, "加载失败")
                }
            }
        }.start()
    }

    private fun renderFiltered() {
        val filtered = org.json.JSONArray()
        for (i in 0 until allItems.length()) {
            val o = allItems.getJSONObject(i)
            val phase = o.optString("phase")
            // Either signal marks an item done. {"done":false,"phase":"DONE"} counts as done,
            // while {"phase":"ARRIVED"} is pending. The ALL tab, and any other value, takes every
            // item.
            val isDone = o.optBoolean("done") || phase == "DONE"
            when (filterTab) {
                "PENDING" -> if (!isDone) filtered.put(o)
                "DONE" -> if (isDone) filtered.put(o)
                else -> filtered.put(o)
            }
        }
        val isEmpty = filtered.length() == 0
        list.visibility = if (isEmpty) View.GONE else View.VISIBLE
        empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // The message is chosen for every render but is visible only when the filtered list is
        // empty.
        empty.text = when (filterTab) {
            "PENDING" -> "暂无待协助活动"
            "DONE" -> "暂无已完成记录"
            else -> "暂无活动协助任务"
        }
        // A new adapter is built on each render, so the rows always reflect the filtered array.
        list.adapter = AssistAdapter(filtered) { o -> openDetail(o) }
    }

    /**
     * optString returns "" for missing fields, so the extras are empty strings, never null.
     */
    private fun openDetail(o: JSONObject) {
        startActivity(
            Intent(this, CoachAssistDetailActivity::class.java)
                .putExtra("taskId", o.optString("id"))
                .putExtra("kind", o.optString("kind"))
                .putExtra("taskName", o.optString("name"))
        )
    }

    private class AssistAdapter(
        private val items: org.json.JSONArray,
        private val onOpen: (JSONObject) -> Unit
    ) : RecyclerView.Adapter<AssistAdapter.Holder>() {

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(o: JSONObject, onOpen: (JSONObject) -> Unit) {
                itemView.findViewById<TextView>(R.id.assistTitle).text = o.optString("name")
                val phase = o.optString("phase")
                // Label precedence: a non-blank phaseLabel, then the phase mapping, then status,
                // then the default "待协助".
                val label = o.optString("phaseLabel").ifBlank {
                    when (phase) {
                        "ACKED" -> "已知晓"
                        "ARRIVED" -> "已到场"
                        "DONE" -> "已完成"
                        else -> o.optString("status").ifBlank { "待协助" }
                    }
                }
                val badge = itemView.findViewById<TextView>(R.id.assistBadge)
                badge.text = label
                badge.setBackgroundResource(
                    when {
                        // DONE shows success styling and ARRIVED shows info styling. ACKED, a
                        // blank phase or any other phase shows the warning style. The text color
                        // below follows the same split.
                        phase == "DONE" -> R.drawable.bg_status_success
                        phase == "ARRIVED" -> R.drawable.bg_status_info
                        else -> R.drawable.bg_status_warning
                    }
                )
                val fg = itemView.context.getColor(
                    when {
                        phase == "DONE" -> R.color.success
                        phase == "ARRIVED" -> R.color.primary
                        else -> R.color.warning
                    }
                )
                badge.setTextColor(fg)
                // 信息行：类型 · 时间 · 角色 · 清单 N · 图 K
                val taskProgress = o.optInt("taskProgress", 0)
                val photoCount = o.optInt("photoCount", 0)
                val role = o.optString("role")
                // Example: type "训练", role "助教", taskProgress 3 and photoCount 0 give "训练 ·
                // <formatted startAt> · 助教 · 清单3". Zero counts and a blank role are left out.
                itemView.findViewById<TextView>(R.id.assistMeta).text = buildString {
                    append(o.optString("type"))
                    append(" · ")
                    append(CoachUtil.formatDateTime(o.optString("startAt")))
                    if (role.isNotBlank()) append(" · ").append(role)
                    if (taskProgress > 0) append(" · 清单").append(taskProgress)
                    if (photoCount > 0) append(" · 图").append(photoCount)
                }
                val place = o.optString("place")
                val placeTv = itemView.findViewById<TextView>(R.id.assistPlace)
                // Both branches set visibility because holders are reused for different rows.
                if (place.isBlank()) placeTv.visibility = View.GONE
                else {
                    placeTv.visibility = View.VISIBLE
                    placeTv.text = "地点：$place"
                }
                itemView.findViewById<TextView>(R.id.assistNote).text =
                    o.optString("assistNote").ifBlank { "请按活动要求协助执行" }
                val btn = itemView.findViewById<MaterialButton>(R.id.btnAssistCheckin)
                // A finished task gets the view-only label. All other phases invite execution.
                btn.text = if (phase == "DONE") "查看详情" else "进入执行"
                btn.visibility = View.VISIBLE
                // The button and the whole row both open the same detail screen for this item.
                btn.setOnClickListener { onOpen(o) }
                itemView.setOnClickListener { onOpen(o) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_coach_assist_row, parent, false)
            return Holder(v)
        }

        /**
         * The count comes from the filtered array this adapter was built with.
         */
        override fun getItemCount(): Int = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // position is always below items.length(), so getJSONObject is called within range.
            holder.bind(items.getJSONObject(position), onOpen)
        }
    }
}
