/*
 * Shows one of several coach data lists, or a monthly dashboard, on a single screen chosen by the
 * "feature" intent extra. onCreate resolves the feature, wires up the list, swipe refresh and
 * search bar, then calls load. load fetches through CoachApi on a background thread and posts the
 * result back with runOnUiThread. fetchItems picks the API call for each feature and pulls out its
 * JSON array, which SimpleAdapter renders with row text specific to that feature. Row taps go
 * through onItemClick to another activity or a dialog, and dialogs that change data call load
 * again after the server call succeeds.
 */
package com.ixtenor.parent

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import org.json.JSONArray
import org.json.JSONObject

/** 通用数据列表页（学员/班级/排课/作业/续费/试听/比赛/上课记录/经营看板） */
class CoachDataListActivity : AppCompatActivity() {

    private lateinit var api: CoachApi
    /**
     * Fixed once in onCreate; every branch in loading, rendering, hints and click handling
     * switches on this value.
     */
    private lateinit var feature: CoachFeature
    private lateinit var listView: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var adapter: SimpleAdapter
    /**
     * Search text set only by the search button or the IME search action. fetchItems reads it on
     * the next load, and only the STUDENTS, CLASSES and ATTENDANCE calls pass it on.
     */
    private var keyword: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // valueOf throws on a name that matches no constant, so a bad extra also lands on
        // STUDENTS, the same as a missing one.
        feature = try {
            CoachFeature.valueOf(intent.getStringExtra("feature") ?: "STUDENTS")
        } catch (_: Exception) {
            CoachFeature.STUDENTS
        }
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_list_with_search)
        CoachPage.bindHeader(this, feature.title)

        listView = findViewById(R.id.listView)
        emptyView = findViewById(R.id.emptyList)
        swipe = findViewById(R.id.listSwipe)
        // The adapter gets the feature so each row can format its secondary text. Taps are routed
        // back here so navigation stays in the activity.
        adapter = SimpleAdapter(feature) { onItemClick(it) }
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter
        swipe.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        // A swipe passes fromSwipe so load keeps the current list on screen while the refresh
        // spinner shows, instead of swapping in the loading placeholder.
        swipe.setOnRefreshListener { load(fromSwipe = true) }

        findViewById<TextView>(R.id.listHint)?.apply {
            text = listHintText()
            // Features with no hint text hide the hint view so it takes no space.
            visibility = if (listHintText().isBlank()) View.GONE else View.VISIBLE
        }

        val input = findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.inputSearch)
        val searchBar = findViewById<View>(R.id.searchBar)
        // Only these four features show the search bar. For any other feature, keyword stays empty
        // because neither search trigger is reachable.
        val searchable = feature in listOf(
            CoachFeature.STUDENTS, CoachFeature.CLASSES, CoachFeature.ATTENDANCE, CoachFeature.RENEWAL
        )
        searchBar.visibility = if (searchable) View.VISIBLE else View.GONE
        input.hint = when (feature) {
            CoachFeature.STUDENTS, CoachFeature.RENEWAL -> "搜索学员姓名/手机号"
            CoachFeature.CLASSES -> "搜索班级名称"
            else -> "搜索"
        }
        findViewById<View>(R.id.btnSearch).setOnClickListener {
            keyword = input.text?.toString()?.trim().orEmpty()
            load()
        }
        // Returning true consumes the IME search action; other actions return false so the default
        // editor handling still runs.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                keyword = input.text?.toString()?.trim().orEmpty()
                load()
                true
            } else {
                false
            }
        }

        // The dashboard shows a text panel instead of a list, so the list, search and swipe are
        // turned off. Its data is then loaded only by the load call at the end of onCreate.
        if (feature == CoachFeature.DASHBOARD) {
            listView.visibility = View.GONE
            searchBar.visibility = View.GONE
            swipe.isEnabled = false
        }

        // 作业：简易发布入口
        if (feature == CoachFeature.HOMEWORK) {
            findViewById<MaterialButton>(R.id.btnExtra).apply {
                visibility = View.VISIBLE
                text = "＋ 布置作业"
                setOnClickListener { showCreateHomework() }
            }
        }

        // This first load runs without fromSwipe, so the loading placeholder shows until the
        // result arrives.
        load()
    }

    private fun listHintText(): String = when (feature) {
        CoachFeature.STUDENTS -> "点进学员可查看档案与联系方式"
        CoachFeature.RENEWAL -> "优先联系剩余课时较少的学员"
        CoachFeature.CLASSES -> "点进班级查看成员"
        CoachFeature.SCHEDULE -> "点进课次进入点名"
        CoachFeature.HOMEWORK -> "点进作业批改提交"
        else -> ""
    }

    /**
     * Fetches the coach's classes off the main thread before building the form, because the class
     * picker needs their names and ids. With no classes it shows a toast and opens no dialog.
     */
    private fun showCreateHomework() {
        Thread {
            try {
                val classes = api.classes().optJSONArray("items") ?: JSONArray()
                runOnUiThread {
                    if (classes.length() == 0) {
                        Toast.makeText(this, "暂无带班班级，无法布置作业", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    // names and ids are built by index from the same array, so position i in the
                    // picker maps to ids[i].
                    val names = Array(classes.length()) { classes.getJSONObject(it).optString("name") }
                    val ids = List(classes.length()) { classes.getJSONObject(it).optString("id") }
                    // Starts at 0, so the first class is preselected and the label shows it before
                    // the user picks anything.
                    var selected = 0
                    val titleIn = android.widget.EditText(this).apply { hint = "作业标题" }
                    val contentIn = android.widget.EditText(this).apply { hint = "作业内容"; minLines = 3 }
                    val classLabel = TextView(this).apply {
                        text = "班级：${names[0]}"
                        setTextColor(getColor(R.color.text_secondary))
                        textSize = 13f
                    }
                    val pickBtn = android.widget.Button(this).apply {
                        text = "选择班级"
                        setOnClickListener {
                            AlertDialog.Builder(this@CoachDataListActivity)
                                .setTitle("选择班级")
                                .setItems(names) { _, i ->
                                    selected = i
                                    classLabel.text = "班级：${names[i]}"
                                }
                                .show()
                        }
                    }
                    val form = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(48, 24, 48, 0)
                        addView(classLabel)
                        addView(pickBtn)
                        addView(titleIn)
                        addView(contentIn)
                    }
                    AlertDialog.Builder(this)
                        .setTitle("布置作业")
                        .setView(form)
                        .setPositiveButton("发布") { _, _ ->
                            val title = titleIn.text?.toString()?.trim().orEmpty()
                            val content = contentIn.text?.toString()?.trim().orEmpty()
                            // getOrNull plus orEmpty turns a missing index or a class without an
                            // "id" into a blank string, which the next check rejects.
                            val classId = ids.getOrNull(selected).orEmpty()
                            if (classId.isBlank()) {
                                Toast.makeText(this, "请选择班级", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            if (title.isBlank() || content.isBlank()) {
                                Toast.makeText(this, "请填写标题和内容", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            Thread {
                                try {
                                    // The network call runs on its own thread because this click
                                    // handler runs on the main thread. On success the list reloads
                                    // so the new homework appears.
                                    api.createHomework(title, content, classId, null)
                                    runOnUiThread {
                                        Toast.makeText(this, "作业已发布", Toast.LENGTH_SHORT).show()
                                        load()
                                    }
                                } catch (e: Exception) {
                                    runOnUiThread {
                                        // UserFacingError.of gets the exception and a fallback
                                        // text, and its result is shown as the toast message.
                                        Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }.start()
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, UserFacingError.of(e, "加载班级失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Dispatches a tap according to the current feature: STUDENTS, RENEWAL, TRIALS and ATTENDANCE
     * open dialogs or a detail screen, while the others start a separate activity. Any other
     * feature, such as DASHBOARD, does nothing.
     */
    private fun onItemClick(item: JSONObject) {
        when (feature) {
            CoachFeature.STUDENTS -> showStudentSheet(item)
            CoachFeature.RENEWAL -> showRenewalSheet(item)
            CoachFeature.CLASSES -> openClassDetail(item)
            CoachFeature.SCHEDULE -> {
                // Uses "id" when present and falls back to "sessionId" only when "id" is absent. A
                // blank result skips navigation.
                val sid = item.optString("id", item.optString("sessionId"))
                if (sid.isNotBlank()) {
                    startActivity(
                        Intent(this, CoachRollcallActivity::class.java)
                            .putExtra("sessionId", sid)
                    )
                }
            }
            CoachFeature.HOMEWORK -> {
                startActivity(
                    Intent(this, CoachHomeworkSubmissionsActivity::class.java)
                        .putExtra("homeworkId", item.optString("id"))
                        .putExtra("homeworkTitle", item.optString("title"))
                )
            }
            CoachFeature.TRIALS -> showTrialUpdate(item)
            CoachFeature.COMPETITIONS -> {
                startActivity(
                    Intent(this, CoachCompetitionRosterActivity::class.java)
                        .putExtra("eventId", item.optString("id"))
                        .putExtra("eventName", item.optString("name", item.optString("title")))
                )
            }
            CoachFeature.ATTENDANCE -> showAttendanceSheet(item)
            else -> Unit
        }
    }

    /**
     * A student with an id opens the full detail screen and returns early. Only rows without an id
     * get this inline dialog built from the row fields.
     */
    private fun showStudentSheet(item: JSONObject) {
        val id = item.optString("id")
        if (id.isNotBlank()) {
            startActivity(
                Intent(this, CoachStudentDetailActivity::class.java)
                    .putExtra("studentId", id)
            )
            return
        }
        val name = item.optString("name")
        val phone = item.optString("phone")
        val no = item.optString("studentNo")
        AlertDialog.Builder(this)
            .setTitle(name.ifBlank { "学员" })
            .setMessage(
                "学号：${no.ifBlank { "—" }}\n手机：${phone.ifBlank { "—" }}\n剩余课时：${item.optInt("remainingLessons", 0)}"
            )
            .setPositiveButton("拨打电话") { _, _ ->
                if (phone.isNotBlank()) {
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                } else {
                    Toast.makeText(this, "无手机号", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    private fun openClassDetail(item: JSONObject) {
        val id = item.optString("id")
        if (id.isBlank()) return
        startActivity(
            Intent(this, CoachClassDetailActivity::class.java)
                .putExtra("classId", id)
                .putExtra("className", item.optString("name"))
        )
    }

    /**
     * The title prefers "name" and falls back to "studentName" when that key is absent. With a
     * blank phone the dial button just closes the dialog.
     */
    private fun showRenewalSheet(item: JSONObject) {
        val phone = item.optString("phone")
        AlertDialog.Builder(this)
            .setTitle(item.optString("name", item.optString("studentName")))
            .setMessage("剩余 ${item.optInt("remainingLessons", 0)} 课时，建议联系家长续费")
            .setPositiveButton("拨打电话") { _, _ ->
                if (phone.isNotBlank()) {
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                }
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    private fun showAttendanceSheet(item: JSONObject) {
        // The name falls back from "className" to "name". If both are blank, the generic title
        // below is used.
        val className = item.optString("className", item.optString("name"))
        AlertDialog.Builder(this)
            .setTitle(className.ifBlank { "上课记录" })
            .setMessage(
                "${CoachUtil.formatTimeRange(item.optString("startAt"), item.optString("endAt"))}\n状态：${
                CoachUtil.attendanceStatusLabel(item.optString("status"))
            }"
            )
            .setPositiveButton("关闭", null)
            .show()
    }

    /**
     * Offers two choices, and the chosen index is turned into a boolean. Index 0, the first
     * option, sends true and index 1 sends false. The list reloads after the update.
     */
    private fun showTrialUpdate(item: JSONObject) {
        AlertDialog.Builder(this)
            .setTitle("试听 · ${item.optString("studentName", item.optString("name"))}")
            .setItems(arrayOf("标记已到", "标记未到")) { _, which ->
                Thread {
                    try {
                        api.updateTrial(item.optString("id"), which == 0, null, null)
                        runOnUiThread {
                            Toast.makeText(this, "已更新", Toast.LENGTH_SHORT).show()
                            load()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Runs all network work on a new thread and touches views only inside runOnUiThread. The
     * refresh spinner is cleared on every path, including errors, so a swipe never leaves it
     * spinning.
     */
    private fun load(fromSwipe: Boolean = false) {
        if (!fromSwipe) {
            // Shows the placeholder and hides the list until the fetch returns. A swipe skips this
            // so the old rows stay visible.
            emptyView.visibility = View.VISIBLE
            emptyView.text = "正在加载…"
            listView.visibility = View.GONE
        }
        Thread {
            try {
                when (feature) {
                    CoachFeature.DASHBOARD -> {
                        // The dashboard always asks for the "month" period, matching the monthly
                        // heading that renderDashboard writes.
                        val data = api.dashboard("month")
                        runOnUiThread {
                            swipe.isRefreshing = false
                            renderDashboard(data)
                        }
                    }
                    else -> {
                        val items = fetchItems()
                        runOnUiThread {
                            swipe.isRefreshing = false
                            adapter.submit(items)
                            // The empty view shows either the hint for this feature or nothing.
                            // Its text is set even when hidden, so it is ready the next time the
                            // list is empty.
                            val empty = items.length() == 0
                            listView.visibility = if (empty) View.GONE else View.VISIBLE
                            emptyView.visibility = if (empty) View.VISIBLE else View.GONE
                            emptyView.text = emptyHint()
                        }
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    swipe.isRefreshing = false
                    emptyView.visibility = View.VISIBLE
                    // On failure the list is hidden and the error text takes the empty view's
                    // place, pointing the user to pull down to retry.
                    emptyView.text = UserFacingError.of(e, "加载失败，下拉可重试")
                    listView.visibility = View.GONE
                }
            }
        }.start()
    }

    private fun emptyHint(): String = when (feature) {
        CoachFeature.STUDENTS -> "暂无学员\n可稍后下拉刷新"
        CoachFeature.RENEWAL -> "暂无续费预警\n保持关注课时不足学员"
        CoachFeature.CLASSES -> "暂无带班班级"
        CoachFeature.SCHEDULE -> "近期暂无课次"
        CoachFeature.HOMEWORK -> "暂无作业\n可点击上方布置"
        CoachFeature.TRIALS -> "暂无试听记录"
        CoachFeature.COMPETITIONS -> "暂无带队赛事"
        CoachFeature.ATTENDANCE -> "暂无上课记录"
        else -> "暂无数据"
    }

    /**
     * Runs on the background thread inside load. Each branch reads the response's "items" array
     * and falls back to an empty array when the key is absent, so callers never see null.
     */
    private fun fetchItems(): JSONArray = when (feature) {
        CoachFeature.STUDENTS -> api.students(keyword).optJSONArray("items") ?: JSONArray()
        CoachFeature.RENEWAL -> api.renewal().optJSONArray("items") ?: JSONArray()
        CoachFeature.CLASSES -> api.classes(keyword).optJSONArray("items") ?: JSONArray()
        CoachFeature.SCHEDULE -> api.sessions().optJSONArray("items") ?: JSONArray()
        CoachFeature.HOMEWORK -> api.homeworks().optJSONArray("items") ?: JSONArray()
        CoachFeature.TRIALS -> api.trials().optJSONArray("items") ?: JSONArray()
        CoachFeature.COMPETITIONS -> {
            val data = api.competitionEvents()
            // Competition events are read from "events" first, then from "items", then an empty
            // array.
            data.optJSONArray("events") ?: data.optJSONArray("items") ?: JSONArray()
        }
        CoachFeature.ATTENDANCE -> api.attendance(null, keyword).optJSONArray("items") ?: JSONArray()
        else -> JSONArray()
    }

    /**
     * Both sections are optional. If "stats" or "overview" is missing, the null-safe calls fall
     * back to 0 for every figure in that section.
     */
    private fun renderDashboard(data: JSONObject) {
        val s = data.optJSONObject("stats")
        val o = data.optJSONObject("overview")
        val text = buildString {
            append("【本月经营】\n")
            append("课次 ${s?.optInt("sessionCount", 0) ?: 0} · 到课 ${s?.optInt("present", 0) ?: 0}\n")
            append("课时 ${fmtNum(s?.optDouble("hours", 0.0))} · 课消金额 ¥${fmtNum(s?.optDouble("amount", 0.0))}\n")
            append("学员 ${o?.optInt("studentCount", 0) ?: 0} · 班级 ${o?.optInt("classCount", 0) ?: 0}\n")
            append("意向 ${o?.optInt("leadCount", 0) ?: 0} · 续费预警 ${o?.optInt("renewalCount", 0) ?: 0}")
        }
        // The panel is found by id only here, so it is shown only for the dashboard feature.
        findViewById<TextView>(R.id.dashboardPanel).apply {
            visibility = View.VISIBLE
            this.text = text
        }
        emptyView.visibility = View.GONE
    }

    /**
     * Whole numbers print without decimals and other values are rounded to one decimal. For
     * example, 3.0 gives "3", 2.75 gives "2.8", and null gives "0".
     */
    private fun fmtNum(v: Double?): String {
        val x = v ?: 0.0
        return if (x % 1.0 == 0.0) x.toInt().toString() else String.format("%.1f", x)
    }

    /**
     * Holds the whole JSON array and binds rows straight from it, with no per-item model or
     * diffing.
     */
    private class SimpleAdapter(
        private val feature: CoachFeature,
        private val onClick: (JSONObject) -> Unit
    ) : RecyclerView.Adapter<SimpleAdapter.Holder>() {

        private var items = JSONArray()

        /**
         * Replaces the array outright and redraws every row.
         */
        fun submit(data: JSONArray) {
            items = data
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_coach_simple_row, parent, false)
            return Holder(v)
        }

        override fun getItemCount(): Int = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items.getJSONObject(position), feature, onClick)
        }

        /**
         * Both text views are looked up once per holder and reused when the holder is recycled.
         */
        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(R.id.itemTitle)
            private val meta: TextView = itemView.findViewById(R.id.itemMeta)

            fun bind(o: JSONObject, feature: CoachFeature, onClick: (JSONObject) -> Unit) {
                // The title falls back through "name", "studentName", "className" and "title" in
                // that order, moving on only when a key is absent, and ends at a dash. This lets
                // one row layout serve every feature.
                title.text = o.optString("name", o.optString("studentName", o.optString("className", o.optString("title", "—"))))
                meta.text = when (feature) {
                    CoachFeature.STUDENTS -> {
                        val no = o.optString("studentNo").ifBlank { "无学号" }
                        val ph = o.optString("phone").ifBlank { "无手机" }
                        "$no · $ph · 余${o.optInt("remainingLessons", 0)}课时"
                    }
                    CoachFeature.CLASSES -> {
                        val course = o.optString("courseName").ifBlank { "课程" }
                        val members = o.optInt("memberCount", 0)
                        "$course · 学员$members · 点进查看"
                    }
                    CoachFeature.SCHEDULE -> {
                        val t = CoachUtil.formatTimeRange(
                            o.optString("startAt"),
                            o.optString("endAt")
                        )
                        "$t · ${o.optString("classroom").ifBlank { "教室待定" }} · 点名"
                    }
                    CoachFeature.ATTENDANCE -> {
                        "${CoachUtil.formatTimeRange(o.optString("startAt"), o.optString("endAt"))} · " +
                            CoachUtil.attendanceStatusLabel(o.optString("status"))
                    }
                    CoachFeature.RENEWAL -> "剩余${o.optInt("remainingLessons", 0)}课时 · ${o.optString("phone")} · 点此联系"
                    CoachFeature.TRIALS -> CoachUtil.formatDateTime(o.optString("scheduledAt")) + " · " + o.optString("leadName", o.optString("name"))
                    CoachFeature.HOMEWORK -> {
                        val cls = o.optString("className").ifBlank { "全班" }
                        val pending = o.optInt("pendingCount", 0)
                        "$cls · 待批$pending · 截止${CoachUtil.formatDateTime(o.optString("dueAt"))}"
                    }
                    // The member count prefers "teamCount", then "rosterCount", then 0.
                    CoachFeature.COMPETITIONS -> CoachUtil.formatDateTime(o.optString("startAt")) + " · 队员" + o.optInt("teamCount", o.optInt("rosterCount", 0))
                    else -> "查看详情"
                }
                // The listener is reset on every bind so a recycled holder reports the object it
                // now shows rather than an earlier one.
                itemView.setOnClickListener { onClick(o) }
            }
        }
    }
}
