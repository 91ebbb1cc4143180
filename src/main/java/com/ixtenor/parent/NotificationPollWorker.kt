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
        val sessionOk = sm.isLoggedIn()
        var overall = true
        if (sessionOk && sm.hasBoundStudent()) {
            overall = try {
                val c = ApiClient(applicationContext)
                c.registerDevice()
                val arr = c.pollNotifications().optJSONArray("items") ?: JSONArray()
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
                val lane = setOf("leave", "booking", "lead", "homework")
                for (i in 0 until alerts.length()) {
                    val o = alerts.getJSONObject(i)
                    if (lane.contains(o.optString("kind").lowercase())) {
                        NotificationHelper.showCoachNoticeIfNew(applicationContext, o)
                    }
                }
            } catch (_: Exception) {
                overall = false
            }
        }
        return if (overall) Result.success() else Result.retry()
    }
}
