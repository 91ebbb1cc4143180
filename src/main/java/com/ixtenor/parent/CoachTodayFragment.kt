/*
 * Shows a coach's sessions for one selectable day, with a stats line, a hint line and a row of
 * to-do chips above the session list. Date buttons and refresh actions change selectedDate and
 * call load, which fetches on a background thread and posts the result back to the UI thread.
 * There it fills the header, stats, SessionAdapter and the to-do row. Only for today does it also
 * fetch pending leaves, bookings and homework counts; other days get a single rollcall chip. The
 * loading, loadSeq and pendingReload fields keep one request running at a time, and a late result
 * for a stale date triggers a fresh load.
 */
package com.ixtenor.parent

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class CoachTodayFragment : Fragment() {

    /**
     * These views and the api are assigned in onCreateView; every method that touches them,
     * including the background load's UI-thread callback, relies on that having run first.
     */
    private lateinit var api: CoachApi
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var statsView: TextView
    private lateinit var todoRow: LinearLayout
    private lateinit var adapter: SessionAdapter
    private lateinit var emptyView: TextView

    /** 今日工作台：默认今天，可左右切换日期 */
    private var selectedDate: LocalDate = LocalDate.now()
    private lateinit var sessionSectionTitle: TextView
    private lateinit var sessionHint: TextView

    /**
     * Load bookkeeping: loading is true while one request is in flight, pendingReload records that
     * load was called during it, and loadSeq is bumped once per started request so a callback can
     * tell whether it is still the latest.
     */
    private var loading = false
    private var loadSeq = 0
    private var pendingReload = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_coach_today, container, false)
        api = CoachApi(requireContext())
        swipeRefresh = view.findViewById(R.id.todaySwipeRefresh)
        statsView = view.findViewById(R.id.coachStats)
        emptyView = view.findViewById(R.id.emptyToday)
        sessionSectionTitle = view.findViewById(R.id.sessionSectionTitle)
        sessionHint = view.findViewById(R.id.sessionHint)
        todoRow = view.findViewById(R.id.todoRow)

        // Tapping a session card or its button opens the rollcall screen with that session's id
        // string under the sessionId extra.
        adapter = SessionAdapter { id ->
            startActivity(Intent(requireContext(), CoachRollcallActivity::class.java).putExtra("sessionId", id))
        }
        view.findViewById<RecyclerView>(R.id.todayList).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@CoachTodayFragment.adapter
            // Nested scrolling is turned off on the list and its overscroll effect is suppressed.
            isNestedScrollingEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }

        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        // A swipe refresh passes fromSwipe, so load leaves the stats text alone while the swipe
        // spinner is showing.
        swipeRefresh.setOnRefreshListener { load(fromSwipe = true) }
        view.findViewById<View>(R.id.btnWorkbenchRefresh).setOnClickListener { load() }

        // Each date step moves by one day, relabels the header at once and reloads; if a load is
        // already running, the new call only sets pendingReload and the finishing request then
        // reloads for the new date.
        view.findViewById<View>(R.id.btnDatePrev).setOnClickListener {
            selectedDate = selectedDate.minusDays(1)
            bindHeader(view)
            load()
        }
        view.findViewById<View>(R.id.btnDateNext).setOnClickListener {
            selectedDate = selectedDate.plusDays(1)
            bindHeader(view)
            load()
        }
        // Tapping the date jumps back to today; when today is already selected nothing happens, so
        // no redundant reload starts.
        view.findViewById<View>(R.id.workbenchDate).setOnClickListener {
            if (selectedDate != LocalDate.now()) {
                selectedDate = LocalDate.now()
                bindHeader(view)
                load()
            }
        }
        bindHeader(view)
        return view
    }

    /**
     * Reloads on every resume, so returning from the rollcall, leave, booking or homework screens
     * shows fresh counts.
     */
    override fun onResume() {
        super.onResume()
        bindHeader(view)
        load()
    }

    /**
     * The campus name comes from SessionManager, with a generic label when blank, and the date
     * label comes from CoachUtil. The section title reads as today's schedule only when
     * selectedDate equals LocalDate.now(); otherwise it is built from the month and day numbers. A
     * null host, as onResume can pass, is ignored.
     */
    private fun bindHeader(host: View?) {
        if (host == null) return
        val ctx = requireContext()
        val sm = SessionManager(ctx)
        host.findViewById<TextView>(R.id.workbenchCampus)?.text =
            sm.coachCampusName.ifBlank { "当前校区" }
        host.findViewById<TextView>(R.id.workbenchDate)?.text = CoachUtil.dateLabel(selectedDate)
        if (::sessionSectionTitle.isInitialized) {
            sessionSectionTitle.text = if (selectedDate == LocalDate.now()) {
                "今日课表"
            } else {
                "${selectedDate.monthValue}月${selectedDate.dayOfMonth}日课表"
            }
        }
    }

    /**
     * A call made while a fetch runs only sets pendingReload. The date is captured in day before
     * the thread starts, so later date changes do not alter what this request fetches or how its
     * result is labelled.
     */
    private fun load(fromSwipe: Boolean = false) {
        if (loading) {
            pendingReload = true
            return
        }
        loading = true
        pendingReload = false
        val seq = ++loadSeq
        val day = selectedDate
        if (!fromSwipe) statsView.text = "正在同步课表…"
        Thread {
            try {
                val sessions = loadSessionsFor(day)
                var leaves = JSONArray()
                var bookings = JSONArray()
                var homeworkPending = 0
                // The extra to-do queries run only for today. Each is caught separately, so one
                // failing request leaves its count at zero without failing the whole load; for
                // homework, the count is the sum reached before the failure.
                if (day == LocalDate.now()) {
                    try { leaves = api.leaves("PENDING").optJSONArray("items") ?: JSONArray() } catch (_: Exception) {}
                    try { bookings = api.bookings("BOOKED").optJSONArray("items") ?: JSONArray() } catch (_: Exception) {}
                    try {
                        val hw = api.homeworks().optJSONArray("items") ?: JSONArray()
                        // Homework pending is summed over items: pendingCount 2 and 3 give 5, and
                        // items lacking the field add 0.
                        for (i in 0 until hw.length()) {
                            homeworkPending += hw.getJSONObject(i).optInt("pendingCount", 0)
                        }
                    } catch (_: Exception) {}
                }

                // Counts non-cancelled sessions that CoachUtil.doneRollcall does not report as
                // done, reading missing counts as 0. The same check drives the per-card status in
                // SessionAdapter.
                var unmarked = 0
                for (i in 0 until sessions.length()) {
                    val s = sessions.getJSONObject(i)
                    if (s.optString("status") == "CANCELLED") continue
                    if (!CoachUtil.doneRollcall(s.optInt("rosterCount", 0), s.optInt("attendanceCount", 0))) {
                        unmarked++
                    }
                }

                activity?.runOnUiThread {
                    // Skips the update if the fragment is no longer attached, since its views and
                    // requireContext would not be usable.
                    if (!isAdded) return@runOnUiThread
                    loading = false
                    swipeRefresh.isRefreshing = false
                    // A result for a date that is no longer selected, or from a request that is no
                    // longer the latest, is dropped, and a new load for the current date starts
                    // instead.
                    if (seq != loadSeq || day != selectedDate) {
                        load()
                        return@runOnUiThread
                    }
                    bindHeader(view)
                    // An empty day gets a message that depends on whether day is today; otherwise
                    // the line shows the count of unmarked sessions or an all-done message.
                    statsView.text = when {
                        sessions.length() == 0 -> if (day == LocalDate.now()) "今日无排课，可左右切换日期" else "当天无排课"
                        unmarked > 0 -> "还有 $unmarked 节课待点名"
                        else -> "当天课次均已点名"
                    }
                    sessionHint.text = when {
                        day != LocalDate.now() -> "点日期可回今天"
                        unmarked > 0 -> "优先处理待点名课次"
                        else -> "点进课次可补点评"
                    }
                    adapter.submit(sessions)
                    emptyView.visibility = if (sessions.length() == 0) View.VISIBLE else View.GONE
                    emptyView.text = if (day == LocalDate.now()) "今日暂无课次" else "当天暂无课次"
                    // Today gets the full chip set from bindTodos, which clears the row itself;
                    // other days clear the row and show only the rollcall chip.
                    if (day == LocalDate.now()) {
                        bindTodos(unmarked, leaves.length(), bookings.length(), homeworkPending)
                    } else {
                        todoRow.removeAllViews()
                        bindDayOnlyTodo(unmarked)
                    }
                    // A load requested during this fetch for the same date runs now, after loading
                    // was reset above.
                    if (pendingReload) load()
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    loading = false
                    swipeRefresh.isRefreshing = false
                    // The error path applies the same stale check. It also defers to a pending
                    // reload rather than showing an error that the next request may clear.
                    if (seq != loadSeq || day != selectedDate) {
                        load()
                        return@runOnUiThread
                    }
                    if (pendingReload) {
                        load()
                        return@runOnUiThread
                    }
                    statsView.text = "加载失败，请下拉刷新"
                    adapter.submit(JSONArray())
                    emptyView.visibility = View.VISIBLE
                    emptyView.text = UserFacingError.of(e, "加载失败，请下拉刷新")
                    todoRow.removeAllViews()
                    // The row was just cleared, so the error leaves exactly one hint in it, and
                    // that hint says the to-dos could not be loaded.
                    bindEmptyTodoHint("待办加载失败，请下拉刷新")
                }
            }
        }.start()
    }

    /**
     * Today's sessions come from api.today() as returned. Other days query the range from
     * CoachUtil.dayRangeIso and rebuild each item with the field names that the counting loop and
     * SessionAdapter read. total is preferred over rosterCount and marked over attendanceCount, so
     * total 12 and marked 10 become rosterCount 12 and attendanceCount 10; an item with neither
     * field becomes 0 and 0.
     */
    private fun loadSessionsFor(day: LocalDate): JSONArray {
        if (day == LocalDate.now()) return api.today()
        val (from, to) = CoachUtil.dayRangeIso(day)
        val raw = api.sessions(from, to).optJSONArray("items") ?: JSONArray()
        val mapped = JSONArray()
        for (i in 0 until raw.length()) {
            val s = raw.getJSONObject(i)
            mapped.put(
                JSONObject()
                    .put("id", s.optString("id"))
                    .put("className", s.optString("className"))
                    .put("courseName", s.optString("courseName"))
                    .put("startAt", s.optString("startAt"))
                    .put("endAt", s.optString("endAt"))
                    .put("classroom", s.optString("classroom"))
                    .put("status", s.optString("status"))
                    .put("rosterCount", s.optInt("total", s.optInt("rosterCount", 0)))
                    .put("attendanceCount", s.optInt("marked", s.optInt("attendanceCount", 0)))
            )
        }
        return mapped
    }

    private fun bindEmptyTodoHint(message: String = "今日暂无待办 · 状态不错") {
        val density = resources.displayMetrics.density
        val hint = TextView(requireContext()).apply {
            text = message
            setTextColor(resources.getColor(R.color.text_secondary, null))
            textSize = 13f
            setBackgroundResource(R.drawable.bg_empty_panel)
            setPadding((14 * density).toInt(), (10 * density).toInt(), (14 * density).toInt(), (10 * density).toInt())
        }
        todoRow.addView(hint)
    }

    /**
     * Builds the single chip for a day other than today. With unmarked 3 it reads 待点名 3 in warning
     * style and scrolls on tap; with 0 it is a plain, non-clickable done label.
     */
    private fun bindDayOnlyTodo(unmarked: Int) {
        val density = resources.displayMetrics.density
        val label = if (unmarked > 0) "待点名 $unmarked" else "课次已点完"
        val chip = TextView(requireContext()).apply {
            text = label
            setTextColor(resources.getColor(if (unmarked > 0) R.color.warning else R.color.text_secondary, null))
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(if (unmarked > 0) R.drawable.bg_status_warning else R.drawable.bg_empty_panel)
            setPadding((14 * density).toInt(), (10 * density).toInt(), (14 * density).toInt(), (10 * density).toInt())
            if (unmarked > 0) setOnClickListener { scrollSessions() }
        }
        todoRow.addView(chip)
    }

    /**
     * Builds chips in a fixed order of rollcall, leave approvals, booking confirmations and
     * homework grading, skipping any with a zero count. If all counts are zero, the row shows the
     * default empty hint instead. Only the rollcall chip is styled as urgent, and it scrolls
     * within this screen, while the others open their own activities.
     */
    private fun bindTodos(unmarked: Int, leave: Int, book: Int, homework: Int) {
        data class TodoChip(
            val label: String,
            val count: Int,
            val urgent: Boolean,
            val action: () -> Unit,
        )

        todoRow.removeAllViews()
        val chips = mutableListOf<TodoChip>()
        if (unmarked > 0) chips.add(TodoChip("待点名", unmarked, true) { scrollSessions() })
        if (leave > 0) chips.add(TodoChip("请假审批", leave, false) {
            startActivity(Intent(requireContext(), CoachLeavesActivity::class.java))
        })
        if (book > 0) chips.add(TodoChip("约课确认", book, false) {
            startActivity(Intent(requireContext(), CoachBookingsActivity::class.java))
        })
        if (homework > 0) chips.add(TodoChip("作业待批", homework, false) {
            startActivity(Intent(requireContext(), CoachHomeworkGradeActivity::class.java))
        })
        if (chips.isEmpty()) {
            bindEmptyTodoHint()
            return
        }
        val density = resources.displayMetrics.density
        for (chip in chips) {
            val label = "${chip.label} ${chip.count}"
            val tv = TextView(requireContext()).apply {
                text = label
                setTextColor(resources.getColor(if (chip.urgent) R.color.warning else R.color.primary, null))
                textSize = 13f
                setTypeface(typeface, Typeface.BOLD)
                setBackgroundResource(if (chip.urgent) R.drawable.bg_status_warning else R.drawable.bg_shortcut_soft)
                setPadding((14 * density).toInt(), (10 * density).toInt(), (14 * density).toInt(), (10 * density).toInt())
                setOnClickListener { chip.action() }
            }
            // Each chip wraps its text and gets an 8 dp end margin, spacing it from the next chip.
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = (8 * density).toInt()
            todoRow.addView(tv, lp)
        }
    }

    private fun scrollSessions() {
        view?.findViewById<NestedScrollView>(R.id.todayScroll)?.smoothScrollTo(0, todoRow.bottom)
        sessionHint.text = "请在下方课次卡片点「去点名」"
    }

    /**
     * Shows sessions straight from a JSONArray. submit swaps the whole array and redraws every
     * row, with no diffing or stable ids.
     */
    private class SessionAdapter(
        private val onClick: (String) -> Unit,
    ) : RecyclerView.Adapter<SessionAdapter.Holder>() {

        private var items = JSONArray()
        /**
         * Formats start and end instants as 24-hour HH:mm in the device's default zone; all
         * holders share this one formatter.
         */
        private val fmt = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

        fun submit(data: JSONArray) {
            items = data
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_coach_session, parent, false)
            return Holder(v)
        }

        override fun getItemCount(): Int = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items.getJSONObject(position), fmt, onClick)
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val timeStart = itemView.findViewById<TextView>(R.id.sessionTimeStart)
            private val timeEnd = itemView.findViewById<TextView>(R.id.sessionTimeEnd)
            private val title = itemView.findViewById<TextView>(R.id.sessionTitle)
            private val meta = itemView.findViewById<TextView>(R.id.sessionMeta)
            private val status = itemView.findViewById<TextView>(R.id.sessionStatus)
            private val btn = itemView.findViewById<TextView>(R.id.btnRollcall)

            /**
             * Status precedence is cancelled over done, and done over pending. Each branch sets
             * text, colors, button label and alpha, so a recycled holder never keeps the previous
             * row's look.
             */
            fun bind(o: JSONObject, fmt: DateTimeFormatter, onClick: (String) -> Unit) {
                val clazz = o.optString("className")
                val course = o.optString("courseName")
                title.text = if (course.isNotBlank()) "$clazz · $course" else clazz
                val st = o.optString("startAt")
                val et = o.optString("endAt")
                // An unparseable or empty time shows --:-- for the start and nothing for the end.
                timeStart.text = try { fmt.format(Instant.parse(st)) } catch (_: Exception) { "--:--" }
                timeEnd.text = try { fmt.format(Instant.parse(et)) } catch (_: Exception) { "" }
                val room = o.optString("classroom").ifBlank { "教室待定" }
                val roster = o.optInt("rosterCount", 0)
                val marked = o.optInt("attendanceCount", 0)
                val sessionStatus = o.optString("status")
                // Shows marked over roster, for example 10/12.
                meta.text = "$room · 花名册 $marked/$roster"

                val cancelled = sessionStatus == "CANCELLED"
                val done = CoachUtil.doneRollcall(roster, marked)
                when {
                    cancelled -> {
                        status.text = "已取消"
                        status.setTextColor(itemView.context.getColor(R.color.danger))
                        status.setBackgroundResource(R.drawable.bg_status_danger)
                        // Cancelled sessions stay clickable; only the button is dimmed and
                        // relabelled.
                        btn.text = "查看"
                        btn.alpha = 0.6f
                    }
                    done -> {
                        status.text = "已点名"
                        status.setTextColor(itemView.context.getColor(R.color.success))
                        status.setBackgroundResource(R.drawable.bg_status_success)
                        btn.text = "补点评"
                        btn.alpha = 1f
                    }
                    else -> {
                        status.text = "待点名"
                        status.setTextColor(itemView.context.getColor(R.color.warning))
                        status.setBackgroundResource(R.drawable.bg_status_warning)
                        btn.text = "去点名"
                        btn.alpha = 1f
                    }
                }
                // The card and the button share one listener that passes the session id, which is
                // an empty string when the item has no id.
                val click = View.OnClickListener { onClick(o.optString("id")) }
                itemView.setOnClickListener(click)
                btn.setOnClickListener(click)
            }
        }
    }
}
