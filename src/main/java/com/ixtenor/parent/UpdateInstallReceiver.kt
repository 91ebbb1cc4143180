/*
 * Handles PackageInstaller status broadcasts tagged with ACTION_INSTALL_STATUS. It starts the
 * system confirmation screen when user action is pending, deletes the downloaded APK and shows a
 * toast on success, and otherwise shows the installer's failure message or a retry hint.
 */
package com.ixtenor.parent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != ACTION_INSTALL_STATUS) return
        // A missing status extra defaults to failure and lands in the else branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 and later use the typed getParcelableExtra; older versions use the
                // deprecated untyped form.
                val confirmIntent: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (confirmIntent != null) {
                    // Required because a receiver's context is not an Activity, so startActivity
                    // needs a new task.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirmIntent)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                UpdateChecker.clearDownloadedApk(context)
                Toast.makeText(context, "更新安装成功，安装包已清理", Toast.LENGTH_LONG).show()
            }
            else -> {
                // An absent message becomes empty, which selects the generic retry text below.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                Toast.makeText(
                    context,
                    if (msg.isNotBlank()) "安装失败：$msg" else "安装未完成，请重试或用浏览器下载",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    companion object {
        /**
         * The installer's status intent must carry this exact action, or onReceive returns without
         * acting.
         */
        const val ACTION_INSTALL_STATUS = "com.ixtenor.parent.UPDATE_INSTALL_STATUS"
    }
}
