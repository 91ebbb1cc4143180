/*
 * Ensures the notification channel exists and queues one immediate NotificationPollWorker run, and
 * reports whether the app may post notifications.
 */
package com.ixtenor.parent

import android.app.Activity
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/** 通知能力封装：权限检测与手动拉取。 */
object AppNotify {
    /** 立即拉取一次通知 */
    fun pollNow(activity: Activity) {
        NotificationHelper.ensureChannel(activity)
        val req = OneTimeWorkRequest.Builder(NotificationPollWorker::class.java).build()
        // REPLACE drops a still-pending manual poll, so repeated taps leave at most one queued.
        WorkManager.getInstance(activity).enqueueUniqueWork(
            "mam_notice_poll_now",
            ExistingWorkPolicy.REPLACE,
            req
        )
    }

    fun notificationsEnabled(activity: Activity): Boolean =
        NotificationManagerCompat.from(activity).areNotificationsEnabled()
}
