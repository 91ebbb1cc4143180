/*
 * Covers the update check MainActivity runs at start, and the one on the mine tab, against
 * Backend.latestVersionCode. When no newer version is offered, the start check shows nothing and
 * the manual check shows a toast. When version 83 is offered, the dialog holds back the start
 * callback and the download goes into a PackageInstaller session. The test then feeds install
 * statuses to UpdateInstallReceiver through that session's PendingIntent.
 */
package com.ixtenor.parent

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtenor.backend.Backend
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The update check at start and from the "检查更新" button. */
class UpdateCheckTest : AppTest() {

    @Test
    fun startCheckIsSilentAndCallsBackWhileManualCheckSaysUpToDate() {
        loginParent()
        // Devices are cleared so that the registration awaited below can only be a fresh row.
        Backend.store.table("devices").clear()
        val main = start(MainActivity::class.java)
        // The device is registered only from the check's callback.
        waitUntil("device registered") { Backend.store.find("devices", SessionManager(app).deviceId) != null }
        assertNull(ShadowDialog.getLatestDialog())
        // Nothing was shown at start, although device registration shows that the check ran.
        assertEquals(0, ShadowToast.shownToastCount())
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_mine
        main.findViewById<android.view.View>(R.id.btnCheckUpdate).performClick()
        waitUntil("up-to-date toast") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun newerVersionAtStartDownloadsInstallsAndTheReceiverActsOnTheStatus() {
        loginParent()
        Backend.store.table("devices").clear()
        // Above the default 82, the Backend reports a newer version; reset() restores the default
        // for the next test.
        Backend.latestVersionCode = 83
        Backend.latestVersionName = "1.6.73"
        // Counts poll jobs tagged with the worker's class name, so the end can check how many the
        // flow added.
        val polls = { WorkManager.getInstance(app).getWorkInfosByTag(NotificationPollWorker::class.java.name).get().size }
        val pollsBefore = polls()
        start(MainActivity::class.java)
        waitUntil("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("发现新版本 v1.6.73\n修复已知问题，提升稳定性\n以后再说\n立即更新", texts(dialog.window!!.decorView))
        // onDone (device registration, first poll) waits for the dialog.
        assertNull(Backend.store.find("devices", SessionManager(app).deviceId))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val installer = app.packageManager.packageInstaller
        waitUntil("install session") { installer.allSessions.isNotEmpty() }
        assertTrue(ShadowToast.showedToast("正在下载更新…"))
        val apk = File(app.cacheDir, "update/update.apk")
        // The downloaded file holds the body served for version 1.6.73, saved under
        // cacheDir/update.
        assertEquals("stand-in APK 1.6.73", apk.readText())
        waitUntil("device registered") { Backend.store.find("devices", SessionManager(app).deviceId) != null }

        // The installer's status reaches UpdateInstallReceiver through the session's PendingIntent.
        val pending = { PendingIntent.getBroadcast(app, installer.allSessions.single().sessionId,
            Intent(app, UpdateInstallReceiver::class.java).setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE) }
        // FLAG_NO_CREATE returns null until this broadcast, keyed by session id, has been created,
        // so null means the session is not yet committed.
        waitUntil("session committed") { pending() != null }
        val status = pending()!!
        // Sends a status with the given extras and runs the main looper so the receiver has acted
        // before the next assertion.
        fun send(code: Int, extras: Intent.() -> Unit = {}) {
            status.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, code).apply(extras))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The receiver must start the carried confirm intent with FLAG_ACTIVITY_NEW_TASK, as
        // Android requires when starting an activity from a non-activity context.
        send(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")) }
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        send(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "存储空间不足") }
        assertEquals("安装失败：存储空间不足", ShadowToast.getTextOfLatestToast())
        // After a failure the APK is still on disk; only success deletes it.
        assertTrue(apk.exists())
        send(PackageInstaller.STATUS_SUCCESS)
        assertEquals("更新安装成功，安装包已清理", ShadowToast.getTextOfLatestToast())
        assertFalse(apk.exists())
        // The start callback ran after the dialog and added one poll job, and the later statuses
        // added none.
        assertEquals(1, polls() - pollsBefore)
    }
}
