package com.ixtenor.parent

import android.app.Application
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor

/**
 * A fresh WorkManager for each test, as the manifest's startup provider gives the app on a device (Robolectric creates
 * no content provider at start, and a WorkManager kept from an earlier test would hold that test's application).
 */
internal fun freshWorkManager(app: Application) {
    val config = Configuration.Builder().build()
    WorkManagerImpl.setDelegate(TestWorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
}
