/*
 * Shows a coach's notifications, fetched on a background thread and filtered locally by chip into
 * to-do and notice tabs. load() stores the full array in allItems on the UI thread and calls
 * renderFiltered(), which builds a new MessageAdapter from the matching subset, so switching chips
 * needs no request. open() handles both row taps and the intent's "openKind" extra, so both paths
 * map kinds to screens the same way.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONArray
import org.json.JSONObject

class CoachMessagesActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any load() call; load() dereferences it with !! on the worker
     * thread.
     */
    private var api: CoachApi? = null

    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /** 全量数据（未过滤），切 chip 不发请求 */
    private var allItems = JSONArray()
    /** 当前过滤 tab: ALL / ACTION / NOTICE */
    private var filterTab = "ALL"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_messages)
        CoachPage.bindHeader(this, CoachFeature.MESSAGES.title)
        list = findViewById(R.id.listView)
        empty = findViewById(R.id.emptyList)
        swipeRefresh = findViewById(R.id.msgSwipeRefresh)
        list.layoutManager = LinearLayoutManager(this)
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        // A swipe passes fromSwipe = true so load() leaves the placeholder text alone while the
        // spinner already shows progress.
        swipeRefresh.setOnRefreshListener { load(fromSwipe = true) }

        setupFilterChips()
        load()
        // Runs after load() has started, so a requested target opens without waiting for the list.
        handleOpenExtra(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in line with the newest delivery to this running instance.
        setIntent(intent)
        handleOpenExtra(intent)
    }

    /**
     * Builds a message-shaped JSONObject from the extras so open() can treat it like a tapped row,
     * with missing extras becoming empty strings. For example, openKind "leave" opens
     * CoachLeavesActivity.
     */
    private fun handleOpenExtra(intent: Intent?) {
        val kind = intent?.getStringExtra("openKind").orEmpty()
        if (kind.isBlank()) return
        val item = JSONObject()
            .put("kind", kind)
            .put("taskId", intent?.getStringExtra("taskId").orEmpty())
            .put("assistKind", intent?.getStringExtra("assistKind").orEmpty())
            .put("title", intent?.getStringExtra("openTitle").orEmpty())
        open(item)
        // consume the extra
        intent?.removeExtra("openKind")
    }

    override fun onResume() {
        super.onResume()
        if (api != null) load()
    }

    private fun setupFilterChips() {
        val chipGroup = findViewById<ChipGroup>(R.id.msgFilterChips)
        val tabs = listOf("ALL" to "全部", "ACTION" to "待办", "NOTICE" to "通知")
        tabs.forEach { (tab, label) ->
            val chip = Chip(this)
            chip.text = label
            chip.isCheckable = true
            // Only the chip whose tag equals filterTab starts checked, which is "ALL" on first
            // creation.
            chip.isChecked = tab == filterTab
            chip.tag = tab
            chipGroup.addView(chip)
        }
        chipGroup.setOnCheckedStateChangeListener { group, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            val chip = group.findViewById<Chip>(checkedIds[0])
            // Falls back to the current tab if the chip or its tag is missing.
            filterTab = chip?.tag as? String ?: filterTab
            renderFiltered()
        }
    }

    private fun load(fromSwipe: Boolean = false) {
        // Skipped when a refresh spinner already signals progress.
        if (!fromSwipe && !swipeRefresh.isRefreshing) empty.text = "加载中…"
        Thread {
            try {
                val data = api!!.notifications()
                // A response without "items" is shown as an empty list rather than as an error.
                val items = data.optJSONArray("items") ?: JSONArray()
                runOnUiThread {
                    // Swapped on the UI thread, so a render never sees the list change under it.
                    allItems = items
                    swipeRefresh.isRefreshing = false
                    renderFiltered()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    empty.visibility = View.VISIBLE
                    empty.text = UserFacingError.of(e, "加载失败")
                    list.visibility = View.GONE
                }
            }
        }.start()
    }

    private fun renderFiltered() {
        val filtered = JSONArray()
        // NOTICE is the exact complement of these kinds, so each item falls under exactly one of
        // ACTION or NOTICE, and every item shows under ALL. For example, "homework" is ACTION and
        // "assist" is NOTICE.
        val actionKinds = listOf("leave", "booking", "lead", "homework")
        for (i in 0 until allItems.length()) {
            val it = allItems.getJSONObject(i)
            val kind = it.optString("kind")
            val match = when (filterTab) {
                "ACTION" -> kind in actionKinds
                "NOTICE" -> kind !in actionKinds
                else -> true
            }
            if (match) filtered.put(it)
        }
        val isEmpty = filtered.length() == 0
        list.visibility = if (isEmpty) View.GONE else View.VISIBLE
        empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // Always set, but seen only when the filtered result is empty.
        empty.text = when (filterTab) {
            "ACTION" -> "暂无待办消息"
            "NOTICE" -> "暂无通知"
            else -> "暂无消息"
        }
        // A fresh adapter on every render replaces the old one, so the whole list rebinds instead
        // of updating in place.
        list.adapter = MessageAdapter(filtered) { open(it) }
    }

    private fun open(o: JSONObject) {
        // The kind is lowercased before matching, so "Leave" also opens CoachLeavesActivity. Any
        // kind not listed shows its content in a toast instead of navigating.
        when (o.optString("kind").lowercase()) {
            "assist", "coach_assist" -> {
                val taskId = o.optString("taskId")
                // With a taskId the detail screen opens directly, and a blank assistKind becomes
                // "marketing". Without one, the general assist list opens.
                if (taskId.isNotBlank()) {
                    startActivity(Intent(this, CoachAssistDetailActivity::class.java)
                        .putExtra("taskId", taskId)
                        .putExtra("kind", o.optString("assistKind").ifBlank { "marketing" })
                        .putExtra("taskName", o.optString("title")))
                } else {
                    startActivity(Intent(this, CoachAssistActivity::class.java))
                }
            }
            "leave" -> startActivity(Intent(this, CoachLeavesActivity::class.java))
            "booking" -> startActivity(Intent(this, CoachBookingsActivity::class.java))
            "lead" -> startActivity(Intent(this, CoachLeadsActivity::class.java))
            "homework" -> startActivity(Intent(this, CoachHomeworkGradeActivity::class.java))
            else -> Toast.makeText(this, o.optString("content"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Holds the filtered array passed by renderFiltered without copying it. That array is not
     * changed after the adapter is built.
     */
    private class MessageAdapter(
        private val items: JSONArray,
        private val onClick: (JSONObject) -> Unit
    ) : RecyclerView.Adapter<MessageAdapter.Holder>() {

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            private val accent: View = view.findViewById(R.id.msgAccent)
            private val title: TextView = view.findViewById(R.id.msgTitle)
            private val time: TextView = view.findViewById(R.id.msgTime)
            private val content: TextView = view.findViewById(R.id.msgContent)
            private val action: TextView = view.findViewById(R.id.msgAction)

            /**
             * Every view and the click listener are set on each bind, so a recycled row never
             * keeps an earlier message's text, color or target.
             */
            fun bind(o: JSONObject, onClick: (JSONObject) -> Unit) {
                title.text = o.optString("title")
                content.text = o.optString("content")
                time.text = CoachUtil.formatDateTime(o.optString("createdAt"))

                val kind = o.optString("kind")
                // Any other kind, including "homework", gets the secondary text color.
                val accentColor = when (kind) {
                    "assist", "coach_assist" -> itemView.context.getColor(R.color.primary)
                    "leave" -> itemView.context.getColor(R.color.warning)
                    "booking" -> itemView.context.getColor(R.color.primary)
                    "lead" -> itemView.context.getColor(R.color.danger)
                    else -> itemView.context.getColor(R.color.text_secondary)
                }
                accent.setBackgroundColor(accentColor)

                action.text = when (kind) {
                    "assist", "coach_assist" -> "查看 ›"
                    "leave", "booking", "lead" -> "去处理 ›"
                    else -> ""
                }
                // The label is hidden for every kind other than assist, coach_assist, leave,
                // booking and lead.
                action.visibility = if (action.text.isNotBlank()) View.VISIBLE else View.GONE

                itemView.setOnClickListener { onClick(o) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_coach_message_row, parent, false)
            return Holder(view)
        }

        override fun getItemCount() = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Every element here was read with getJSONObject in renderFiltered, so this call finds
            // an object at each position.
            holder.bind(items.getJSONObject(position), onClick)
        }
    }
}
