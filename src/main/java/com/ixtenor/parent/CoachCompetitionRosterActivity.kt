/*
 * Shows a coach's team roster for one competition event, loaded on a background thread and
 * filtered on screen by payment state. onCreate reads the event id, name and assist flag from the
 * launching intent, wires the buttons and filter chips, then loads. Loads also run on resume, on
 * pull-to-refresh, and when the register or photo screen returns RESULT_OK. loadRoster stores the
 * rows in allItems, then on the UI thread writes the summary and calls renderFiltered, which
 * builds a new adapter from allItems and filterTab.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONArray
import org.json.JSONObject

class CoachCompetitionRosterActivity : AppCompatActivity() {
    private lateinit var api: CoachApi
    private var eventId = ""
    private var eventName = ""
    /**
     * Starts from the intent extra; loadRoster can switch it to true from the event's nature, but
     * nothing here sets it back to false.
     */
    private var canAssist = false
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private lateinit var summary: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private var resultsPublished = false
    /**
     * Full unfiltered roster from the last successful load; each chip change refilters this array
     * without a new request.
     */
    private var allItems = JSONArray()
    private var filterTab = "ALL" // ALL / UNPAID / PAID

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; register and photo screens trigger a reload only when they return
     * RESULT_OK.
     */
    private val subLaunch: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) loadRoster()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        // A missing id becomes empty, which the blank check below uses to finish the screen.
        eventId = intent.getStringExtra("eventId") ?: ""
        eventName = intent.getStringExtra("eventName") ?: "赛事名单"
        canAssist = intent.getBooleanExtra("canAssist", false)
        setContentView(R.layout.activity_coach_competition_roster)
        CoachPage.bindHeader(this, eventName)
        list = findViewById(R.id.listView)
        empty = findViewById(R.id.emptyList)
        summary = findViewById(R.id.rosterSummary)
        swipeRefresh = findViewById(R.id.rosterSwipeRefresh)
        list.layoutManager = LinearLayoutManager(this)
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        swipeRefresh.setOnRefreshListener { loadRoster() }
        findViewById<MaterialButton>(R.id.btnRegister).setOnClickListener { openRegister() }
        findViewById<MaterialButton>(R.id.btnPhoto).setOnClickListener { openPhoto() }
        val assistBtn = findViewById<MaterialButton>(R.id.btnOpenAssist)
        assistBtn.visibility = if (canAssist) View.VISIBLE else View.GONE
        assistBtn.setOnClickListener {
            startActivity(
                Intent(this, CoachAssistDetailActivity::class.java)
                    .putExtra("taskId", eventId).putExtra("kind", "competition")
                    .putExtra("taskName", eventName)
            )
        }
        // Chips are added before the blank-id check, so they exist even on the path that finishes
        // immediately.
        setupFilterChips()
        if (eventId.isBlank()) { Toast.makeText(this, "赛事不存在", Toast.LENGTH_SHORT).show(); finish(); return }
        loadRoster()
    }

    override fun onResume() {
        super.onResume()
        // The blank-id guard stops a reload on the path where onCreate already called finish.
        if (::api.isInitialized && eventId.isNotBlank()) loadRoster()
    }

    private fun setupFilterChips() {
        val group = findViewById<ChipGroup>(R.id.rosterFilterChips)
        listOf("ALL" to "全部", "UNPAID" to "未缴", "PAID" to "已缴").forEach { (key, label) ->
            group.addView(Chip(this).apply {
                text = label
                isCheckable = true
                // filterTab starts as "ALL", so only the first chip starts checked.
                isChecked = key == filterTab
                tag = key
            })
        }
        group.setOnCheckedStateChangeListener { g, ids ->
            if (ids.isEmpty()) return@setOnCheckedStateChangeListener
            val chip = g.findViewById<Chip>(ids[0])
            // The chip's tag holds the filter key; if the chip or its String tag is missing, the
            // old filter stays.
            filterTab = chip?.tag as? String ?: filterTab
            renderFiltered()
        }
    }

    private fun openRegister() {
        val i = Intent(this, CoachCompetitionRegisterActivity::class.java)
            .putExtra("eventId", eventId).putExtra("eventName", eventName)
        subLaunch.launch(i)
    }

    private fun openPhoto() {
        val i = Intent(this, CoachCompetitionPhotoActivity::class.java)
            .putExtra("eventId", eventId).putExtra("eventName", eventName)
        subLaunch.launch(i)
    }

    private fun loadRoster() {
        Thread {
            try {
                val res = api.competitionRoster(eventId)
                // Reads "roster" first, then "items", then an empty array, so a response with
                // neither key shows the empty message instead of failing.
                allItems = res.optJSONArray("roster") ?: res.optJSONArray("items") ?: JSONArray()
                val stats = res.optJSONObject("stats")
                val ev = res.optJSONObject("event")
                // True only when the event object exists and its flag is true; this controls
                // whether rows show results.
                resultsPublished = ev?.optBoolean("resultsPublished") == true
                if (ev != null) {
                    val nature = ev.optString("nature")
                    // Events whose nature is SHOW, SELECT or OTHER also show the assist button,
                    // which is re-shown on the UI thread below.
                    if (nature in listOf("SHOW", "SELECT", "OTHER")) canAssist = true
                }
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    findViewById<MaterialButton>(R.id.btnOpenAssist).visibility =
                        if (canAssist) View.VISIBLE else View.GONE
                    // Without stats, or without a total in it, the total falls back to the number
                    // of rows; paid and unpaid counts fall back to 0.
                    val total = stats?.optInt("total", allItems.length()) ?: allItems.length()
                    val unpaid = stats?.optInt("unpaidCount", 0) ?: 0
                    val paid = stats?.optInt("paidCount", 0) ?: 0
                    val place = ev?.optString("placeName").orEmpty()
                    val sb = StringBuilder()
                    sb.append("本队 $total 人 · 已缴 $paid · 未缴 $unpaid")
                    if (place.isNotBlank()) sb.append("\n地点：$place")
                    sb.append("\n代报名后缴费归家长/前台；")
                    sb.append(if (resultsPublished) "成绩已公布（只读）" else "成绩未公布")
                    sb.append(" · 长按学员可拨号")
                    summary.text = sb.toString()
                    renderFiltered()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    swipeRefresh.isRefreshing = false
                    Toast.makeText(this, UserFacingError.of(e, "加载失败"), Toast.LENGTH_SHORT).show()
                    empty.visibility = View.VISIBLE
                    empty.text = UserFacingError.of(e, "加载失败")
                    list.visibility = View.GONE
                }
            }
        }.start()
    }

    private fun renderFiltered() {
        val filtered = JSONArray()
        for (i in 0 until allItems.length()) {
            val o = allItems.getJSONObject(i)
            val pay = o.optString("payStatus")
            val remain = o.optDouble("remainAmount", 0.0)
            // Unpaid means a positive remaining amount and a status other than PAID or REFUNDED:
            // PARTIAL with 50 left is unpaid, PAID with 50 left is not.
            val isUnpaid = pay !in listOf("PAID", "REFUNDED") && remain > 0
            // UNPAID also keeps rows marked UNPAID or PARTIAL with nothing remaining; PAID needs
            // exactly "PAID", so REFUNDED rows appear only under ALL.
            val keep = when (filterTab) {
                "UNPAID" -> isUnpaid || pay == "UNPAID" || pay == "PARTIAL"
                "PAID" -> pay == "PAID"
                else -> true
            }
            if (keep) filtered.put(o)
        }
        empty.visibility = if (filtered.length() == 0) View.VISIBLE else View.GONE
        list.visibility = if (filtered.length() == 0) View.GONE else View.VISIBLE
        // The text is set even when hidden, so it already matches the tab when a later filter
        // empties the list.
        empty.text = when (filterTab) {
            "UNPAID" -> "暂无未缴费队员"
            "PAID" -> "暂无已缴费队员"
            else -> "暂无本队参赛名单，可点代报名"
        }
        // A new adapter is built on each render and captures the current resultsPublished value;
        // the only action it reports is "call", which dials the row's phone.
        list.adapter = RosterAdapter(filtered, resultsPublished) { item, action ->
            if (action == "call") CoachUi.dial(this, item.optString("phone"))
        }
    }

    /**
     * Binds a fixed snapshot of filtered rows; nothing here updates it in place, since
     * renderFiltered replaces the whole adapter.
     */
    private class RosterAdapter(
        private val items: JSONArray,
        private val showResult: Boolean,
        private val onAction: (JSONObject, String) -> Unit,
    ) : RecyclerView.Adapter<RosterAdapter.Holder>() {
        override fun getItemCount() = items.length()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_coach_simple_row, parent, false)
            return Holder(v)
        }
        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items.getJSONObject(position), showResult, onAction)
        }
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(o: JSONObject, showResult: Boolean, onAction: (JSONObject, String) -> Unit) {
                val title = itemView.findViewById<TextView>(R.id.itemTitle)
                val meta = itemView.findViewById<TextView>(R.id.itemMeta)
                // Uses studentName, falling back to name when that key is missing.
                title.text = o.optString("studentName", o.optString("name"))
                // Prefers the server's label, then the raw status, then a dash when both are
                // blank.
                val payLabel = o.optString("payLabel").ifBlank { o.optString("payStatus").ifBlank { "—" } }
                val remain = o.optDouble("remainAmount", 0.0)
                // This red rule differs from the filter: a REFUNDED row with 30 remaining is red
                // here but is not counted as unpaid by the UNPAID tab.
                val unpaid = remain > 0 && o.optString("payStatus") != "PAID"
                // Both branches set a color because holders are recycled and would otherwise keep
                // a previous row's red.
                if (unpaid) title.setTextColor(itemView.context.getColor(R.color.danger))
                else title.setTextColor(itemView.context.getColor(R.color.text_primary))

                val itemsArr = o.optJSONArray("items")
                val itemCount = itemsArr?.length() ?: 0
                val receivable = o.optDouble("receivable", 0.0)
                val travel = o.optString("travelMode")
                val meal = o.optString("mealMode")
                val lodging = o.optString("lodgingMode")
                val sb = StringBuilder()
                // With no items array or an empty one, the row's status is shown, defaulting to
                // "已报名".
                sb.append(if (itemCount > 0) "${itemCount} 个项目" else o.optString("status", "已报名"))
                sb.append(" · 缴费 $payLabel")
                // "%.0f" rounds to whole yuan, so 99.6 shows as 100.
                if (receivable > 0) sb.append(" · 应收¥${String.format("%.0f", receivable)}")
                if (remain > 0) sb.append(" · 欠¥${String.format("%.0f", remain)}")
                val flags = mutableListOf<String>()
                // Only the exact value TEAM adds a flag; any other mode adds nothing.
                if (travel == "TEAM") flags.add("跟车")
                if (meal == "TEAM") flags.add("跟餐")
                if (lodging == "TEAM") flags.add("跟住")
                if (o.optBoolean("insuranceOk")) flags.add("保险")
                if (flags.isNotEmpty()) sb.append(" · ").append(flags.joinToString("/"))
                val result = o.optString("resultDisplay")
                // Results appear only once they are published and the row has a non-blank result
                // text.
                if (showResult && result.isNotBlank()) sb.append(" · 成绩 $result")
                val phone = o.optString("phone")
                if (phone.isNotBlank()) sb.append(" · 长按拨号")
                meta.text = sb.toString()
                // Set again on every bind so a recycled row dials its current student; returning
                // true consumes the long press.
                itemView.setOnLongClickListener { onAction(o, "call"); true }
            }
        }
    }
}
