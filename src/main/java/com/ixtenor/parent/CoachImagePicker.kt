/*
 * Runs one image pick from the permission check through source choice, compression and upload, and
 * reports back through two callbacks. pick stores the result callback and requests permissions if
 * any are missing, then offers gallery or camera; both paths hand a content Uri to uploadUri. A
 * worker thread compresses the image into a cache file and calls CoachApi.uploadFile, posting
 * progress and the final url to the UI thread. A failure shows a dialog whose retry reruns the
 * same Uri. onResult holds the state for one pick at a time, and each new pick replaces it.
 */
package com.ixtenor.parent

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * 教练端统一配图选择器：相册 + 拍照，压缩后回传 URL。
 *
 * 上传走 CoachApi.uploadFile。拍照用 FileProvider。
 *
 * 所有 ActivityResult launcher 均在构造时一次性注册，
 * 避免在 lambda / 运行时回调里注册。
 */
class CoachImagePicker(
    private val activity: AppCompatActivity,
    private val api: CoachApi,
    private val category: String
) {
    /** 上传进度回调：value 为 0..100。<0 表示开始压缩（首段） */
    var onProgress: ((Int) -> Unit)? = null
    // 成功回调：url 非空=成功；null=用户取消/失败（失败已弹窗）
    private var onResult: ((String?) -> Unit)? = null
    /**
     * Kept in a field because TakePicture only returns a success flag; cameraLauncher's callback
     * reads the Uri back from here.
     */
    private var cameraUri: Uri? = null        // 拍照输出 URI（临时）
    private var pendingUri: Uri? = null      // 待上传的本地图
    // ---- 构造时一次性注册，绝不放进运行时回调 ----
    private val galleryLauncher = activity.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) uploadUri(uri) else onResult?.invoke(null)
    }
    private val cameraLauncher = activity.registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = cameraUri
        if (success && uri != null) uploadUri(uri) else onResult?.invoke(null)
    }
    /**
     * Every requested permission must be granted; if any is denied, a toast is shown and the pick
     * ends with null.
     */
    private val permLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.all { it }) showSourceDialog()
        else {
            Toast.makeText(activity, "需要相机/相册权限", Toast.LENGTH_SHORT).show()
            onResult?.invoke(null)
        }
    }

    fun pick(onDone: (String?) -> Unit) {
        onResult = onDone
        // The request is made only when at least one permission is missing; once granted,
        // permLauncher's callback shows the dialog.
        if (needsPermissionRequest()) {
            permLauncher.launch(requiredPermissions())
        } else {
            showSourceDialog()
        }
    }

    private fun requiredPermissions(): Array<String> {
        // From Android 13 onward, reading images needs READ_MEDIA_IMAGES in place of
        // READ_EXTERNAL_STORAGE. CAMERA is requested in both cases, even for a gallery pick.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    private fun needsPermissionRequest(): Boolean {
        return requiredPermissions().any { p ->
            ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED
        }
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
            // The authority must match a FileProvider declared for a path that covers this cache
            // folder. Otherwise getUriForFile throws, and the catch ends the pick with null.
            val dir = File(activity.cacheDir, "coach_camera").apply { mkdirs() }
            val file = File(dir, "shot_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            cameraUri = uri
            cameraLauncher.launch(uri)
        } catch (e: Exception) {
            Toast.makeText(activity, UserFacingError.of(e, "无法打开相机"), Toast.LENGTH_SHORT).show()
            onResult?.invoke(null)
        }
    }

    // ---- 上传 + 重试 ----

    /** 上传（预压缩）。失败弹"重试" */
    private fun uploadUri(uri: Uri) {
        pendingUri = uri
        doUpload(uri)
    }

    private fun doUpload(uri: Uri) {
        // Everything in here runs off the UI thread, and each callback is posted with
        // runOnUiThread because the field's callbacks touch views.
        Thread {
            var file: File? = null
            try {
                activity.runOnUiThread { onProgress?.invoke(-1) } // 初态：正在压缩
                file = uriToTempFile(uri)
                // Blocks until the upload finishes. Each pct value is forwarded as it arrives,
                // which moves the field from indeterminate to a percentage.
                val url = api.uploadFile(category, file) { pct ->
                    activity.runOnUiThread { onProgress?.invoke(pct) }
                }
                // The temp file is removed after the upload, and on failure in the catch below;
                // the retry path compresses again into a new file.
                file.delete()
                pendingUri = null
                activity.runOnUiThread { onResult?.invoke(url) }
            } catch (e: Exception) {
                file?.delete()
                activity.runOnUiThread {
                    // Retry calls doUpload again with the same Uri, starting over from
                    // compression; cancel ends the pick with null, so the field clears itself.
                    AlertDialog.Builder(activity)
                        .setTitle("上传失败")
                        .setMessage(UserFacingError.of(e, "网络异常，请重试"))
                        .setPositiveButton("重试") { _, _ ->
                            doUpload(uri)
                        }
                        .setNegativeButton("取消") { _, _ ->
                            pendingUri = null
                            onResult?.invoke(null)
                        }
                        .show()
                }
            }
        }.start()
    }

    // URI → 压缩后临时文件（长边≤1920，JPEG 85%，控体积）
    private fun uriToTempFile(uri: Uri): File {
        val dir = File(activity.cacheDir, "coach_upload").apply { mkdirs() }
        val out = File(dir, "up_${System.currentTimeMillis()}.jpg")
        // The image is decoded at full resolution before any scaling, so the whole bitmap is held
        // in memory at least once.
        activity.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw ApiException("无法读取图片")
            val src = BitmapFactory.decodeStream(input) ?: throw ApiException("无法读取图片")
            val scaled = scaleDown(src, 1920)
            FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            // scaleDown returns src itself when no scaling is needed, so src is recycled
            // separately only when a distinct scaled copy exists.
            if (scaled != src) src.recycle()
            scaled.recycle()
        }
        return out
    }

    private fun scaleDown(src: Bitmap, maxSide: Int): Bitmap {
        val w = src.width; val h = src.height
        // An image is returned unchanged when both sides are at most maxSide, including a side of
        // exactly 1920.
        if (w <= maxSide && h <= maxSide) return src
        // The longer side sets the ratio and the aspect is kept: 4000x3000 gives 1920/4000 = 0.48
        // and a 1920x1440 result.
        val ratio = maxSide.toFloat() / maxOf(w, h)
        val matrix = android.graphics.Matrix().apply { postScale(ratio, ratio) }
        // The final true turns on bitmap filtering, which smooths the downscaled result.
        return Bitmap.createBitmap(src, 0, 0, w, h, matrix, true)
    }
}
