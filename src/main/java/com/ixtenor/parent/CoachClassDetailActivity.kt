/*
 * Shows one class's details and its members for a coach, using the class id and name passed in the
 * intent. After the layout and header are set, a blank id closes the screen. Otherwise the class
 * detail is fetched on a background thread. The title, summary lines, upcoming sessions and member
 * list are then filled in on the UI thread. Any failure shows a toast and closes the screen. Each
 * member row opens the student detail screen for that member.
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
import org.json.JSONArray
import org.json.JSONObject

class CoachClassDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val classId = intent.getStringExtra("classId") ?: ""
        setContentView(R.layout.activity_coach_class_detail)
        CoachPage.bindHeader(this, intent.getStringExtra("className") ?: "班级详情")
        // The layout and header are already set when a blank id closes the screen, and no request
        // is made in that case.
        if (classId.isBlank()) {
            finish()
            return
        }
        load(classId)
    }

    private fun load(classId: String) {
        // The request runs on a plain thread, and every view change is posted back through
        // runOnUiThread.
        Thread {
            try {
                val data = CoachApi(this).classDetail(classId)
                // Missing arrays become empty ones, so the length checks below see zero instead of
                // null.
                val members = data.optJSONArray("members") ?: JSONArray()
                val upcoming = data.optJSONArray("upcomingSessions") ?: JSONArray()
                runOnUiThread {
                    findViewById<TextView>(R.id.classTitle).text = data.optString("name", "班级")
                    val meta = StringBuilder()
                    meta.append("课程 ${data.optString("courseName").ifBlank { "—" }}")
                    meta.append("\n教室 ${data.optString("classroom").ifBlank { "待定" }}")
                    // The server's memberCount is preferred, and the size of the members array is
                    // the fallback; with no memberCount and 12 members, this shows 12.
                    meta.append(" · 学员 ${data.optInt("memberCount", members.length())} 人")
                    val lowLessonCount = data.optInt("lowLessonCount", 0)
                    // The low-lesson note appears only when the count is positive.
                    if (lowLessonCount > 0) meta.append(" · $lowLessonCount 人课时不足")
                    meta.append("\n教练 ${data.optString("coachNames").ifBlank { "—" }}")
                    meta.append("\n校区 ${data.optString("campusName").ifBlank { "—" }}")
                    findViewById<TextView>(R.id.classMeta).text = meta.toString()

                    // Shows at most the next three sessions; a session without a room falls back to the class room
                    val schedule = buildString {
                        if (upcoming.length() == 0) append("近期暂无排课")
                        else {
                            append("近期课次：\n")
                            // The loop is capped at three entries: 5 sessions show indexes 0 to 2,
                            // and 2 sessions show both.
                            for (i in 0 until upcoming.length().coerceAtMost(3)) {
                                val s = upcoming.getJSONObject(i)
                                append("· ").append(CoachUtil.formatDateTime(s.optString("startAt")))
                                val room = s.optString("classroom").ifBlank { data.optString("classroom") }
                                if (room.isNotBlank()) append(" · $room")
                                append("\n")
                            }
                        }
                    }.trim()
                    // Trimming the built string removes the newline left after the last session
                    // line.
                    findViewById<TextView>(R.id.classUpcoming).text = schedule

                    val list = findViewById<RecyclerView>(R.id.memberList)
                    val empty = findViewById<TextView>(R.id.memberEmpty)
                    // Exactly one of the list and the empty label is visible, based on the member
                    // count.
                    list.visibility = if (members.length() == 0) View.GONE else View.VISIBLE
                    empty.visibility = if (members.length() == 0) View.VISIBLE else View.GONE
                    list.layoutManager = LinearLayoutManager(this)
                    list.adapter = MemberAdapter(members)
                }
            } catch (e: Exception) {
                // Any exception, including a malformed session object, ends here. UserFacingError
                // picks the message, with the given text as fallback, and the screen is closed.
                runOnUiThread {
                    Toast.makeText(this, UserFacingError.of(e, "加载失败"), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }.start()
    }

    /**
     * The adapter is inner so row clicks can call the activity's startActivity. It keeps the raw
     * JSONArray and reads each object when the row is bound.
     */
    private inner class MemberAdapter(private val items: JSONArray) :
        RecyclerView.Adapter<MemberAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_coach_member_row, parent, false)
            return Holder(v)
        }

        override fun getItemCount() = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items.getJSONObject(position))
        }

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val avatar: TextView = itemView.findViewById(R.id.memberAvatar)
            private val name: TextView = itemView.findViewById(R.id.memberName)
            private val meta: TextView = itemView.findViewById(R.id.memberMeta)

            fun bind(o: JSONObject) {
                val studentName = o.optString("name")
                CoachUi.bindAvatar(avatar, studentName)
                name.text = studentName
                // The -1.0 default marks an absent value, which hides the lesson part. Values are
                // truncated, so 3.7 shows as 3.
                val lessons = o.optDouble("remainLessons", -1.0)
                val lessonText = if (lessons >= 0) {
                    val warn = o.optBoolean("lowLessonsWarn")
                    " · 剩 ${lessons.toInt()}" + if (warn) " 课时⚠" else " 课时"
                } else ""
                meta.text = "学号 ${o.optString("studentNo").ifBlank { "—" }} · ${o.optString("phone").ifBlank { "无手机" }}$lessonText"
                // The name turns to the danger colour whenever lowLessonsWarn is true, even when
                // remainLessons is absent.
                name.setTextColor(
                    if (o.optBoolean("lowLessonsWarn")) {
                        itemView.context.getColor(R.color.danger)
                    } else {
                        itemView.context.getColor(R.color.text_primary)
                    },
                )
                // The listener is reset on every bind, so a recycled row opens the student it
                // currently shows. The id is sent as the studentId extra.
                itemView.setOnClickListener {
                    startActivity(
                        Intent(this@CoachClassDetailActivity, CoachStudentDetailActivity::class.java)
                            .putExtra("studentId", o.optString("id")),
                    )
                }
            }
        }
    }
}
