/*
 * Shows a coach's assessment records in a list that can be narrowed by type chips, and opens a
 * dialog with the full record when a row is tapped. onCreate wires up the header action, swipe
 * refresh and a chip row. load then fetches the records on a background thread into allItems and
 * calls render on the UI thread. render builds the filtered array from allItems and filterType and
 * installs a new adapter each time, so changing a chip never refetches. Because onResume also
 * calls load, every return to this screen reloads the data.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONArray
import org.json.JSONObject

class CoachAssessmentActivity : AppCompatActivity() {

    private lateinit var api: CoachApi
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    /**
     * Holds the last full fetch and is empty until one succeeds. load replaces it from a worker
     * thread, and render reads it on the UI thread.
     */
    private var allItems: JSONArray = JSONArray()
    /**
     * Null means every type is shown. Otherwise each item's "type" string must equal it exactly.
     */
    private var filterType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_list_with_search)
        CoachPage.bindHeader(
            this,
            CoachFeature.ASSESSMENTS.title,
            "录入"
        ) {
            // Opens the entry form. When the user comes back, onResume reloads the list.
            startActivity(Intent(this, CoachAssessmentFormActivity::class.java))
        }
        // The list layout's search bar is hidden because this screen filters with chips instead.
        findViewById<View>(R.id.searchBar).visibility = View.GONE
        list = findViewById(R.id.listView)
        empty = findViewById(R.id.emptyList)
        list.layoutManager = LinearLayoutManager(this)

        val swipe = findViewById<SwipeRefreshLayout>(R.id.listSwipe)
        swipe.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        // Passing true skips the loading placeholder, so the current list stays visible while the
        // spinner runs.
        swipe.setOnRefreshListener { load(true) }

        setupFilterChips()
        load()
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun setupFilterChips() {
        // The dashboardPanel view only marks a position. Its index in the parent is recorded, it
        // is removed, and a vertical row holding the chip group is inserted at that same index.
        val placeholder = findViewById<TextView>(R.id.dashboardPanel)
        placeholder.visibility = View.VISIBLE
        placeholder.text = ""
        val group = ChipGroup(this).apply { isSingleSelection = true }
        // Each chip's tag carries its type code. The "全部" chip's null tag stands for no filter,
        // and it starts checked.
        listOf(null to "全部", "PHYSICAL" to "体测", "RANK" to "考级", "CONTEST" to "阶段").forEach { (t, label) ->
            group.addView(
                Chip(this).apply {
                    text = label
                    isCheckable = true
                    tag = t
                    isChecked = t == null
                }
            )
        }
        // With single selection, ids holds at most one id. An empty list, as when a chip is
        // unchecked, is ignored and the previous filter is kept.
        group.setOnCheckedStateChangeListener { g, ids ->
            if (ids.isEmpty()) return@setOnCheckedStateChangeListener
            // The as? String cast turns the null tag of the all chip into a null filter.
            filterType = g.findViewById<Chip>(ids[0])?.tag as? String
            render()
        }
        (placeholder.parent as android.view.ViewGroup).let { parent ->
            val index = parent.indexOfChild(placeholder)
            parent.removeView(placeholder)
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(0, 0, 0, 0)
                addView(group)
            }
            parent.addView(row, index)
        }
    }

    private fun load(fromSwipe: Boolean = false) {
        val swipe = findViewById<SwipeRefreshLayout>(R.id.listSwipe)
        if (!fromSwipe) {
            empty.visibility = View.VISIBLE
            empty.text = "正在加载…"
            list.visibility = View.GONE
        }
        Thread {
            try {
                val data = api.assessments()
                // A response without "items" becomes an empty array, which render shows as the
                // empty message.
                allItems = data.optJSONArray("items") ?: JSONArray()
                runOnUiThread {
                    swipe.isRefreshing = false
                    render()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    swipe.isRefreshing = false
                    Toast.makeText(this, UserFacingError.of(e, "加载失败"), Toast.LENGTH_SHORT).show()
                    empty.visibility = View.VISIBLE
                    // The empty view keeps the error text, and the list stays hidden until a later
                    // load succeeds.
                    empty.text = UserFacingError.of(e, "加载失败，下拉可重试")
                    list.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * For example, items of types PHYSICAL, RANK and PHYSICAL with filterType "PHYSICAL" produce a
     * two-row list.
     */
    private fun render() {
        val filtered = JSONArray()
        for (i in 0 until allItems.length()) {
            val item = allItems.getJSONObject(i)
            val type = filterType
            if (type == null || item.optString("type") == type) {
                filtered.put(item)
            }
        }
        val isEmpty = filtered.length() == 0
        list.visibility = if (isEmpty) View.GONE else View.VISIBLE
        empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // This text is set even when the view is hidden. It replaces any loading or error text
        // left by load.
        empty.text = "暂无测评记录"
        list.adapter = AssessmentAdapter(filtered) { showDetail(it) }
    }

    private fun showDetail(o: JSONObject) {
        val detail = buildString {
            appendLine("学员：${CoachUtil.text(o, "studentName", "—")}")
            // The label falls back to the raw type code, then to a dash.
            appendLine("类型：${CoachUtil.text(o, "typeLabel", CoachUtil.text(o, "type", "—"))}")
            appendLine("时间：${CoachUtil.formatDateTime(o.optString("assessedAt"))}")
            // The score line appears only when the key exists and is not JSON null, so a score of
            // 0 is still shown.
            if (o.has("score") && !o.isNull("score")) {
                appendLine("分数：${o.opt("score")}")
            }
            CoachUtil.text(o, "level").takeIf { it.isNotBlank() }?.let { appendLine("等级：$it") }
            CoachUtil.text(o, "result").takeIf { it.isNotBlank() }?.let { appendLine("结果：$it") }
            val remark = CoachUtil.text(o, "remark")
            // The remark block is preceded by a blank line. The trim() call before display strips
            // leading and trailing whitespace from the text.
            if (remark.isNotBlank()) {
                appendLine()
                appendLine("评语：")
                append(remark)
            } else {
                appendLine()
                append("评语：无")
            }
        }
        AlertDialog.Builder(this)
            .setTitle(CoachUtil.text(o, "title", "测评详情"))
            .setMessage(detail.trim())
            .setPositiveButton("知道了", null)
            .show()
    }

    /**
     * Each adapter wraps one fixed filtered snapshot. render swaps in a new adapter instead of
     * notifying this one.
     */
    private class AssessmentAdapter(
        private val items: JSONArray,
        private val onClick: (JSONObject) -> Unit
    ) : RecyclerView.Adapter<AssessmentAdapter.Holder>() {

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_coach_assessment_row, parent, false)
            return Holder(v)
        }

        override fun getItemCount() = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items.getJSONObject(position), onClick)
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(R.id.itemTitle)
            private val badge: TextView = itemView.findViewById(R.id.typeBadge)
            private val meta: TextView = itemView.findViewById(R.id.itemMeta)
            private val result: TextView = itemView.findViewById(R.id.itemResult)

            fun bind(o: JSONObject, onClick: (JSONObject) -> Unit) {
                title.text = "${o.optString("studentName")} · ${o.optString("title")}"
                // Uses typeLabel when present, otherwise the type code.
                badge.text = o.optString("typeLabel", o.optString("type"))
                meta.text = CoachUtil.formatDateTime(o.optString("assessedAt"))
                // The result column prefers "result", then "level", then "score". For example, an
                // empty result with level "A" shows "结果：A". A missing or null score gives a blank
                // value, which is shown as a dash.
                val shown = o.optString("result").ifBlank { o.optString("level") }.ifBlank {
                    if (o.isNull("score")) "" else o.opt("score").toString()
                }
                result.text = if (shown.isBlank()) "—" else "结果：$shown"
                itemView.setOnClickListener { onClick(o) }
            }
        }
    }
}
