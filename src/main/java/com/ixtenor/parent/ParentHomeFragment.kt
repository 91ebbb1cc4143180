/*
 * Fills the parent home screen from the cached portal JSON. It shows a student header, a
 * lessons/points/unread tile row, arrears, class schedule and to-do cards, feature-gated
 * shortcuts, today's and tomorrow's sessions, and the latest messages. onCreateView looks up every
 * view once and wires the clicks that never change. onResume then calls render with
 * ParentPortalCache.portal, and render hands each section to a bind helper. Each helper empties
 * its container before adding rows, so calling render again does not duplicate rows. Opening a
 * message marks it read, then recounts the unread tile and rebuilds the message list from the same
 * cache.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class ParentHomeFragment : Fragment() {
    /**
     * Every view reference is nullable and is set in onCreateView; the ?. calls elsewhere simply
     * skip any view whose id lookup returned null.
     */
    private var studentAvatar: ImageView? = null
    private var studentAvatarFallback: TextView? = null
    private var studentName: TextView? = null
    private var studentMeta: TextView? = null
    private var kpiLessons: TextView? = null
    private var kpiLessonsLabel: TextView? = null
    private var kpiPoints: TextView? = null
    private var kpiMessages: TextView? = null
    private var kpiLessonsBox: View? = null
    private var kpiPointsBox: View? = null
    private var kpiMessagesBox: View? = null
    private var arrearsCard: View? = null
    private var arrearsTitle: TextView? = null
    private var arrearsHint: TextView? = null
    private var classScheduleCard: View? = null
    private var classScheduleList: LinearLayout? = null
    private var shortcutGrid: LinearLayout? = null
    private var todosCard: View? = null
    private var todosTitle: TextView? = null
    private var todosHint: TextView? = null
    private var todosCount: TextView? = null
    private var sessionList: LinearLayout? = null
    private var sessionEmpty: TextView? = null
    private var messageList: LinearLayout? = null
    private var messageEmpty: TextView? = null
    private var messageMore: TextView? = null
    private var homeEmpty: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_parent_home, container, false)
        studentAvatar = view.findViewById(R.id.studentAvatar)
        studentAvatarFallback = view.findViewById(R.id.studentAvatarFallback)
        studentName = view.findViewById(R.id.studentName)
        studentMeta = view.findViewById(R.id.studentMeta)
        kpiLessons = view.findViewById(R.id.kpiLessons)
        kpiLessonsLabel = view.findViewById(R.id.kpiLessonsLabel)
        kpiPoints = view.findViewById(R.id.kpiPoints)
        kpiMessages = view.findViewById(R.id.kpiMessages)
        kpiLessonsBox = view.findViewById(R.id.kpiLessonsBox)
        kpiPointsBox = view.findViewById(R.id.kpiPointsBox)
        kpiMessagesBox = view.findViewById(R.id.kpiMessagesBox)
        arrearsCard = view.findViewById(R.id.arrearsCard)
        arrearsTitle = view.findViewById(R.id.arrearsTitle)
        arrearsHint = view.findViewById(R.id.arrearsHint)
        classScheduleCard = view.findViewById(R.id.classScheduleCard)
        classScheduleList = view.findViewById(R.id.classScheduleList)
        todosCard = view.findViewById(R.id.todosCard)
        todosTitle = view.findViewById(R.id.todosTitle)
        todosHint = view.findViewById(R.id.todosHint)
        todosCount = view.findViewById(R.id.todosCount)
        shortcutGrid = view.findViewById(R.id.shortcutGrid)
        sessionList = view.findViewById(R.id.sessionList)
        sessionEmpty = view.findViewById(R.id.sessionEmpty)
        messageList = view.findViewById(R.id.messageList)
        messageEmpty = view.findViewById(R.id.messageEmpty)
        messageMore = view.findViewById(R.id.messageMore)
        homeEmpty = view.findViewById(R.id.homeEmpty)

        // These clicks are wired once because their targets never depend on data; the arrears and
        // to-do cards get their listeners in render, since they only show when the portal has
        // matching entries.
        kpiLessonsBox?.setOnClickListener { startActivity(Intent(requireContext(), ParentAssetsActivity::class.java)) }
        kpiPointsBox?.setOnClickListener { startActivity(Intent(requireContext(), ParentPointsActivity::class.java)) }
        kpiMessagesBox?.setOnClickListener { startActivity(Intent(requireContext(), ParentMessagesActivity::class.java)) }
        messageMore?.setOnClickListener { startActivity(Intent(requireContext(), ParentMessagesActivity::class.java)) }
        studentAvatar?.setOnClickListener { startActivity(Intent(requireContext(), StudentProfileActivity::class.java)) }
        studentAvatarFallback?.setOnClickListener { startActivity(Intent(requireContext(), StudentProfileActivity::class.java)) }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Re-rendering on every resume makes the screen reflect whatever ParentPortalCache.portal
        // holds now, including read state changed on other screens.
        render(ParentPortalCache.portal)
    }

    fun render(portal: JSONObject?) {
        // render is public, so it may run when the fragment is detached; returning early avoids
        // requireContext throwing later in this method.
        if (!isAdded) return
        // With no portal yet, the placeholder state clears both lists, hides the optional cards
        // and dashes out the tiles.
        if (portal == null) {
            studentName?.text = "加载中…"
            studentMeta?.text = "下拉可刷新数据"
            studentAvatarFallback?.text = "学"; studentAvatarFallback?.visibility = View.VISIBLE; studentAvatar?.setImageDrawable(null)
            kpiLessons?.text = "-"; kpiPoints?.text = "-"; kpiMessages?.text = "-"
            arrearsCard?.visibility = View.GONE; classScheduleCard?.visibility = View.GONE; todosCard?.visibility = View.GONE
            sessionList?.removeAllViews(); messageList?.removeAllViews()
            sessionEmpty?.visibility = View.VISIBLE; messageEmpty?.visibility = View.VISIBLE; homeEmpty?.visibility = View.GONE
            return
        }
        homeEmpty?.visibility = View.GONE
        val student = portal.optJSONObject("student")
        val name = ParentUtil.text(student, "name", "学员")
        studentName?.text = name
        val campus = ParentUtil.text(student, "campusName", "校区")
        val no = ParentUtil.text(student, "studentNo")
        // Example: campus "东区" and number "S01" give "东区 · S01"; a blank number leaves just the
        // campus.
        studentMeta?.text = if (no.isBlank()) campus else "$campus · $no"
        val avatarRaw = ParentUtil.text(student, "avatar").takeIf { it.isNotBlank() }
        // A blank avatar field becomes null before the URL is resolved, and gender defaults to
        // "MALE" when it is missing.
        val avatarUrl = ParentMedia.studentAvatarUrl(requireContext(), avatarRaw, ParentUtil.text(student, "gender", "MALE"))
        studentAvatar?.let { ParentMedia.bindCircularAvatar(it, studentAvatarFallback, avatarUrl, name) }

        // 班级课表卡片
        bindClassSchedule(portal)
        bindTodos(portal)

        // KPI: 剩余课时 + 有效期；不限时显示「不限」或截止日期
        val assets = portal.optJSONArray("assets")
        // This pass goes over all assets: it keeps the earliest validTo by string comparison and
        // adds up remainLessons from every asset that is not unlimited.
        var lessons = 0; var unlimited = false; var validTo = ""
        if (assets != null) for (i in 0 until assets.length()) {
            val a = assets.getJSONObject(i)
            val vt = ParentUtil.validToShort(ParentUtil.text(a, "validTo"))
            // The first non-blank date is always taken; later ones replace it only if they compare
            // smaller as strings.
            if (vt.isNotBlank() && (validTo.isBlank() || vt < validTo)) validTo = vt
            if (ParentUtil.isUnlimitedAsset(a)) unlimited = true
            else lessons += a.optInt("remainLessons", 0)
        }
        // The validity date replaces the count only when there is an unlimited asset and no
        // countable lessons. Example: one unlimited asset with a validTo shows that date at 16sp
        // under "有效期至"; with no date it shows "不限" at 22sp. Three countable lessons plus an
        // unlimited asset show "3".
        if (unlimited && lessons == 0) {
            kpiLessons?.text = if (validTo.isBlank()) "不限" else validTo
            kpiLessonsLabel?.text = if (validTo.isBlank()) "剩余课时" else "有效期至"
            kpiLessons?.textSize = if (validTo.isBlank()) 22f else 16f
        } else {
            kpiLessons?.text = lessons.toString()
            kpiLessonsLabel?.text = "剩余课时"
            kpiLessons?.textSize = 22f
        }
        val points = portal.optJSONObject("points")
        // A missing points object or balance shows 0.
        kpiPoints?.text = (points?.optInt("balance", 0) ?: 0).toString()
        // If the portal's student id is blank, the session's student id is used instead. The same
        // sid is passed to bindMessages, so the tile count and the per-row unread tags use one
        // key.
        val sid = ParentUtil.text(student, "id").ifBlank { SessionManager(requireContext()).studentId }
        kpiMessages?.text = MessageReadStore.unreadCount(requireContext(), sid, portal.optJSONArray("messages")).toString()

        val arrears = portal.optJSONObject("arrears")
        val remain = arrears?.optDouble("remainAmount", 0.0) ?: 0.0
        val arrearsCount = arrears?.optInt("count", 0) ?: 0
        // Both a positive count and a positive remaining amount are needed. The amount is
        // truncated, not rounded, so 199.9 shows as ¥199.
        if (arrearsCount > 0 && remain > 0) {
            arrearsCard?.visibility = View.VISIBLE
            arrearsTitle?.text = "待缴欠费 ¥${remain.toInt()}"
            arrearsHint?.text = "$arrearsCount 笔 · 点击去缴费 / 续费"
            arrearsCard?.setOnClickListener { startActivity(Intent(requireContext(), ParentPayActivity::class.java)) }
        } else arrearsCard?.visibility = View.GONE

        // Shortcuts are rebuilt on every render, so the visible set follows
        // ParentPortalCache.featureOn as it stands at that moment.
        bindShortcuts()
        bindSessions(portal)
        bindMessages(portal.optJSONArray("messages"), sid)
    }

    private fun bindShortcuts() {
        // action runs on tap; a null key marks an entry that no feature switch can hide.
        data class Shortcut(
            val label: String,
            val iconRes: Int,
            val key: String?,
            val action: () -> Unit,
        )

        val shortcutHost = shortcutGrid ?: return
        shortcutHost.removeAllViews()
        // "缴费" and "续费" share the "orders" key, so one switch shows or hides both, while "全部" is
        // always kept.
        val items = listOf(
            Shortcut("请假", R.drawable.ic_shortcut_leave, "leave") { startActivity(Intent(requireContext(), ParentLeaveActivity::class.java)) },
            Shortcut("约课", R.drawable.ic_shortcut_booking, "booking") { startActivity(Intent(requireContext(), ParentBookingActivity::class.java)) },
            Shortcut("缴费", R.drawable.ic_shortcut_pay, "orders") { startActivity(Intent(requireContext(), ParentPayActivity::class.java)) },
            Shortcut("续费", R.drawable.ic_shortcut_renew, "orders") { startActivity(Intent(requireContext(), ParentRenewActivity::class.java)) },
            Shortcut("赛事", R.drawable.ic_shortcut_competition, "competition") { startActivity(Intent(requireContext(), ParentCompetitionsActivity::class.java)) },
            Shortcut("活动", R.drawable.ic_shortcut_campaign, "campaign") { startActivity(Intent(requireContext(), ParentCampaignsActivity::class.java)) },
            Shortcut("消息", R.drawable.ic_shortcut_message, "messages") { startActivity(Intent(requireContext(), ParentMessagesActivity::class.java)) },
            Shortcut("全部", R.drawable.ic_shortcut_more, null) { (activity as? MainActivity)?.selectTab(R.id.nav_mine) },
        ).filter { it.key == null || ParentPortalCache.featureOn(it.key) }

        // A zero width with column weight 1f splits each row evenly across four cells; eight
        // visible shortcuts make two full rows.
        val columns = 4
        val gridLayout = GridLayout(requireContext()).apply {
            columnCount = columns
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val inflater = LayoutInflater.from(requireContext())
        val iconTint = ContextCompat.getColorStateList(requireContext(), R.color.icon_tint)
        // Each cell gets half the row gap above and below, so two adjacent rows end up one full
        // gap apart; a 16px dimension gives 8px on each side.
        val gap = resources.getDimensionPixelSize(R.dimen.shortcut_row_gap) / 2
        for (item in items) {
            val btn = inflater.inflate(R.layout.item_parent_shortcut, gridLayout, false)
            btn.findViewById<ImageView>(R.id.shortcutIcon).apply {
                setImageResource(item.iconRes)
                imageTintList = iconTint
            }
            btn.findViewById<TextView>(R.id.shortcutLabel).text = item.label
            btn.setOnClickListener { item.action() }
            btn.layoutParams = GridLayout.LayoutParams().apply {
                width = 0
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(0, gap, 0, gap)
            }
            gridLayout.addView(btn)
        }
        // The host was emptied above, so only this freshly built grid remains after each render.
        shortcutHost.addView(gridLayout)
    }

    private fun bindClassSchedule(portal: JSONObject) {
        // Rows are separated by dividers, added before every row except the first.
        val list = classScheduleList ?: return
        list.removeAllViews()
        val classes = portal.optJSONArray("classes")
        if (classes == null || classes.length() == 0) {
            classScheduleCard?.visibility = View.GONE
            return
        }
        classScheduleCard?.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(requireContext())
        for (i in 0 until classes.length()) {
            if (i > 0) list.addView(ParentUi.divider(requireContext()))
            val c = classes.getJSONObject(i)
            val row = inflater.inflate(R.layout.item_parent_row, list, false)
            val className = ParentUtil.text(c, "name", "班级")
            val course = ParentUtil.text(c, "courseName")
            row.findViewById<TextView>(R.id.rowTitle).text =
                if (course.isBlank()) className else "$className · $course"
            val sched = ParentUtil.text(c, "scheduleText")
            val room = ParentUtil.text(c, "classroom")
            // Coach names are joined with "、"; a missing or empty array yields an empty string,
            // which is then left out of the subtitle.
            val coaches = c.optJSONArray("coachNames")?.let { arr ->
                if (arr.length() == 0) "" else (0 until arr.length()).joinToString("、") { arr.optString(it) }
            } ?: ""
            // A missing schedule shows "上课时间待排"; blank room and coach parts are dropped. Example:
            // schedule "周六 9:00", no room, coaches "王、李" give "周六 9:00 · 王、李".
            val sub = buildList {
                if (sched.isNotBlank()) add(sched) else add("上课时间待排")
                if (room.isNotBlank()) add(room)
                if (coaches.isNotBlank()) add(coaches)
            }.joinToString(" · ")
            row.findViewById<TextView>(R.id.rowSub).text = sub
            row.findViewById<TextView>(R.id.rowTag).apply {
                text = "课表"
                visibility = View.VISIBLE
            }
            list.addView(row)
        }
    }

    /**
     * Only the number of to-dos is shown here; the list itself is opened on ParentTodosActivity.
     */
    private fun bindTodos(portal: JSONObject) {
        val card = todosCard ?: return
        val todos = portal.optJSONArray("todos")
        val count = todos?.length() ?: 0
        if (count <= 0) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        todosTitle?.text = "我的待操作"
        todosHint?.text = "有未闭环事项，点此查看并办理"
        todosCount?.apply {
            text = "${count}项"
            visibility = View.VISIBLE
        }
        card.setOnClickListener {
            startActivity(Intent(requireContext(), ParentTodosActivity::class.java))
        }
    }

    private fun bindSessions(portal: JSONObject) {
        val list = sessionList ?: return
        list.removeAllViews()

        // 优先 upcomingSessions，缺失时回退到 sessions
        val raw = portal.optJSONArray("upcomingSessions") ?: portal.optJSONArray("sessions")
        // today and the session dates both use the device's default zone, so "today" and
        // "tomorrow" follow local time.
        val today = LocalDate.now()
        val zone = ZoneId.systemDefault()
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")

        // 归一化：只保留今天和明天的课，算 dateLabel + timeText + className
        data class Row(val dateLabel: String, val timeText: String, val className: String, val classroom: String)
        val rows = ArrayList<Row>()
        if (raw != null) for (i in 0 until raw.length()) {
            val s = raw.getJSONObject(i)
            val instStr = s.optString("startAt")
            // startAt must be an ISO-8601 instant; a value that fails to parse becomes null,
            // matches neither day and is skipped.
            val date = try { Instant.parse(instStr).atZone(zone).toLocalDate() } catch (_: Exception) { null }
            if (date != today && date != today.plusDays(1)) continue
            val dateLabel = if (date == today) "今天" else "明天"
            val timeText = try { hhmm.format(Instant.parse(instStr).atZone(zone)) } catch (_: Exception) { instStr.takeLast(5) }
            // A blank className falls back to courseName, and the title can still end up blank if
            // both are missing.
            val cls = s.optString("className").ifBlank { s.optString("courseName") }
            val room = s.optString("classroom").ifBlank { "教室待定" }
            rows.add(Row(dateLabel, timeText, cls, room))
        }

        // The list was already cleared, so an empty result leaves only the empty-state text.
        if (rows.isEmpty()) {
            sessionEmpty?.visibility = View.VISIBLE
            return
        }
        sessionEmpty?.visibility = View.GONE
        val inflater = LayoutInflater.from(requireContext())
        // At most six rows are shown, in the order the array gives, with no sorting by time.
        for ((i, r) in rows.take(6).withIndex()) {
            if (i > 0) list.addView(ParentUi.divider(requireContext()))
            val row = inflater.inflate(R.layout.item_parent_row, list, false)
            row.findViewById<TextView>(R.id.rowTitle).text = r.className
            row.findViewById<TextView>(R.id.rowSub).text = "${r.dateLabel} ${r.timeText} · ${r.classroom}"
            row.findViewById<TextView>(R.id.rowTag).apply {
                text = r.dateLabel.take(2)  // "今天" / "明天"
                visibility = View.VISIBLE
            }
            list.addView(row)
        }
    }

    /**
     * Only the first five messages are listed, in array order; messageMore leads to the full list.
     */
    private fun bindMessages(messages: JSONArray?, studentId: String) {
        val list = messageList ?: return
        list.removeAllViews()
        if (messages == null || messages.length() == 0) {
            messageEmpty?.visibility = View.VISIBLE
            return
        }
        messageEmpty?.visibility = View.GONE
        val inflater = LayoutInflater.from(requireContext())
        val n = minOf(messages.length(), 5)
        for (i in 0 until n) {
            if (i > 0) list.addView(ParentUi.divider(requireContext()))
            val m = messages.getJSONObject(i)
            // The unread check uses the same student key as the tile count, so the tag and the
            // number agree.
            val unread = MessageReadStore.isUnread(requireContext(), studentId, m)
            val row = inflater.inflate(R.layout.item_parent_row, list, false)
            row.findViewById<TextView>(R.id.rowTitle).text = m.optString("title").ifBlank { "通知" }
            // The subtitle is the message content cut to its first 60 characters.
            row.findViewById<TextView>(R.id.rowSub).text = m.optString("content").take(60)
            row.findViewById<TextView>(R.id.rowTag).apply {
                if (unread) { text = "未读"; visibility = View.VISIBLE } else visibility = View.GONE
            }
            // Each row's listener captures its own message object and the key the list was built
            // with.
            row.setOnClickListener { showMessageDetail(m, studentId) }
            list.addView(row)
        }
    }

    /** [sid] is the key the list was bound with, the same one the KPI counts under. */
    private fun showMessageDetail(m: JSONObject, sid: String) {
        // Marking read comes first so that the recount and the rebuilt list, both read back from
        // the cache, already see this message as read and drop its tag.
        MessageReadStore.markReadThrough(requireContext(), sid, m)
        kpiMessages?.text = MessageReadStore.unreadCount(requireContext(), sid, ParentPortalCache.portal?.optJSONArray("messages")).toString()
        bindMessages(ParentPortalCache.portal?.optJSONArray("messages"), sid)
        val title = m.optString("title").ifBlank { "通知" }
        val body = buildString {
            append(m.optString("content").ifBlank { "暂无正文" })
            // createdAt is preferred over publishedAt. The time line is added only when formatting
            // gives something other than blank or "—".
            val created = m.optString("createdAt").ifBlank { m.optString("publishedAt") }
            val time = ParentUtil.formatDateTime(created)
            if (time.isNotBlank() && time != "—") append("\n\n时间：$time")
        }
        // "查看全部" opens the full message screen, and "关闭" only dismisses the dialog.
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton("查看全部") { _, _ -> startActivity(Intent(requireContext(), ParentMessagesActivity::class.java)) }
            .setNegativeButton("关闭", null)
            .show()
    }
}
