package com.ixtenor.parent

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtenor.backend.Backend
import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Job 33: the update check at start and from the "检查更新" button. */
class UpdateCheckTest : AppTest() {

    @Test
    fun startCheckIsSilentAndCallsBackWhileManualCheckSaysUpToDate() {
        loginParent()
        Backend.store.table("devices").clear()
        initWorkManager(app)
        val main = start(MainActivity::class.java)
        // The device is registered only from the check's callback.
        waitUntil("device registered") { Backend.store.find("devices", SessionManager(app).deviceId) != null }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(0, ShadowToast.shownToastCount())
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_mine
        main.findViewById<android.view.View>(R.id.btnCheckUpdate).performClick()
        waitUntil("up-to-date toast") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}

/** MainActivity enqueues work; Robolectric runs no androidx.startup provider, so WorkManager is set up here once. */
internal fun initWorkManager(context: Context) {
    try {
        WorkManager.getInstance(context)
    } catch (_: IllegalStateException) {
        WorkManager.initialize(context, Configuration.Builder().build())
    }
}
