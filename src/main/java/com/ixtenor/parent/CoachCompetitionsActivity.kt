/*
 * Shows the competition events tied to a coach's team as a filterable list, and opens a roster
 * screen for the tapped event. load fetches on a background thread and stores the event array in
 * allItems. It then posts back to the UI thread, which sets the summary line and has
 * renderFiltered rebuild the adapter from allItems and filterTab. Chip taps only change filterTab
 * and re-filter the cached array without refetching, while pull-to-refresh and onResume fetch
 * again.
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
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONArray
import org.json.JSONObject

class CoachCompetitionsActivity : AppCompatActivity() {

    private lateinit var api: CoachApi
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private lateinit var summary: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Written on the worker thread in load and read on the UI thread by renderFiltered; it starts
     * empty, so filtering before the first response yields an empty list.
     */
    private var allItems = JSONArray()
    /**
     * Holds one of the chip keys; any value other than OPEN, ONGOING, UNPAID or SHOW falls through
     * to showing every event.
     */
    private var filterTab: String = "ALL"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_competitions)
        CoachPage.bindHeader(this, CoachFeature.COMPETITIONS.title)
        list = findViewById(R.id.listView)
        empty = findViewById(R.id.emptyList)
        summary = findViewById(R.id.compSummary)
        swipeRefresh = findViewById(R.id.compSwipeRefresh)
        list.layoutManager = LinearLayoutManager(this)
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        swipeRefresh.setOnRefreshListener { load() }
        setupFilterChips()
        load()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so a first start issues two loads; after that,
        // each return to the screen refetches.
        if (::api.isInitialized) load()
    }

    private fun setupFilterChips() {
        val group = findViewById<ChipGroup>(R.id.compFilterChips)
        val tabs = listOf(
            "ALL" to "全部",
            "OPEN" to "报名中",
            "ONGOING" to "进行中",
            "UNPAID" to "有未缴",
            "SHOW" to "汇演/活动"
        )
        for ((key, label) in tabs) {
            group.addView(
                Chip(this).apply {
                    text = label
                    isCheckable = true
                    // Only the chip whose key equals filterTab starts checked, which is "ALL" on a
                    // fresh activity.
                    isChecked = key == filterTab
                    tag = key
                },
            )
        }
        group.setOnCheckedStateChangeListener { g, ids ->
            if (ids.isEmpty()) return@setOnCheckedStateChangeListener
            // Reads the key back from the first checked chip's tag; if the chip or tag is missing,
            // the previous filter is kept.
            filterTab = (g.findViewById<Chip>(ids[0])?.tag as? String) ?: filterTab
            renderFiltered()
        }
    }

    private fun load() {
        Thread {
            try {
                val data = api.competitionEvents()
                // Accepts the array under either "events" or "items", falling back to an empty
                // array.
                allItems = data.optJSONArray("events") ?: data.optJSONArray("items") ?: JSONArray()
                val s = data.optJSONObject("summary")
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    // With a summary object the server's unpaidTotal is used (0 if that key is
                    // absent); without one, per-event counts are summed, e.g. unpaidCount 2 and 3
                    // give 5.
                    val unpaid = s?.optInt("unpaidTotal", 0) ?: countUnpaid(allItems)
                    summary.text = "本队相关赛事 ${allItems.length()} 场 · 未缴 $unpaid 人\n点进看名单/代报名/传图；汇演类也可走「活动协助」"
                    renderFiltered()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    empty.visibility = android.view.View.VISIBLE
                    empty.text = UserFacingError.of(e, "加载失败")
                    list.visibility = android.view.View.GONE
                }
            }
        }.start()
    }

    private fun countUnpaid(arr: JSONArray): Int {
        var n = 0
        for (i in 0 until arr.length()) {
            n += arr.getJSONObject(i).optInt("unpaidCount", 0)
        }
        return n
    }

    private fun renderFiltered() {
        val filtered = JSONArray()
        for (i in 0 until allItems.length()) {
            val o = allItems.getJSONObject(i)
            val st = o.optString("status")
            val nature = o.optString("nature")
            // The SHOW tab matches nature SHOW, SELECT or OTHER, or canAssist true, the same test
            // openRoster uses for its canAssist extra.
            val show = when (filterTab) {
                "OPEN" -> st == "OPEN"
                "ONGOING" -> st == "ONGOING"
                "UNPAID" -> o.optInt("unpaidCount", 0) > 0
                "SHOW" -> nature in listOf("SHOW", "SELECT", "OTHER") || o.optBoolean("canAssist")
                else -> true
            }
            if (show) filtered.put(o)
        }
        val empty = filtered.length() == 0
        list.visibility = if (empty) android.view.View.GONE else android.view.View.VISIBLE
        this.empty.visibility = if (empty) android.view.View.VISIBLE else android.view.View.GONE
        // The text is set on every render, even when the list is visible and this view is hidden.
        this.empty.text = when (filterTab) {
            "UNPAID" -> "本队暂无未缴费报名"
            "ONGOING" -> "暂无进行中的赛事"
            "OPEN" -> "暂无报名中的赛事"
            "SHOW" -> "暂无汇演/活动类赛事"
            else -> "暂无带队赛事"
        }
        // A fresh adapter wraps the filtered array each time, so rows always reflect the current
        // tab.
        list.adapter = CompAdapter(filtered) { openRoster(it) }
    }

    private fun openRoster(o: JSONObject) {
        startActivity(
            android.content.Intent(this, CoachCompetitionRosterActivity::class.java)
                .putExtra("eventId", o.optString("id"))
                .putExtra("eventName", o.optString("name"))
                .putExtra(
                    "canAssist",
                    o.optBoolean("canAssist") || (o.optString("nature") in listOf("SHOW", "SELECT", "OTHER")),
                ),
        )
    }

    /**
     * Binds rows straight from the JSON array it was given, and hands the row's own JSONObject to
     * onClick.
     */
    private class CompAdapter(
        private val items: JSONArray,
        private val onClick: (JSONObject) -> Unit,
    ) : RecyclerView.Adapter<CompAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_coach_simple_row, parent, false)
            return Holder(v)
        }

        override fun getItemCount(): Int = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items.getJSONObject(position), onClick)
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(o: JSONObject, onClick: (JSONObject) -> Unit) {
                itemView.findViewById<TextView>(R.id.itemTitle).text = o.optString("name")
                val unpaid = o.optInt("unpaidCount", 0)
                // The title turns the danger color whenever the event has a positive unpaidCount.
                itemView.findViewById<TextView>(R.id.itemTitle).setTextColor(
                    if (unpaid > 0) itemView.context.getColor(R.color.danger)
                    else itemView.context.getColor(R.color.text_primary),
                )
                // Labels fall back to raw codes when blank, giving for example "SHOW · OPEN ·
                // <start>", then a second line "队员 12 · 未缴 2" with the place appended only if
                // present.
                itemView.findViewById<TextView>(R.id.itemMeta).text = buildString {
                    append(o.optString("natureLabel").ifBlank { o.optString("nature") })
                    append(" · ")
                    append(o.optString("statusLabel").ifBlank { o.optString("status") })
                    append(" · ")
                    append(CoachUtil.formatDateTime(o.optString("startAt")))
                    append("\n队员 ${o.optInt("teamCount", 0)}")
                    if (unpaid > 0) append(" · 未缴 $unpaid")
                    val place = o.optString("placeName")
                    if (place.isNotBlank()) append(" · $place")
                }
                itemView.setOnClickListener { onClick(o) }
            }
        }
    }
}
