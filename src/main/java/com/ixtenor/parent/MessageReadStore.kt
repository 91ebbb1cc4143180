/*
 * Stores a last-read timestamp for each student in shared preferences and treats a message as
 * unread when its time is later than that stamp. The message time comes from createdAt, or from
 * publishedAt when createdAt is blank. markReadThrough only moves the stamp forward, while
 * markAllRead overwrites it. unreadCount adds up isUnread over a JSON array of messages.
 */
package com.ixtenor.parent

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * 家长端消息「未读」按推送时间（createdAt / publishedAt）与记录的上次已读时间比较。
 */
object MessageReadStore {
    private const val PREF = "parent_message_read"
    private const val KEY_PREFIX = "last_read_at_"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * A blank student id and a student never marked read both give 0, so every message with a
     * parseable time counts as unread.
     */
    fun lastReadAtMs(ctx: Context, studentId: String): Long {
        if (studentId.isBlank()) return 0L
        return prefs(ctx).getLong(KEY_PREFIX + studentId, 0L)
    }

    fun markAllRead(ctx: Context, studentId: String, nowMs: Long = System.currentTimeMillis()) {
        if (studentId.isBlank()) return
        prefs(ctx).edit().putLong(KEY_PREFIX + studentId, nowMs).apply()
    }

    /** 将已读时间推进到该条 createdAt（只前进，不后退） */
    fun markReadThrough(ctx: Context, studentId: String, m: JSONObject) {
        if (studentId.isBlank()) return
        val tMs = createdAtMs(m)
        if (tMs <= 0L) return
        if (tMs > lastReadAtMs(ctx, studentId)) markAllRead(ctx, studentId, tMs)
    }

    fun createdAtMs(m: JSONObject): Long {
        // The literal "null" check catches JSON null, which optString returns as that text.
        val iso = m.optString("createdAt").ifBlank { m.optString("publishedAt") }
        if (iso.isBlank() || iso == "null") return 0L
        return try {
            Instant.parse(iso).toEpochMilli()
        } catch (_: Exception) {
            try {
                // The second attempt handles a space-separated value such as yyyy-MM-dd HH:mm:ss
                // by inserting T and appending Z, so a value without a zone is read as UTC.
                val norm = if (iso.endsWith("Z")) iso.replace(' ', 'T')
                else iso.replace(' ', 'T') + "Z"
                Instant.parse(norm).toEpochMilli()
            } catch (_: Exception) {
                0L
            }
        }
    }

    fun isUnread(ctx: Context, studentId: String, m: JSONObject): Boolean {
        val tMs = createdAtMs(m)
        // A missing or unparseable time returns false, so such messages are never counted as
        // unread.
        if (tMs <= 0L) return false
        return tMs > lastReadAtMs(ctx, studentId)
    }

    fun unreadCount(ctx: Context, studentId: String, messages: JSONArray?): Int {
        if (messages == null || messages.length() == 0 || studentId.isBlank()) return 0
        var n = 0
        for (i in 0 until messages.length()) {
            if (isUnread(ctx, studentId, messages.getJSONObject(i))) n++
        }
        return n
    }
}
