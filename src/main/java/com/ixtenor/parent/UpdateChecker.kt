package com.ixtenor.parent

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** 版本检查：有新版本时提示下载，并通过 PackageInstaller 安装（结果发给 UpdateInstallReceiver）。 */
object UpdateChecker {

    private fun apkFile(context: Context): File = File(File(context.cacheDir, "update"), "update.apk")

    /**
     * At start (manual false) nothing is shown unless a newer version exists; from the "检查更新"
     * buttons every outcome is reported. onDone runs exactly once, on the main thread, whatever
     * the outcome: no update, an error, or the dialog closed either way.
     */
    fun check(activity: Activity, api: ApiClient, manual: Boolean = false, onDone: (() -> Unit)? = null) {
        Thread {
            try {
                val info = api.versionCheck()
                activity.runOnUiThread {
                    // A closed page gets no dialog; the caller still hears back.
                    if (activity.isFinishing) {
                        onDone?.invoke()
                        return@runOnUiThread
                    }
                    if (!info.optBoolean("hasUpdate")) {
                        if (manual) Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show()
                        onDone?.invoke()
                        return@runOnUiThread
                    }
                    val url = ParentMedia.absoluteUrl(activity, info.optString("downloadUrl"))
                    AlertDialog.Builder(activity)
                        .setTitle("发现新版本 v${info.optString("latestVersionName")}")
                        .setMessage(info.optString("notes").ifBlank { "建议更新到最新版本" })
                        .setPositiveButton("立即更新") { _, _ -> download(activity, url) }
                        .setNegativeButton("以后再说", null)
                        // Dismissal follows either button as well as a cancel, so this is the
                        // single place onDone runs once the dialog is up.
                        .setOnDismissListener { onDone?.invoke() }
                        .show()
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (manual) {
                        Toast.makeText(activity, UserFacingError.of(e, "检查更新失败，请稍后重试"), Toast.LENGTH_SHORT).show()
                    }
                    onDone?.invoke()
                }
            }
        }.start()
    }

    /**
     * Downloads into cacheDir/update/ and hands the file to a PackageInstaller session. A failed
     * download opens the URL in the browser instead.
     */
    private fun download(activity: Activity, url: String) {
        Toast.makeText(activity, "正在下载更新…", Toast.LENGTH_SHORT).show()
        val context = activity.applicationContext
        Thread {
            try {
                val file = apkFile(context)
                file.parentFile?.mkdirs()
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                conn.disconnect()
                install(context, file)
            } catch (e: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "下载失败，请用浏览器下载", Toast.LENGTH_LONG).show()
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) {
                    }
                }
            }
        }.start()
    }

    private fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("update.apk", 0, apk.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            // Explicit and mutable: the installer fills in the status extras the receiver reads.
            val intent = Intent(context, UpdateInstallReceiver::class.java)
                .setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender)
        }
    }

    /** Deletes the APK that check downloaded. */
    fun clearDownloadedApk(context: Context) {
        apkFile(context).delete()
    }
}
