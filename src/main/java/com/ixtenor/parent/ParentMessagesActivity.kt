/*
 * Shows the parent's notifications and opens single messages in a dialog. setupForm hides the form
 * card, keeps the submit button as a refresh control and calls reload. reload fetches
 * notifications on a worker thread and rebuilds the cards on the UI thread; if the fetch throws,
 * the same area is filled from ParentPortalCache instead. An Intent carrying openTitle opens a
 * detail dialog directly, both on first setup and on onNewIntent.
 */
package com.ixtenor.parent

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject

class ParentMessagesActivity : ParentFormActivity() {
    override fun pageTitle() = "消息中心"
    override fun pageHint() = "点开可看全文；进入本页后标记已读"
    override fun submitLabel() = "刷新消息"

    override fun setupForm() {
        setFormCardVisible(false)
        btnSubmit.visibility = View.VISIBLE
        reload()
        maybeOpenFromIntent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent is required because maybeOpenFromIntent reads the activity's intent property,
        // which otherwise still returns the intent that first launched the activity.
        setIntent(intent)
        maybeOpenFromIntent()
    }

    /** 若 Intent 携带 openTitle，则直接打开对应消息详情（并标记已读），随后清除这些参数。 */
    private fun maybeOpenFromIntent() {
        val openTitle = intent?.getStringExtra("openTitle").orEmpty()
        if (openTitle.isBlank()) return
        val kind = intent?.getStringExtra("openKind").orEmpty()
        // The dialog shows a message built here rather than a fetched one. Only openTitle decides
        // whether it opens, and its empty createdAt makes showDetail fall back to publishedAt,
        // which is absent.
        val m = JSONObject()
            .put("title", openTitle)
            .put("content", if (kind.isNotBlank()) "来自：$kind" else "请在列表中查看完整内容")
            .put("createdAt", "")
        showDetail(m)
        // Removing the extras keeps a later call on the same intent from opening the dialog again.
        intent?.removeExtra("openTitle")
        intent?.removeExtra("openKind")
    }

    private fun reload() {
        // The button stays disabled until the success or the failure branch re-enables it, so the
        // button cannot start an overlapping fetch.
        btnSubmit.isEnabled = false
        showStatus("正在同步消息…", loading = true)
        Thread {
            try {
                val list = api.notifications().optJSONArray("items") ?: JSONArray()
                val studentId = SessionManager(this).studentId
                runOnUiThread {
                    hideStatus()
                    formFields.removeAllViews()
                    formList.removeAllViews()
                    setFormCardVisible(false)
                    setListTitle("全部通知（${list.length()}）")
                    if (list.length() == 0) {
                        addSectionCard("暂无消息", "上课提醒、点评与缴费通知会显示在这里。")
                    } else {
                        for (i in 0 until list.length()) {
                            val m = list.getJSONObject(i)
                            // Unread state is read for every card before markAllRead is called at
                            // the end of this block.
                            val unread = MessageReadStore.isUnread(this, studentId, m)
                            // The preview is capped at 120 characters, with an ellipsis only when
                            // text was cut: 150 characters give 120 plus an ellipsis, while
                            // exactly 120 give none.
                            val preview = m.optString("content").take(120) +
                                if (m.optString("content").length > 120) "…" else ""
                            addSectionCard(
                                title = m.optString("title").ifBlank { "通知" },
                                subtitle = "$preview\n${ParentUtil.formatDateTime(m.optString("createdAt"))}",
                                actionLabel = "查看",
                                onAction = { showDetail(m) },
                                badge = if (unread) "未读" else null
                            )
                        }
                    }
                    MessageReadStore.markAllRead(this, studentId)
                    btnSubmit.isEnabled = true
                }
            } catch (e: Exception) {
                runOnUiThread {
                    hideStatus()
                    btnSubmit.isEnabled = true
                    showError(UserFacingError.of(e))
                    // On failure the list falls back to cached portal data instead of staying
                    // empty.
                    renderFromPortalCache()
                }
            }
        }.start()
    }

    /**
     * Uses the same card layout as reload but reads the cached portal's messages array, with no
     * unread badge and no ellipsis. When the cache is empty it returns early, so markAllRead is
     * not called.
     */
    private fun renderFromPortalCache() {
        formFields.removeAllViews()
        formList.removeAllViews()
        setFormCardVisible(false)
        setListTitle("全部通知")
        val portal = ParentPortalCache.portal
        val list = portal?.optJSONArray("messages") ?: JSONArray()
        val studentId = SessionManager(this).studentId
        if (list.length() == 0) {
            addSectionCard("暂无消息", "网络异常时显示本地缓存，下拉刷新可重试。")
            return
        }
        for (i in 0 until list.length()) {
            val m = list.getJSONObject(i)
            addSectionCard(
                title = m.optString("title").ifBlank { "通知" },
                subtitle = m.optString("content").take(120) + "\n" +
                    ParentUtil.formatDateTime(m.optString("createdAt")),
                actionLabel = "查看",
                onAction = { showDetail(m) }
            )
        }
        MessageReadStore.markAllRead(this, studentId)
    }

    private fun showDetail(m: JSONObject) {
        val studentId = SessionManager(this).studentId
        // The message is marked read before the dialog is shown, so messages opened from an intent
        // reach the store too.
        MessageReadStore.markReadThrough(this, studentId, m)
        val title = m.optString("title").ifBlank { "通知" }
        val body = buildString {
            append(m.optString("content").ifBlank { "暂无正文" })
            val time = ParentUtil.formatDateTime(
                m.optString("createdAt").ifBlank { m.optString("publishedAt") }
            )
            // The time line is left out when formatting yields blank text or the dash placeholder.
            if (time.isNotBlank() && time != "—") append("\n\n时间：$time")
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton("知道了", null)
            .show()
    }

    override fun onSubmit() = reload()
}
