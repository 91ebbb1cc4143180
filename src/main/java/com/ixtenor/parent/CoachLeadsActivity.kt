/*
 * Shows a coach's leads under four tabs (mine, due, overdue, pool) with an optional search
 * keyword, and offers per-lead actions: follow up, book a trial, call, hand off to the front desk,
 * or claim from the pool. The onCreate method wires the search box and the tab chips so that both
 * set tab or keyword and then call load. The load method runs the request on a background thread
 * and passes the JSON items to LeadAdapter on the UI thread. The loadSeq counter keeps a slower,
 * older load from overwriting a newer one. Each action dialog calls CoachApi on its own thread; on
 * success, follow, trial and handoff call load, and claim reloads by checking the "mine" chip.
 */
package com.ixtenor.parent

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class CoachLeadsActivity : AppCompatActivity() {

    private lateinit var api: CoachApi
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private lateinit var adapter: LeadAdapter
    /**
     * Holds the tag key of the checked chip. It starts as "mine" to match the chip created
     * checked. It is read on the worker thread in load and by the adapter's isPool lambda at bind
     * time.
     */
    private var tab = "mine"
    /**
     * This is the trimmed search text, and an empty string means no filter. It changes only when a
     * search is submitted, not while the user types.
     */
    private var keyword = ""
    /**
     * Each load call increments this counter. A result is applied only if the counter still equals
     * the value that load captured when it started.
     */
    private var loadSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_leads)
        CoachPage.bindHeader(this, CoachFeature.LEADS.title)

        list = findViewById(R.id.listView)
        empty = findViewById(R.id.emptyList)
        // isPool is a lambda, so each bind reads the current tab rather than the tab at
        // construction. After a tab switch, the rows rebound by submit show the right set of
        // buttons.
        adapter = LeadAdapter(
            isPool = { tab == "pool" },
            onCall = { phone -> CoachUi.dial(this, phone) },
            onFollow = ::showFollowDialog,
            onTrial = ::showTrialDialog,
            onClaim = ::claimLead,
            onHandoff = ::showHandoffDialog,
        )
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        val input = findViewById<TextInputEditText>(R.id.inputSearch)
        findViewById<View>(R.id.btnSearch).setOnClickListener {
            // A null Editable becomes an empty string, so a blank search clears the filter and
            // reloads every lead for the tab.
            keyword = input.text?.toString()?.trim().orEmpty()
            load()
        }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                keyword = input.text?.toString()?.trim().orEmpty()
                load()
                true
            } else {
                false
            }
        }

        val chips = findViewById<ChipGroup>(R.id.tabChips)
        // Single selection together with required selection keeps exactly one chip checked, so
        // tapping the active chip cannot leave the list without a tab.
        chips.isSingleSelection = true
        chips.isSelectionRequired = true
        listOf("mine" to "我的", "due" to "到期", "overdue" to "逾期", "pool" to "公海").forEach { (key, label) ->
            chips.addView(
                Chip(this).apply {
                    text = label
                    isCheckable = true
                    // The chip matching the initial tab starts checked. The listener is attached
                    // only after the chips are added, so the first fetch comes from the explicit
                    // load at the end of onCreate.
                    isChecked = key == tab
                    // The key is stored in the tag, which the listener reads back and claimLead
                    // uses to find the "mine" chip.
                    tag = key
                },
            )
        }
        chips.setOnCheckedStateChangeListener { group, ids ->
            if (ids.isEmpty()) return@setOnCheckedStateChangeListener
            // Single selection means ids holds at most one id, so the first entry is the checked
            // chip.
            val chip = group.findViewById<Chip>(ids[0]) ?: return@setOnCheckedStateChangeListener
            // A chip without a String tag falls back to "mine" rather than leaving tab unchanged.
            tab = chip.tag as? String ?: "mine"
            load()
        }

        load()
    }

    private fun load() {
        // The request runs off the main thread, and every view change is posted back with
        // runOnUiThread. Only the result of the latest load is shown, so the list and the empty
        // text follow the current tab and keyword.
        val seq = ++loadSeq
        Thread {
            try {
                // Tabs map to query arguments. "due" sends due="1" and "overdue" sends
                // due="overdue", both restricted to the coach's own leads. "pool" sends mine=false
                // with scope="pool", and any other value falls through to the plain own-lead
                // query.
                val payload = when (tab) {
                    "pool" -> api.leads(keyword, mine = false, scope = "pool")
                    "due" -> api.leads(keyword, mine = true, due = "1")
                    "overdue" -> api.leads(keyword, mine = true, due = "overdue")
                    else -> api.leads(keyword, mine = true)
                }
                // A payload without an "items" array is treated as an empty list, which shows the
                // empty-state text instead of failing.
                val items = payload.optJSONArray("items") ?: JSONArray()
                runOnUiThread {
                    // This runs on the main thread, where loadSeq was last written, so the
                    // comparison sees the newest request number.
                    if (seq != loadSeq) return@runOnUiThread
                    adapter.submit(items)
                    val isEmpty = items.length() == 0
                    list.visibility = if (isEmpty) View.GONE else View.VISIBLE
                    empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
                    // Only the default tab shows a keyword-specific message; the pool, due and
                    // overdue tabs show a fixed message even when a keyword is set.
                    empty.text = when (tab) {
                        "pool" -> "公海暂无意向，可稍后再来"
                        "due" -> "暂无今日到期意向"
                        "overdue" -> "暂无逾期意向，继续保持"
                        else -> if (keyword.isBlank()) "暂无意向学员" else "未找到「$keyword」"
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (seq != loadSeq) return@runOnUiThread
                    // The same error text is shown twice: briefly as a toast and persistently in
                    // place of the list, which is hidden.
                    Toast.makeText(this, UserFacingError.of(e, "加载失败"), Toast.LENGTH_SHORT).show()
                    empty.visibility = View.VISIBLE
                    empty.text = UserFacingError.of(e, "加载失败")
                    list.visibility = View.GONE
                }
            }
        }.start()
    }

    private fun claimLead(leadId: String) {
        AlertDialog.Builder(this)
            .setTitle("领取意向")
            .setMessage("确认领取到您的私海跟进？")
            .setPositiveButton("领取") { _, _ ->
                Thread {
                    try {
                        // The claim runs off the main thread. On failure the list is left as it
                        // was and only a toast reports the error.
                        api.claimLead(leadId)
                        runOnUiThread {
                            Toast.makeText(this, "已领取到私海", Toast.LENGTH_SHORT).show()
                            // After a claim the list reloads with the "mine" query, because the
                            // lead is no longer in the pool: checking the "mine" chip switches the
                            // tab and loads.
                            findViewById<ChipGroup>(R.id.tabChips).findViewWithTag<Chip>("mine").isChecked = true
                        }
                    } catch (e: Exception) {
                        runOnUiThread { Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show() }
                    }
                }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showHandoffDialog(leadId: String, name: String) {
        // The remark is optional here. The trimmed text is sent as it is, so an empty field is
        // sent as an empty string.
        val remarkInput = EditText(this).apply {
            hint = "备注：学员情况、试听反馈、建议套餐等"
            minLines = 3
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, so the dialog spacing varies with screen density.
            setPadding(48, 16, 48, 0)
            addView(
                TextView(context).apply {
                    text = "将生成前台待办，由前台完成收银/合同"
                    textSize = 12f
                    setTextColor(getColor(R.color.text_secondary))
                },
            )
            addView(remarkInput)
        }
        AlertDialog.Builder(this)
            .setTitle("转前台成交 · $name")
            .setView(container)
            .setPositiveButton("提交待办") { _, _ ->
                Thread {
                    try {
                        api.handoffLead(leadId, remarkInput.text?.toString()?.trim())
                        runOnUiThread {
                            Toast.makeText(this, "已提交前台待办", Toast.LENGTH_SHORT).show()
                            // A successful handoff reloads with the current tab and keyword.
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

    private fun showFollowDialog(leadId: String, name: String) {
        val remarkInput = EditText(this).apply {
            hint = "跟进内容（必填）"
            minLines = 3
        }
        val nextLabel = TextView(this).apply {
            text = "下次跟进：未设置"
            setTextColor(getColor(R.color.text_secondary))
            textSize = 13f
            setPadding(0, 12, 0, 0)
        }
        // This stays null until both pickers complete. The picker callback writes it, and the
        // submit handler reads it when the request starts, so no pick sends no next-follow time.
        var nextAt: String? = null
        val pickNext = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = "选择下次跟进时间"
            setOnClickListener {
                pickNextFollow(nextLabel) { iso ->
                    nextAt = iso
                }
            }
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(remarkInput)
            addView(pickNext)
            addView(nextLabel)
        }
        AlertDialog.Builder(this)
            .setTitle("跟进 · $name")
            .setView(container)
            .setPositiveButton("提交") { _, _ ->
                val remark = remarkInput.text?.toString()?.trim().orEmpty()
                // A blank remark stops the submit before any request; whitespace-only input counts
                // as blank because it was trimmed.
                if (remark.isBlank()) {
                    Toast.makeText(this, "请填写跟进内容", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                Thread {
                    try {
                        api.followLead(leadId, remark, nextAt)
                        runOnUiThread {
                            Toast.makeText(this, "跟进已记录", Toast.LENGTH_SHORT).show()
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

    private fun pickNextFollow(label: TextView, onPicked: (String) -> Unit) {
        // The pickers open on tomorrow at the current hour with minutes zeroed. For example, if it
        // is now 15:42 on the 3rd, they open on the 4th at 15:00.
        val cal = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        DatePickerDialog(this, { _, y, m, d ->
            cal.set(Calendar.YEAR, y)
            cal.set(Calendar.MONTH, m)
            cal.set(Calendar.DAY_OF_MONTH, d)
            TimePickerDialog(this, { _, h, min ->
                cal.set(Calendar.HOUR_OF_DAY, h)
                cal.set(Calendar.MINUTE, min)
                // UTC ISO string ending in Z, e.g. local 10:00 at UTC+8 → 02:00Z.
                val iso = cal.toInstant().toString()
                // The label is updated here directly, while the caller only stores the ISO string
                // through onPicked.
                label.text = "下次跟进：${CoachUtil.formatDateTime(iso)}"
                onPicked(iso)
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun showTrialDialog(leadId: String, name: String) {
        // The default trial slot is tomorrow at 10:00 local time. The same Calendar is changed by
        // a completed pickDateTime and read again when the booking is confirmed.
        val cal = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 10)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        val timeLabel = TextView(this).apply {
            // Before any pick, the label already shows the default slot, formatted from the same
            // UTC instant that is sent if the user confirms without picking.
            text = "试听时间：${CoachUtil.formatDateTime(cal.toInstant().toString())}"
            setPadding(0, 0, 0, 12)
        }
        val pickButton = MaterialButton(this).apply {
            text = "选择时间"
            setOnClickListener {
                pickDateTime(cal) { iso ->
                    timeLabel.text = "试听时间：${CoachUtil.formatDateTime(iso)}"
                    // The tag holds the exact ISO string sent on confirm, so the booked time
                    // cannot drift from the time displayed.
                    timeLabel.tag = iso
                }
            }
        }
        val remarkInput = EditText(this).apply { hint = "备注（可选）：试听班级/关注点" }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(timeLabel)
            addView(pickButton)
            addView(remarkInput)
        }
        AlertDialog.Builder(this)
            .setTitle("约试听 · $name")
            .setView(container)
            .setPositiveButton("确认预约") { _, _ ->
                // The label's tag holds the picked time; without a pick the default time is used.
                val iso = timeLabel.tag as? String ?: cal.toInstant().toString()
                Thread {
                    try {
                        // The remark is trimmed. An empty field is sent as an empty string, and a
                        // null Editable is sent as null.
                        api.bookTrial(leadId, iso, null, remarkInput.text?.toString()?.trim())
                        runOnUiThread {
                            Toast.makeText(this, "试听已预约", Toast.LENGTH_SHORT).show()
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

    /**
     * This writes the picked date and time into the caller's Calendar once the time is picked. A
     * date chosen with the time picker dismissed leaves the Calendar as it was.
     */
    private fun pickDateTime(cal: Calendar, onPicked: (String) -> Unit) {
        DatePickerDialog(this, { _, y, m, d ->
            TimePickerDialog(this, { _, h, min ->
                cal.set(Calendar.YEAR, y)
                cal.set(Calendar.MONTH, m)
                cal.set(Calendar.DAY_OF_MONTH, d)
                cal.set(Calendar.HOUR_OF_DAY, h)
                cal.set(Calendar.MINUTE, min)
                // Instant.toString gives a UTC ISO-8601 string, the same form showTrialDialog
                // builds for its default time.
                val iso = cal.toInstant().toString()
                onPicked(iso)
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * The adapter shows the raw JSONArray from the last load and passes each holder the action
     * callbacks it received from the activity.
     */
    private class LeadAdapter(
        private val isPool: () -> Boolean,
        private val onCall: (String) -> Unit,
        private val onFollow: (String, String) -> Unit,
        private val onTrial: (String, String) -> Unit,
        private val onClaim: (String) -> Unit,
        private val onHandoff: (String, String) -> Unit,
    ) : RecyclerView.Adapter<LeadAdapter.Holder>() {

        /**
         * The array is replaced wholesale by submit, never merged, so it always mirrors one server
         * response.
         */
        private var items = JSONArray()

        fun submit(data: JSONArray) {
            items = data
            // A full refresh rebinds every row, which also reapplies isPool to rows already on
            // screen after a tab change.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_coach_lead, parent, false)
            return Holder(view, isPool, onCall, onFollow, onTrial, onClaim, onHandoff)
        }

        override fun getItemCount() = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // getJSONObject throws if an entry is not an object, unlike the opt reads used inside
            // bind.
            holder.bind(items.getJSONObject(position))
        }

        /**
         * Views are looked up once per holder. The callbacks are stored so that each bind can
         * attach listeners for its current row.
         */
        class Holder(
            itemView: View,
            private val isPool: () -> Boolean,
            private val onCall: (String) -> Unit,
            private val onFollow: (String, String) -> Unit,
            private val onTrial: (String, String) -> Unit,
            private val onClaim: (String) -> Unit,
            private val onHandoff: (String, String) -> Unit,
        ) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(R.id.itemTitle)
            private val badge: TextView = itemView.findViewById(R.id.statusBadge)
            private val meta: TextView = itemView.findViewById(R.id.itemMeta)
            private val remark: TextView = itemView.findViewById(R.id.itemRemark)
            private val btnFollow: MaterialButton = itemView.findViewById(R.id.btnFollow)
            private val btnTrial: MaterialButton = itemView.findViewById(R.id.btnTrial)
            private val btnCall: MaterialButton = itemView.findViewById(R.id.btnCall)
            private val btnClaim: MaterialButton = itemView.findViewById(R.id.btnClaim)
            private val btnHandoff: MaterialButton = itemView.findViewById(R.id.btnHandoff)

            fun bind(o: JSONObject) {
                // optString returns an empty string for a missing key, so a lead without a name or
                // id binds with empty values instead of failing.
                val name = o.optString("name")
                val leadId = o.optString("id")
                title.text = name
                val status = o.optString("status")
                badge.text = CoachUtil.leadStatusLabel(status)
                // The overdue flag switches the badge to warning colours. Otherwise both the
                // background and the text colour are reset, because a recycled holder may still
                // carry the warning style.
                if (o.optBoolean("followOverdue")) {
                    badge.setBackgroundResource(R.drawable.bg_status_warning)
                    badge.setTextColor(itemView.context.getColor(R.color.warning))
                } else {
                    badge.setBackgroundResource(R.drawable.bg_chip_soft)
                    badge.setTextColor(itemView.context.getColor(R.color.primary))
                }
                // A missing or blank time is normalised to null, and the row then shows the "no
                // next follow-up" text instead of a formatted date.
                val next = o.optString("nextFollowAt").ifBlank { null }
                val nextLabel = if (next.isNullOrBlank()) "未排下次" else CoachUtil.formatDateTime(next)
                // The overdue flag takes precedence: a lead flagged both overdue and due shows
                // only the overdue suffix.
                val dueSuffix = when {
                    o.optBoolean("followOverdue") -> " · 已逾期"
                    o.optBoolean("followDue") -> " · 今日到期"
                    else -> ""
                }
                // A missing phone shows placeholder text in the meta line.
                val phoneLabel = o.optString("phone").ifBlank { "无手机" }
                meta.text = "$phoneLabel · 下次 $nextLabel$dueSuffix"
                val remarkText = CoachUtil.text(o, "remark")
                // The remark line is hidden when there is no remark, so a recycled row never shows
                // the previous lead's note.
                if (remarkText.isNotBlank()) {
                    remark.visibility = View.VISIBLE
                    remark.text = "备注：$remarkText"
                } else {
                    remark.visibility = View.GONE
                }

                // Pool leads can only be claimed; the other actions apply to the coach's own leads.
                val poolMode = isPool()
                // Exactly one of two sets is visible per row: the claim button in pool mode, and
                // the four own-lead actions otherwise.
                btnClaim.visibility = if (poolMode) View.VISIBLE else View.GONE
                btnFollow.visibility = if (poolMode) View.GONE else View.VISIBLE
                btnTrial.visibility = if (poolMode) View.GONE else View.VISIBLE
                btnHandoff.visibility = if (poolMode) View.GONE else View.VISIBLE
                btnCall.visibility = if (poolMode) View.GONE else View.VISIBLE

                // Listeners are reassigned on every bind so that a reused holder acts on its
                // current lead's id and name, not an earlier one.
                btnFollow.setOnClickListener { onFollow(leadId, name) }
                btnTrial.setOnClickListener { onTrial(leadId, name) }
                // The call action reads the phone value again from this row's JSON object, not
                // from the text of the meta line.
                btnCall.setOnClickListener { onCall(o.optString("phone")) }
                btnClaim.setOnClickListener { onClaim(leadId) }
                btnHandoff.setOnClickListener { onHandoff(leadId, name) }
            }
        }
    }
}
