/*
 * Lets the user pick or shoot a photo, shrinks it to a JPEG and uploads it, then reports the
 * server's relative URL through one callback. pick stores that callback and requests camera and
 * image-read permissions if either is missing, then shows a gallery/camera dialog. Each launcher
 * result feeds uploadUri, and every cancel, denial or camera error invokes the callback with null.
 * Upload runs on a worker thread: decode, scale the longer side to at most 1920 px, write a JPEG
 * at quality 85 to the cache, upload with progress, then delete the temp file. Every callback and
 * dialog is posted back to the UI thread.
 */
package com.ixtenor.parent

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * 家长端图片选择：相册 + 拍照 + 权限 + 压缩上传。
 */
class ParentImagePicker(
    internal val activity: AppCompatActivity,
    private val api: ApiClient
) {
    var uploadCategory: String = "homework"
    /**
     * Non-negative values are passed straight through from uploadFile's progress callback.
     */
    var onProgress: ((percent: Int) -> Unit)? = null  // -1 表示压缩中

    /**
     * Set by each pick call and shared by every result path, so a later pick replaces the earlier
     * receiver.
     */
    private var onResult: ((relativeUrl: String?) -> Unit)? = null
    /**
     * Kept because TakePicture reports only success or failure, not where the photo was written.
     */
    private var cameraUri: Uri? = null

    private val galleryLauncher: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) uploadUri(uri) else onResult?.invoke(null)
    }

    private val cameraLauncher: ActivityResultLauncher<Uri> = activity.registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val u = cameraUri
        if (ok && u != null) uploadUri(u) else onResult?.invoke(null)
    }

    private val permLauncher: ActivityResultLauncher<Array<String>> = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val allOk = result.values.all { it }
        if (allOk) showSourceDialog() else {
            Toast.makeText(activity, "需要相机/相册权限", Toast.LENGTH_SHORT).show()
            onResult?.invoke(null)
        }
    }

    fun pick(onDone: (relativeUrl: String?) -> Unit) {
        onResult = onDone
        // The request is skipped when both permissions are already held.
        if (needsPermissionRequest()) {
            permLauncher.launch(requiredPermissions())
        } else {
            showSourceDialog()
        }
    }

    /**
     * From Android 13, reading images uses READ_MEDIA_IMAGES in place of READ_EXTERNAL_STORAGE.
     */
    private fun requiredPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
    } else {
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun needsPermissionRequest(): Boolean = requiredPermissions().any {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }

    private fun showSourceDialog() {
        AlertDialog.Builder(activity)
            .setTitle("添加图片")
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                when (which) {
                    0 -> galleryLauncher.launch("image/*")
                    1 -> launchCamera()
                }
            }
            .setNegativeButton("取消") { _, _ -> onResult?.invoke(null) }
            // Back key or a tap outside dismisses the dialog as a cancel too.
            .setOnCancelListener { onResult?.invoke(null) }
            .show()
    }

    private fun launchCamera() {
        try {
            // getUriForFile throws if the file lies outside the provider's configured paths, and
            // the catch turns that into a toast and a null result.
            val dir = File(activity.cacheDir, "parent_camera").apply { mkdirs() }
            // The millisecond timestamp keeps successive shots from overwriting each other.
            val file = File(dir, "shot_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )
            cameraUri = uri
            cameraLauncher.launch(uri)
        } catch (e: Exception) {
            Toast.makeText(activity, UserFacingError.of(e, "无法打开相机"), Toast.LENGTH_SHORT).show()
            onResult?.invoke(null)
        }
    }

    private fun uploadUri(uri: Uri) {
        doUpload(uri)
    }

    private fun doUpload(uri: Uri) {
        Thread {
            var temp: File? = null
            try {
                // Posted before decoding so the field shows the compressing state during the slow
                // bitmap work.
                activity.runOnUiThread { onProgress?.invoke(-1) }
                temp = uriToTempFile(uri)
                // The progress lambda runs on the upload thread, so each value is posted to the UI
                // thread.
                val url = api.uploadFile(uploadCategory, temp) { pct ->
                    activity.runOnUiThread { onProgress?.invoke(pct) }
                }
                // On success the file is deleted here; on failure the catch deletes it if it was
                // created.
                temp.delete()
                activity.runOnUiThread { onResult?.invoke(url) }
            } catch (e: Exception) {
                temp?.delete()
                activity.runOnUiThread {
                    AlertDialog.Builder(activity)
                        .setTitle("上传失败")
                        .setMessage(UserFacingError.of(e, "网络异常，请重试"))
                        .setPositiveButton("重试") { _, _ -> doUpload(uri) }
                        .setNegativeButton("取消") { _, _ -> onResult?.invoke(null) }
                        .show()
                }
            }
        }.start()
    }

    private fun uriToTempFile(uri: Uri): File {
        val dir = File(activity.cacheDir, "parent_upload").apply { mkdirs() }
        val out = File(dir, "up_${System.currentTimeMillis()}.jpg")
        // openInputStream may return null, which the trailing elvis turns into the same error as
        // an undecodable image.
        activity.contentResolver.openInputStream(uri)?.use { input ->
            val bmp = BitmapFactory.decodeStream(input) ?: throw ApiException("无法读取图片")
            val scaled = scaleDown(bmp, 1920)
            FileOutputStream(out).use { fos ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, fos)
            }
            // scaleDown may return the source bitmap itself, so the source is recycled separately
            // only when a new bitmap was made, which avoids a double recycle.
            if (scaled !== bmp) bmp.recycle()
            scaled.recycle()
        } ?: throw ApiException("无法读取图片")
        return out
    }

    private fun scaleDown(src: Bitmap, maxSide: Int): Bitmap {
        val w = src.width
        val h = src.height
        // For example, 1920×1080 is returned unchanged, while 4000×3000 gives a scale of 0.48 and
        // a 1920×1440 result.
        if (w <= maxSide && h <= maxSide) return src
        val scale = maxSide.toFloat() / maxOf(w, h)
        val m = Matrix().apply { postScale(scale, scale) }
        // The true flag applies filtering while scaling for a smoother downsampled image.
        return Bitmap.createBitmap(src, 0, 0, w, h, m, true)
    }
}
