/*
 * Shows one student's details to a coach. It reads the student id from the launching intent and
 * fetches a JSON detail object through CoachApi on a background thread. It then draws that object
 * into the header, lesson balance, attendance, course-card, class-chip and recent-activity
 * sections. The fetched object is kept in detail, and the four quick-action buttons read it, so
 * they do nothing until a fetch has succeeded. load runs from onCreate and again from onResume,
 * and every section is cleared before it is refilled, so each refetch replaces what is on screen
 * instead of adding to it.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONArray
import org.json.JSONObject
import kotlin.concurrent.thread

/** 学员详情（教练端）：考勤摘要、课时、课堂点评与成长记录。 */
class CoachStudentDetailActivity : AppCompatActivity() {
    /**
     * Set in onCreate before the id check, and onResume still checks isInitialized before using
     * it.
     */
    private lateinit var api: CoachApi
    private var studentId: String = ""
    /**
     * Holds the last detail fetched successfully. It is written on the worker thread in load and
     * read on the UI thread by the button handlers, and it stays null until the first fetch
     * completes.
     */
    private var detail: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, which the blank check below treats as a reason
        // to close the screen.
        studentId = intent.getStringExtra("studentId") ?: ""
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_student_detail)
        CoachPage.bindHeader(this, "学员详情")
        // The screen closes before any actions are bound or any data is loaded, and the blank-id
        // test in onResume then skips loading as well.
        if (studentId.isBlank()) {
            finish()
            return
        }
        bindActions()
        load()
    }

    override fun onResume() {
        super.onResume()
        if (::api.isInitialized && studentId.isNotBlank()) load()
    }

    private fun bindActions() {
        findViewById<MaterialButton>(R.id.btnQuickComment).setOnClickListener {
            // Taps made before the first fetch has finished are ignored.
            val d = detail ?: return@setOnClickListener
            CoachUi.openComment(this, studentId, d.optString("name"))
        }
        findViewById<MaterialButton>(R.id.btnQuickAssessment).setOnClickListener {
            val d = detail ?: return@setOnClickListener
            startActivity(
                Intent(this, CoachAssessmentFormActivity::class.java)
                    .putExtra("studentId", studentId)
                    .putExtra("studentName", d.optString("name")),
            )
        }
        findViewById<MaterialButton>(R.id.btnQuickGrowth).setOnClickListener {
            val d = detail ?: return@setOnClickListener
            startActivity(
                Intent(this, CoachGrowthActivity::class.java)
                    .putExtra("studentId", studentId)
                    .putExtra("studentName", d.optString("name")),
            )
        }
        findViewById<MaterialButton>(R.id.btnQuickCall).setOnClickListener {
            val d = detail ?: return@setOnClickListener
            // Uses the student's own phone, or falls back to the first parent's phone when that is
            // blank. If neither exists, an empty string is passed to dial.
            val phone = d.optString("phone").ifBlank {
                d.optJSONArray("parents")?.let { arr ->
                    if (arr.length() > 0) arr.getJSONObject(0).optString("phone") else ""
                } ?: ""
            }
            CoachUi.dial(this, phone)
        }
    }

    private fun load() {
        // The network call runs off the main thread, and both success and failure return to the UI
        // thread through runOnUiThread.
        thread {
            try {
                val d = api.studentDetail(studentId)
                detail = d
                runOnUiThread { bind(d) }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, UserFacingError.of(e, "加载失败"), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    private fun bind(d: JSONObject) {
        val name = d.optString("name")
        CoachUi.bindAvatar(findViewById<TextView>(R.id.studentAvatar), name)
        findViewById<TextView>(R.id.studentName).text = name
        findViewById<TextView>(R.id.studentMeta).text =
            "学号 ${d.optString("studentNo").ifBlank { "—" }} · ${if (d.optBoolean("wxBound")) "已绑微信" else "未绑微信"}"
        findViewById<TextView>(R.id.studentCampus).text =
            d.optString("campusName").ifBlank { "—" }
        // The balance may be fractional. For example, 12.0 is shown as "12" through optInt, and
        // 2.5 is shown as "2.5". A missing value shows as 0.
        val remain = d.optDouble("remainLessons", 0.0)
        findViewById<TextView>(R.id.studentRemain).text =
            if (remain % 1.0 == 0.0) "${d.optInt("remainLessons", 0)}" else "$remain"
        val renewal = findViewById<TextView>(R.id.renewalWarn)
        renewal.visibility = if (d.optBoolean("lowLessonsWarn")) View.VISIBLE else View.GONE

        // The same array feeds both the counters below and the attendance list further down.
        val recent = d.optJSONArray("recentAttendance") ?: JSONArray()
        var present = 0
        var leave = 0
        var absent = 0
        for (i in 0 until recent.length()) {
            // LATE counts as present, and any other or missing status is not counted, so the three
            // totals can add up to less than the array length. For example, PRESENT, LATE, LEAVE
            // and an unknown status give 2, 1 and 0.
            when (recent.getJSONObject(i).optString("status")) {
                "PRESENT", "LATE" -> present++
                "LEAVE" -> leave++
                "ABSENT" -> absent++
            }
        }
        findViewById<TextView>(R.id.attPresent).text = present.toString()
        findViewById<TextView>(R.id.attLeave).text = leave.toString()
        findViewById<TextView>(R.id.attAbsent).text = absent.toString()

        val assets = d.optJSONArray("assets") ?: JSONArray()
        val assetsBox = findViewById<LinearLayout>(R.id.assetsContainer)
        val assetsEmpty = findViewById<TextView>(R.id.assetsEmpty)
        // Cleared first so that a reload replaces the cards instead of appending to them.
        assetsBox.removeAllViews()
        if (assets.length() == 0) {
            assetsEmpty.visibility = View.VISIBLE
        } else {
            assetsEmpty.visibility = View.GONE
            for (i in 0 until assets.length()) {
                val a = assets.getJSONObject(i)
                // A blank expiry shows a dash instead of going through the date formatter.
                val valid = a.optString("validTo").let { if (it.isBlank()) "—" else CoachUtil.formatDateTime(it) }
                // The course-name fallback applies only when the key is absent, so an empty name
                // is shown as it is.
                CoachUi.addSectionCard(
                    assetsBox,
                    a.optString("courseName", "课时卡"),
                    "剩余 ${a.optInt("remainLessons", 0)} 课时 · 有效期至 $valid",
                )
            }
        }

        val attView = findViewById<RecyclerView>(R.id.attendanceList)
        val attEmpty = findViewById<TextView>(R.id.attendanceEmpty)
        if (recent.length() == 0) {
            attView.visibility = View.GONE
            attEmpty.visibility = View.VISIBLE
        } else {
            attEmpty.visibility = View.GONE
            attView.visibility = View.VISIBLE
            // A new layout manager and adapter are attached on every bind, so the list always
            // reflects the latest fetch.
            attView.layoutManager = LinearLayoutManager(this)
            attView.adapter = AttendanceAdapter(recent)
        }

        val chips = findViewById<ChipGroup>(R.id.classChips)
        // Cleared on every bind, like the cards above.
        chips.removeAllViews()
        val classes = d.optJSONArray("classes") ?: JSONArray()
        if (classes.length() == 0) {
            // When the student is in no class, a single chip that cannot be clicked acts as the
            // empty state.
            val chip = Chip(this).apply { text = "暂无班级"; isClickable = false }
            chips.addView(chip)
        } else {
            for (i in 0 until classes.length()) {
                val c = classes.getJSONObject(i)
                val chip = Chip(this).apply {
                    text = c.optString("name")
                    isClickable = true
                    // Each listener captures its own class object c, so every chip opens the class
                    // it names.
                    setOnClickListener {
                        startActivity(
                            Intent(this@CoachStudentDetailActivity, CoachClassDetailActivity::class.java)
                                .putExtra("classId", c.optString("id"))
                                .putExtra("className", c.optString("name")),
                        )
                    }
                }
                chips.addView(chip)
            }
        }
        bindRecentActivity(d)
    }

    /**
     * Builds one list of cards: comments come first, then growth records, each group in the order
     * the server sent it and with no sorting by time. Each card shows the formatted time on its
     * first line and the summary below it.
     */
    private fun bindRecentActivity(d: JSONObject) {
        val box = findViewById<LinearLayout>(R.id.recentActivityContainer)
        val empty = findViewById<TextView>(R.id.recentActivityEmpty)
        box.removeAllViews()
        val rows = ArrayList<Triple<String, String, String>>()
        val comments = d.optJSONArray("recentComments") ?: JSONArray()
        for (i in 0 until comments.length()) {
            val c = comments.getJSONObject(i)
            // The star count is capped at five. For example, a rating of 7 gives five stars, and a
            // missing rating gives none.
            val stars = "★".repeat(c.optInt("rating", 0).coerceAtMost(5))
            // The image note is added only when a media URL is present.
            val media = if (c.optString("mediaUrl").isBlank()) "" else " · 含配图"
            // Comment text is cut to its first 60 characters so that the cards stay short.
            rows.add(
                Triple(
                    "课堂点评",
                    "$stars${c.optString("content").take(60)}$media",
                    c.optString("createdAt"),
                ),
            )
        }
        val growth = d.optJSONArray("recentGrowth") ?: JSONArray()
        for (i in 0 until growth.length()) {
            val g = growth.getJSONObject(i)
            // Growth records get the same image note and 60-character cut, and they use their
            // title, or a default title when it is blank.
            val media = if (g.optString("mediaUrl").isBlank()) "" else " · 含配图"
            rows.add(
                Triple(
                    g.optString("title").ifBlank { "成长" },
                    "${g.optString("content").take(60)}$media",
                    g.optString("recordedAt"),
                ),
            )
        }
        // The container was already cleared above, so the empty state never shows alongside old
        // cards.
        if (rows.isEmpty()) {
            empty.visibility = View.VISIBLE
            return
        }
        empty.visibility = View.GONE
        for ((title, summary, at) in rows) {
            CoachUi.addSectionCard(
                box,
                title,
                "${CoachUtil.formatDateTime(at)}\n$summary",
            )
        }
    }

    /**
     * Reads rows from the JSONArray by position and keeps no separate list.
     */
    private class AttendanceAdapter(private val items: JSONArray) :
        RecyclerView.Adapter<AttendanceAdapter.Holder>() {
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.itemTitle)
            val meta: TextView = view.findViewById(R.id.itemMeta)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_coach_simple_row, parent, false)
            return Holder(v)
        }

        override fun getItemCount() = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val a = items.getJSONObject(position)
            holder.title.text = a.optString("className", "课次")
            // A server-supplied statusLabel is used when present. Otherwise the label is built
            // locally from the status code, and that local label is computed on every bind either
            // way.
            val status = a.optString(
                "statusLabel",
                CoachUtil.attendanceStatusLabel(a.optString("status")),
            )
            // Each row shows the status followed by the formatted start time of the session.
            holder.meta.text = "$status · ${CoachUtil.formatDateTime(a.optString("startAt"))}"
        }
    }
}
