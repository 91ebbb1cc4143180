package com.ixtenor.parent

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixtenor.backend.Backend
import com.ixtenor.backend.notify
import com.ixtenor.backend.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The notification poll worker, and the periodic poll scheduled after boot. */
class NotifyTest : AppTest() {
    /**
     * Looked up on each access; manager is its Robolectric shadow, which records every posted
     * notification.
     */
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val manager get() = shadowOf(nm)

    /**
     * Sorted so the comparison does not depend on the order of posting.
     */
    private fun titles() = manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.sortedBy { it }

    /**
     * Enqueues one run of the worker and keeps waiting until WorkManager reports SUCCEEDED; a run
     * that ends in any other state never satisfies the wait.
     */
    private fun pollOnce() {
        val work = OneTimeWorkRequest.Builder(NotificationPollWorker::class.java).build()
        WorkManager.getInstance(app).enqueue(work)
        waitUntil("poll done") { WorkManager.getInstance(app).getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun shellPollsParentNoticesIntoNotificationsThatOpenMessages() {
        loginParent()
        start(MainActivity::class.java)
        waitUntil("notices") { titles() == listOf("上课提醒", "缴费提醒") }
        // Opening the shell is expected to register this device in the backend under parent
        // account pa1.
        val device = Backend.store.find("devices", SessionManager(app).deviceId)!!
        assertEquals("pa1", device.str("accountId"))
        val open = shadowOf(manager.allNotifications.first().contentIntent).savedIntents.last()
        assertEquals(ParentMessagesActivity::class.java.name, open.component!!.className)
        // Cancelling the shown notices and polling again must post nothing, because these notices
        // were already notified.
        nm.cancelAll()
        pollOnce()
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun coachTodosNotifiedOnceAndOnlyForTheirKinds() {
        loginCoach()
        notify("coach", "ch1", "system", "系统公告", "与待办无关")
        pollOnce()
        assertEquals(listOf("作业待批改", "意向跟进到期", "请假申请"), titles())
        nm.cancelAll()
        pollOnce()
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun bootSchedulesOnePeriodicPoll() {
        // Two boot broadcasts must still leave exactly one unique work entry, and that entry must
        // be periodic.
        repeat(2) { app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)) }
        waitUntil("periodic poll") {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("parent_notification_poll").get().size == 1
        }
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("parent_notification_poll").get().single().periodicityInfo != null)
    }
}
