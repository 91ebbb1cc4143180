/*
 * Builds a parent-facing growth page from one portal JSON object by turning its comments,
 * homeworks, assessments, growth and albums arrays into list sections, each with an empty-state
 * text and a tap handler that opens a detail screen. Row texts are built from each array up front,
 * and each tap handler reads the same array again by row index, so row order must match array
 * order. The homework section appears only when the cached "homework" feature is on, and it also
 * supplies a per-row action label. Launched screens get plain string, int and boolean extras.
 */
package com.ixtenor.parent

import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

class ParentGrowthFragment : ParentPageFragment() {
    override fun bindSections(portal: JSONObject) {
        val comments = portal.optJSONArray("comments")
        addSection("课堂点评", mapArray(comments) {
            // A rating of 0 or less shows no stars, 3 gives "★★★ ", and 7 is capped to five stars
            // plus a space.
            val rating = it.optInt("rating", 0)
            val stars = if (rating > 0) "★".repeat(rating.coerceAtMost(5)) + " " else ""
            // Only the row text is cut to 80 characters; the tap handler passes the full content.
            val body = it.optString("content").take(80)
            val title = stars + body.ifBlank { "点评" }
            // The meta line is the formatted creation time, with the picture note appended only
            // when mediaUrl is non-blank.
            val meta = ParentUtil.formatDateTime(it.optString("createdAt")) +
                if (it.optString("mediaUrl").isNotBlank()) " · 含配图" else ""
            Pair(title, meta)
        }, "暂无课堂点评") { index ->
            val item = comments?.optJSONObject(index) ?: return@addSection
            startActivity(Intent(requireContext(), ParentMediaDetailActivity::class.java)
                .putExtra("pageTitle", "课堂点评")
                .putExtra("content", item.optString("content"))
                .putExtra("rating", item.optInt("rating", 0))
                .putExtra("date", item.optString("createdAt"))
                .putExtra("mediaUrl", item.optString("mediaUrl")))
        }

        if (ParentPortalCache.featureOn("homework")) {
            val homeworks = portal.optJSONArray("homeworks")
            val list = ArrayList<Pair<String, String>>()
            if (homeworks != null) {
                for (i in 0 until homeworks.length()) {
                    // getJSONObject throws if an entry is not an object, while the tap handlers
                    // below use optJSONObject and just skip such entries.
                    val item = homeworks.getJSONObject(i)
                    val submissionStatus = ParentUtil.text(item, "submissionStatus")
                    val statusLabel = ParentUtil.homeworkStatusLabel(submissionStatus)
                    val grade = ParentUtil.homeworkGradeLabel(ParentUtil.text(item, "submissionGrade"))
                    val title = item.optString("title").ifBlank { "作业" }
                    val meta = buildString {
                        append("截止 ")
                        append(ParentUtil.formatDateTime(item.optString("dueAt")))
                        append(" · ")
                        append(statusLabel)
                        // The grade is shown only for GRADED items with a non-blank label, so a
                        // SUBMITTED item that carries a grade shows just its status.
                        if (submissionStatus == "GRADED" && grade.isNotBlank()) {
                            append(" · ")
                            append(grade)
                        }
                    }
                    list.add(Pair(title, meta))
                }
            }
            // The lambda before the tap handler gives each row's action label: the grade label (or
            // a fallback) for GRADED, fixed text for SUBMITTED, and a submit prompt for any other
            // status, including blank; a missing item yields null.
            addSection("课后作业", list, "暂无作业", { index ->
                val item = homeworks?.optJSONObject(index) ?: return@addSection null
                val submissionStatus = ParentUtil.text(item, "submissionStatus")
                when (submissionStatus) {
                    "GRADED" -> ParentUtil.homeworkGradeLabel(ParentUtil.text(item, "submissionGrade"))
                        .ifBlank { "已批改" }
                    "SUBMITTED" -> "已交"
                    else -> "去提交"
                }
            }) { index ->
                val item = homeworks?.optJSONObject(index) ?: return@addSection
                val submissionStatus = ParentUtil.text(item, "submissionStatus")
                // Submitted or graded homework opens the read-only detail view; every other status
                // opens the submission screen with the homework id and title.
                if (submissionStatus == "GRADED" || submissionStatus == "SUBMITTED") {
                    val detailTitle = item.optString("title").ifBlank {
                        if (submissionStatus == "GRADED") "作业批改" else "已交作业"
                    }
                    startActivity(Intent(requireContext(), ParentMediaDetailActivity::class.java)
                        .putExtra("pageTitle", detailTitle)
                        .putExtra("content",
                            ParentUtil.text(item, "submissionContent",
                                ParentUtil.text(item, "content")))
                        .putExtra("date", item.optString("submittedAt"))
                        .putExtra("mediaUrl", item.optString("submissionMediaUrl"))
                        .putExtra("gradeLabel",
                            if (submissionStatus == "GRADED")
                                ParentUtil.homeworkGradeLabel(
                                    ParentUtil.text(item, "submissionGrade"))
                            else "已提交，待批改")
                        .putExtra("gradeRemark",
                            ParentUtil.text(item, "submissionGradeRemark")))
                } else {
                    startActivity(Intent(requireContext(), ParentHomeworkActivity::class.java)
                        .putExtra("homeworkId", item.optString("id"))
                        .putExtra("homeworkTitle", item.optString("title")))
                }
            }
        }

        val assessments = portal.optJSONArray("assessments")
        addSection("测评考级", mapArray(assessments) {
            // The non-blank parts are joined with spaces, so "Piano", "" and "Level 3" give "Piano
            // Level 3"; if all three are blank, the default title is used.
            val title = listOf(it.optString("title"), it.optString("result"), it.optString("level"))
                .filter { item -> item.isNotBlank() }
                .joinToString(" ")
                .ifBlank { "测评" }
            Pair(title, ParentUtil.formatDateTime(it.optString("assessedAt")))
        }, "暂无测评") { index ->
            val item = portal.optJSONArray("assessments")?.optJSONObject(index) ?: return@addSection
            val title = listOf(item.optString("title"), item.optString("result"), item.optString("level"))
                .filter { it.isNotBlank() }.joinToString(" ").ifBlank { "测评" }
            startActivity(Intent(requireContext(), ParentMediaDetailActivity::class.java)
                .putExtra("pageTitle", title)
                .putExtra("content", ParentUtil.text(item, "comment").ifBlank { ParentUtil.text(item, "result") })
                .putExtra("date", item.optString("assessedAt"))
                .putExtra("enablePoster", true))
        }

        val growth = portal.optJSONArray("growth")
        addSection("成长记录", mapArray(growth) {
            var title = it.optString("title").ifBlank { "成长" }
            // The body is limited to 40 characters and appended with a separator only when it is
            // non-blank, so an empty record shows just its title.
            val body = it.optString("content").take(40)
            if (body.isNotBlank()) {
                title += " · $body"
            }
            val meta = ParentUtil.formatDateTime(it.optString("recordedAt")) +
                if (it.optString("mediaUrl").isNotBlank()) " · 含配图" else ""
            Pair(title, meta)
        }, "暂无成长记录") { index ->
            val item = growth?.optJSONObject(index) ?: return@addSection
            val growthTitle = item.optString("title")
            startActivity(Intent(requireContext(), ParentMediaDetailActivity::class.java)
                .putExtra("pageTitle", growthTitle.ifBlank { "成长记录" })
                .putExtra("content", item.optString("content"))
                .putExtra("date", item.optString("recordedAt"))
                .putExtra("mediaUrl", item.optString("mediaUrl"))
                .putExtra("enablePoster", true))
        }

        val albums = portal.optJSONArray("albums")
        addSection("相册", mapArray(albums) {
            Pair(it.optString("title").ifBlank { "相册" },
                (it.optJSONArray("photos")?.length() ?: 0).toString() + " 张")
        }, "暂无相册") { index ->
            val item = albums?.optJSONObject(index) ?: return@addSection
            // A missing photos array becomes an empty one, so photosJson is always serialized JSON
            // array text.
            val photos = item.optJSONArray("photos") ?: JSONArray()
            startActivity(Intent(requireContext(), ParentAlbumActivity::class.java)
                .putExtra("title", item.optString("title").ifBlank { "相册" })
                .putExtra("photosJson", photos.toString()))
        }
    }
}
