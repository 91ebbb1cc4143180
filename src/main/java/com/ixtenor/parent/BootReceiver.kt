/*
 * On device boot, schedules NotificationPollWorker every 15 minutes under a unique periodic name;
 * KEEP leaves an existing schedule untouched, so repeated boots do not stack duplicate jobs.
 */
package com.ixtenor.parent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Ignores any other broadcast, including a null intent.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val req = PeriodicWorkRequest.Builder(NotificationPollWorker::class.java, 15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "parent_notification_poll",
            ExistingPeriodicWorkPolicy.KEEP,
            req
        )
    }
}
