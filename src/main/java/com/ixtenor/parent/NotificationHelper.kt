/*
 * Builds and posts system notifications for two roles, each on its own high-importance channel.
 * Parent items open the parent messages screen and coach items open the coach messages screen, in
 * both cases on a back stack rooted at that role's main activity. Coach items are deduplicated by
 * an id|title|content fingerprint kept in shared preferences. Parent items are not deduplicated,
 * but reposting an item with the same id replaces the earlier notification. Each show method
 * creates the channels first and posts nothing unless the matching session is logged in.
 */
package com.ixtenor.parent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import org.json.JSONObject

object NotificationHelper {
    private const val CHANNEL_ID = "parent_messages"
    private const val COACH_CHANNEL_ID = "coach_messages"
    private const val PREFS = "mam_notice_dedupe"
    private const val KEY_COACH_FINGERPRINTS = "coach_fps"

    fun ensureChannel(context: Context) {
        // Channels exist only from Android 8.0 (API 26). Creating a channel that already exists
        // changes at most its name and description, so calling this before every post is harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = context.getString(R.string.notification_channel_desc) }
        nm.createNotificationChannel(ch)
        val coachCh = NotificationChannel(
            COACH_CHANNEL_ID,
            "教练待办提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "请假、约课、作业、意向等待办本地提醒（非厂商推送）" }
        nm.createNotificationChannel(coachCh)
    }

    /** 家长端：展示一条系统通知，点击进入消息页 */
    fun showNotice(context: Context, item: JSONObject) {
        ensureChannel(context)
        if (!SessionManager(context).isLoggedIn()) return

        // An item without an id takes the current time as its id, so it gets a new notification
        // each time instead of replacing an earlier one.
        val noticeId = item.optString("id", System.currentTimeMillis().toString())
        // This hash is both the notification id and the PendingIntent request code, so items with
        // different ids keep separate intents with their own extras. FLAG_UPDATE_CURRENT refreshes
        // the extras when an id repeats.
        val notifyId = noticeId.hashCode()
        val openKind = item.optString("kind").ifBlank { item.optString("type") }
        val actIntent = Intent(context, ParentMessagesActivity::class.java).apply {
            putExtra("openKind", openKind)
            putExtra("openTitle", item.optString("title"))
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The stack puts MainActivity under the messages screen, so pressing back lands in the
        // app's main screen instead of leaving the app.
        val contentIntent = TaskStackBuilder.create(context)
            .addNextIntent(
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
            )
            .addNextIntent(actIntent)
            .getPendingIntent(
                notifyId,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(item.optString("title", "家长消息"))
            .setContentText(item.optString("content", ""))
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.optString("content", "")))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        NotificationManagerCompat.from(context).notify(notifyId, n)
    }

    /**
     * 教练端：同一条通知只弹一次（指纹去重，最多保留 40 条）；点击进入教练消息页。
     */
    fun showCoachNoticeIfNew(context: Context, item: JSONObject) {
        ensureChannel(context)
        if (!SessionManager(context).isCoachLoggedIn()) return
        // Title and content are part of the fingerprint, so an item whose text changes under the
        // same id is shown again as new.
        val fp = "${item.optString("id", System.currentTimeMillis().toString())}|${item.optString("title")}|${item.optString("content")}"
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The set is copied because the instance returned by getStringSet must not be modified in
        // place.
        val seen = sp.getStringSet(KEY_COACH_FINGERPRINTS, emptySet())?.toMutableSet() ?: mutableSetOf()
        if (seen.contains(fp)) return
        seen.add(fp)
        // The set comes back in no order; the fingerprint just added is never the one evicted.
        while (seen.size > 40) {
            // After an add, the set can hold 41 entries, and one older fingerprint is dropped to
            // bring it back to 40. The dropped entry is arbitrary, so that item would be shown
            // again if it reappears.
            seen.remove(seen.first { it != fp })
        }
        // The set is saved before the notification is built, so the item already counts as seen
        // even if a later step throws.
        sp.edit().putStringSet(KEY_COACH_FINGERPRINTS, seen).apply()

        // Deriving the id from the fingerprint gives a changed item a separate notification
        // instead of replacing the old one.
        val notifyId = fp.hashCode()
        val openKind = item.optString("kind")
        val actIntent = Intent(context, CoachMessagesActivity::class.java).apply {
            putExtra("openKind", openKind)
            putExtra("taskId", item.optString("taskId"))
            putExtra("assistKind", item.optString("assistKind"))
            putExtra("openTitle", item.optString("title"))
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val contentIntent = TaskStackBuilder.create(context)
            .addNextIntent(
                Intent(context, CoachMainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
            )
            .addNextIntent(actIntent)
            .getPendingIntent(
                notifyId,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        val n = NotificationCompat.Builder(context, COACH_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(item.optString("title", "教练待办"))
            .setContentText(item.optString("content", ""))
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.optString("content", "")))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        NotificationManagerCompat.from(context).notify(notifyId, n)
    }
}
