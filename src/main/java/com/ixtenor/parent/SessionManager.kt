/*
 * Keeps the parent and coach sessions in one private SharedPreferences file, with each field a
 * property that reads and writes its own key through apply(). Parent login fills the ticket,
 * account and bindings through saveAuth. applySwitch later replaces the ticket and student and
 * bumps studentEpoch. Coach login writes separate keys through saveCoachLogin, so both sessions
 * can be stored at once. Bindings are kept as a JSON string and parsed on each bindings() call,
 * and clear, clearCoach and clearAll drop one or both sessions.
 */
package com.ixtenor.parent

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Missing keys read as empty strings, never null, so the login checks rely on isNotBlank.
     */
    var accessTicket: String
        get() = prefs.getString(KEY_TICKET, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TICKET, value).apply()

    var accountId: String
        get() = prefs.getString(KEY_ACCOUNT_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_ACCOUNT_ID, value).apply()

    var username: String
        get() = prefs.getString(KEY_USERNAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    var studentName: String
        get() = prefs.getString(KEY_STUDENT_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_STUDENT_NAME, value).apply()

    var studentId: String
        get() = prefs.getString(KEY_STUDENT_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_STUDENT_ID, value).apply()

    /**
     * Defaults to an empty JSON array, so bindings() returns an empty list before any login.
     */
    var bindingsJson: String
        get() = prefs.getString(KEY_BINDINGS, "[]") ?: "[]"
        set(value) = prefs.edit().putString(KEY_BINDINGS, value).apply()

    /**
     * Generated as a random UUID on the first read and stored, so later reads return the same
     * value. clear() does not remove it.
     */
    val deviceId: String
        get() {
            var id = prefs.getString(KEY_DEVICE_ID, null)
            if (id.isNullOrBlank()) {
                id = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            }
            return id
        }

    /**
     * Both the ticket and the account id must be non-blank, so either one being empty counts as
     * logged out.
     */
    fun isLoggedIn(): Boolean = accessTicket.isNotBlank() && accountId.isNotBlank()

    /** 是否已选定学生 */
    fun hasBoundStudent(): Boolean = studentId.isNotBlank()

    /**
     * Parses bindingsJson on every call. For example, [{"studentId":"s1","studentName":"A"}] gives
     * StudentItem("s1","A",null), because a missing or blank campusName becomes null. If parsing
     * throws, the items read so far are returned, so a bad string yields an empty or partial list.
     */
    fun bindings(): List<StudentItem> {
        val list = mutableListOf<StudentItem>()
        try {
            val arr = JSONArray(bindingsJson)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(
                    StudentItem(
                        id = o.optString("studentId"),
                        name = o.optString("studentName"),
                        campusName = o.optString("campusName").takeIf { it.isNotBlank() }
                    )
                )
            }
        } catch (_: Exception) {
        }
        return list
    }

    /**
     * bindingsJson is written before bindings() is called below, so the name lookup sees the new
     * list. A blank studentId clears both student fields. A given id with no matching binding
     * keeps the previous studentName.
     */
    fun saveAuth(ticket: String, account: JSONObject, bindings: JSONArray, studentId: String?) {
        accessTicket = ticket
        accountId = account.optString("id")
        username = account.optString("username")
        bindingsJson = bindings.toString()
        if (!studentId.isNullOrBlank()) {
            this.studentId = studentId
            val match = bindings().firstOrNull { it.id == studentId }
            if (match != null) {
                studentName = match.name
            }
        } else {
            this.studentId = ""
            this.studentName = ""
        }
    }

    /**
     * When bindings is null, the stored list is reused for the name lookup. The epoch is bumped on
     * every call, even if the id is unchanged.
     */
    fun applySwitch(ticket: String, studentId: String, bindings: JSONArray? = null) {
        accessTicket = ticket
        this.studentId = studentId
        bindings?.let { bindingsJson = it.toString() }
        val match = bindings().firstOrNull { it.id == studentId }
        if (match != null) studentName = match.name
        bumpStudentEpoch()
    }

    /** 切换学生后递增 */
    var studentEpoch: Int
        get() = prefs.getInt(KEY_STUDENT_EPOCH, 0)
        set(value) = prefs.edit().putInt(KEY_STUDENT_EPOCH, value).apply()

    /**
     * Reads 0 until the first bump, and clear() resets it by removing the key.
     */
    fun bumpStudentEpoch() {
        studentEpoch += 1
    }

    var legalAccepted: Boolean
        get() = prefs.getBoolean(KEY_LEGAL_ACCEPTED, false)
        set(value) = prefs.edit().putBoolean(KEY_LEGAL_ACCEPTED, value).apply()

    /**
     * Removes only the parent keys; legal acceptance, the device id and the coach keys stay.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_TICKET)
            .remove(KEY_ACCOUNT_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_STUDENT_NAME)
            .remove(KEY_STUDENT_ID)
            .remove(KEY_BINDINGS)
            .remove(KEY_STUDENT_EPOCH)
            .apply()
    }

    // ---- 教练端 ----
    fun isCoachLoggedIn(): Boolean = coachAccessTicket.isNotBlank() && coachId.isNotBlank()

    var coachAccessTicket: String
        get() = prefs.getString(KEY_COACH_TICKET, "") ?: ""
        set(value) = prefs.edit().putString(KEY_COACH_TICKET, value).apply()

    var coachId: String
        get() = prefs.getString(KEY_COACH_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_COACH_ID, value).apply()

    var coachUserId: String
        get() = prefs.getString(KEY_COACH_USER_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_COACH_USER_ID, value).apply()

    var coachName: String
        get() = prefs.getString(KEY_COACH_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_COACH_NAME, value).apply()

    var coachUsername: String
        get() = prefs.getString(KEY_COACH_USERNAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_COACH_USERNAME, value).apply()

    var coachCampusName: String
        get() = prefs.getString(KEY_COACH_CAMPUS, "") ?: ""
        set(value) = prefs.edit().putString(KEY_COACH_CAMPUS, value).apply()

    /**
     * Writes only coach keys and leaves the parent session intact. Missing JSON fields are stored
     * as empty strings.
     */
    fun saveCoachLogin(ticket: String, coach: JSONObject) {
        coachAccessTicket = ticket
        coachId = coach.optString("id")
        coachUserId = coach.optString("userId")
        coachUsername = coach.optString("username")
        // coachUsername is set on the line above, so a blank realName falls back to the new
        // username.
        coachName = coach.optString("realName").ifBlank { coachUsername }
        coachCampusName = coach.optString("campusName")
    }

    fun clearCoach() {
        prefs.edit()
            .remove(KEY_COACH_TICKET)
            .remove(KEY_COACH_ID)
            .remove(KEY_COACH_USER_ID)
            .remove(KEY_COACH_NAME)
            .remove(KEY_COACH_USERNAME)
            .remove(KEY_COACH_CAMPUS)
            .apply()
    }

    fun clearAll() {
        clear()
        clearCoach()
    }

    companion object {
        private const val PREFS = "parent_session"
        private const val KEY_TICKET = "ticket"
        private const val KEY_ACCOUNT_ID = "account_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_STUDENT_NAME = "student_name"
        private const val KEY_STUDENT_ID = "student_id"
        private const val KEY_BINDINGS = "bindings"
        private const val KEY_STUDENT_EPOCH = "student_epoch"
        private const val KEY_LEGAL_ACCEPTED = "legal_accepted"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_COACH_TICKET = "coach_ticket"
        private const val KEY_COACH_ID = "coach_id"
        private const val KEY_COACH_USER_ID = "coach_user_id"
        private const val KEY_COACH_NAME = "coach_name"
        private const val KEY_COACH_USERNAME = "coach_username"
        private const val KEY_COACH_CAMPUS = "coach_campus"
    }
}
