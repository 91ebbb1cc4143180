/*
 * Shows the students flagged for renewal, fetched with CoachApi.renewal on a worker thread and
 * filtered locally by a chip tab. load stores the response's items array and threshold in fields,
 * then on the UI thread writes the summary and calls renderFiltered. Chip changes only rerun
 * renderFiltered over the stored array and do not refetch. renderFiltered builds a RenewalAdapter
 * whose rows report a tap as "detail" and a long press as "call" to onItem, which opens the
 * student detail screen or dials the phone.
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
import kotlin.concurrent.thread

class CoachRenewalsActivity : AppCompatActivity() {
    private lateinit var api: CoachApi
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private lateinit var summary: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Holds the items from the last successful response; chip changes refilter this copy, and a
     * failed load leaves it unchanged.
     */
    private var allItems = JSONArray()
    /**
     * Used only in the summary text; filtering uses the fixed cutoffs 2 and 4, not this value.
     */
    private var threshold = 4
    /**
     * One of the chip tags ALL, CRITICAL or WARN; renderFiltered treats any other value as ALL.
     */
    private var filterTab = "ALL"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_renewals)
        CoachPage.bindHeader(this, CoachFeature.RENEWAL.title)
        list = findViewById(R.id.listView)
        empty = findViewById(R.id.emptyList)
        summary = findViewById(R.id.renewalSummary)
        swipeRefresh = findViewById(R.id.renewalSwipeRefresh)
        list.layoutManager = LinearLayoutManager(this)
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        // Both branches of load set isRefreshing to false, which stops the spinner started by the
        // pull.
        swipeRefresh.setOnRefreshListener { load(fromSwipe = true) }
        setupFilterChips()
        load()
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the screen returns to the foreground; on first start this follows the
        // load from onCreate, so two requests run.
        if (::api.isInitialized) load()
    }

    private fun setupFilterChips() {
        val group = findViewById<ChipGroup>(R.id.renewalFilterChips)
        listOf(
            "ALL" to "全部",
            "CRITICAL" to "≤2课时",
            "WARN" to "≤4课时",
        ).forEach { (tab, label) ->
            group.addView(
                Chip(this).apply {
                    text = label
                    isCheckable = true
                    // Only the chip matching the current filterTab starts checked, which is ALL on
                    // first creation.
                    isChecked = tab == filterTab
                    tag = tab
                },
            )
        }
        group.setOnCheckedStateChangeListener { g, ids ->
            if (ids.isEmpty()) return@setOnCheckedStateChangeListener
            filterTab = (g.findViewById<Chip>(ids[0])?.tag as? String) ?: filterTab
            renderFiltered()
        }
    }

    private fun load(fromSwipe: Boolean = false) {
        // renewal runs off the main thread, and every view change is posted back with
        // runOnUiThread.
        thread {
            try {
                val json = api.renewal()
                allItems = json.optJSONArray("items") ?: JSONArray()
                // Defaults to 4 when absent and is raised to at least 1, so a value of 0 or -3
                // shows as ≤1.
                threshold = json.optInt("threshold", 4).coerceAtLeast(1)
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    summary.text = "系统阈值 ≤$threshold 课时 · 共 ${allItems.length()} 名学员需关注\n点击学员查看详情，长按可拨打电话"
                    renderFiltered()
                }
            } catch (e: Exception) {
                // On failure the list is hidden and the error text is shown, while allItems keeps
                // the previous data.
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    empty.visibility = View.VISIBLE
                    empty.text = UserFacingError.of(e, "加载失败")
                    list.visibility = View.GONE
                }
            }
        }
    }

    private fun renderFiltered() {
        val filtered = JSONArray()
        for (i in 0 until allItems.length()) {
            val item = allItems.getJSONObject(i)
            // Reads remainingLessons, then remainLessons, else 99. A value of 99 fails both
            // ranges, so that student shows only under ALL. Because both ranges start at 1, rem 0
            // also fails them, and rem 3 passes WARN but not CRITICAL.
            val rem = item.optInt("remainingLessons", item.optInt("remainLessons", 99))
            val pass = when (filterTab) {
                "CRITICAL" -> rem in 1..2
                "WARN" -> rem in 1..4
                else -> true
            }
            if (pass) filtered.put(item)
        }
        list.visibility = if (filtered.length() == 0) View.GONE else View.VISIBLE
        empty.visibility = if (filtered.length() == 0) View.VISIBLE else View.GONE
        // The empty message is set even when rows exist; it stays hidden in that case.
        empty.text = when (filterTab) {
            "CRITICAL" -> "暂无 ≤2 课时学员"
            "WARN" -> "暂无 ≤4 课时学员"
            else -> "暂无续费预警，学员课时充足"
        }
        // A new adapter is built after every load or filter change instead of updating the old
        // one.
        list.adapter = RenewalAdapter(filtered) { item, action -> onItem(item, action) }
    }

    private fun onItem(item: JSONObject, action: String) {
        // studentId takes priority, with id as the fallback; a blank result makes a tap do
        // nothing.
        val sid = item.optString("studentId", item.optString("id"))
        when (action) {
            "detail" -> if (sid.isNotBlank()) {
                startActivity(Intent(this, CoachStudentDetailActivity::class.java).putExtra("studentId", sid))
            }
            "call" -> CoachUi.dial(this, item.optString("phone"))
        }
    }

    private class RenewalAdapter(
        private val items: JSONArray,
        private val onAction: (JSONObject, String) -> Unit,
    ) : RecyclerView.Adapter<RenewalAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_coach_simple_row, parent, false)
            return Holder(view)
        }

        override fun getItemCount(): Int = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items.getJSONObject(position)
            holder.bind(item, onAction)
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(o: JSONObject, onAction: (JSONObject, String) -> Unit) {
                val name = o.optString("name", o.optString("studentName"))
                // Here a missing count falls back to 0, not 99 as in the filter, so such a row
                // shows 0 in the danger colour.
                val rem = o.optInt("remainingLessons", o.optInt("remainLessons", 0))
                itemView.findViewById<TextView>(R.id.itemTitle).apply {
                    text = name
                    // The name turns to the danger colour at 2 or fewer lessons, including 0.
                    setTextColor(itemView.context.getColor(if (rem <= 2) R.color.danger else R.color.text_primary))
                }
                itemView.findViewById<TextView>(R.id.itemMeta).text =
                    "剩余 $rem 课时 · ${o.optString("phone").ifBlank { "无手机" }} · 点击查看"
                itemView.setOnClickListener { onAction(o, "detail") }
                itemView.setOnLongClickListener {
                    onAction(o, "call")
                    // Returning true consumes the long press, so it does not also fire the click
                    // listener.
                    true
                }
            }
        }
    }
}
