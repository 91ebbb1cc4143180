/*
 * Runs as a WorkManager job that polls the parent and coach notification feeds and posts what they
 * return. Parent polling runs only for a logged-in parent with a bound student, and it registers
 * the device first. Coach polling runs for a logged-in coach and keeps four kinds of alert. A
 * failure in either part makes the whole run return retry.
 */
package com.ixtenor.parent

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONArray

/** 轮询家长消息与教练待办（leave / booking / lead / homework），并弹系统通知。 */
class NotificationPollWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {

    override fun doWork(): Result {
        val sm = SessionManager(applicationContext)
        var allSucceeded = true
        if (sm.isLoggedIn() && sm.hasBoundStudent()) {
            // Any exception, including one from registerDevice, stops the remaining parent items
            // and marks the run as failed.
            allSucceeded = try {
                val api = ApiClient(applicationContext)
                api.registerDevice()
                val arr = api.pollNotifications().optJSONArray("items") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    NotificationHelper.showNotice(applicationContext, arr.getJSONObject(i))
                }
                true
            } catch (_: Exception) {
                false
            }
        }
        if (sm.isCoachLoggedIn()) {
            try {
                val alerts = CoachApi(applicationContext).notifications().optJSONArray("items") ?: JSONArray()
                val coachAlertKinds = setOf("leave", "booking", "lead", "homework")
                for (i in 0 until alerts.length()) {
                    val o = alerts.getJSONObject(i)
                    // The kind is compared in lower case, so for example "Leave" also passes.
                    if (coachAlertKinds.contains(o.optString("kind").lowercase())) {
                        NotificationHelper.showCoachNoticeIfNew(applicationContext, o)
                    }
                }
            } catch (_: Exception) {
                allSucceeded = false
            }
        }
        // On a retry both parts run again. Coach items already seen are skipped by fingerprint,
        // and parent items that have an id replace their earlier notification.
        return if (allSucceeded) Result.success() else Result.retry()
    }
}
