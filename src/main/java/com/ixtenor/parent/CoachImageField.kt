/*
 * Connects an image-selection block inside root to a CoachImagePicker. Either button starts a
 * pick, and progress callbacks drive the progress bar and the status line. The final url then
 * either shows a preview or resets the block. uploadedUrl keeps the last result for the caller to
 * read, and clear() empties it together with the preview. The preview is fetched on a background
 * thread and posted back through the activity.
 */
package com.ixtenor.parent

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * 配图选择器：预览 + 相册/拍照 + 进度条 + 状态提示。
 *
 * 点按钮 → 选来源 → 一行状态提示"准备中/上传中 %/已上传"，
 * 上传失败弹窗有"重试"。
 */
class CoachImageField(
    private val root: View,
    private val activity: AppCompatActivity,
    private val api: CoachApi,
    private val category: String,
    private val label: String = "配图（可选）"
) {
    /**
     * The picker registers its activity-result launchers in its constructor, so this field has to
     * be built before the activity reaches STARTED.
     */
    private val picker = CoachImagePicker(activity, api, category)

    private val preview: ImageView = root.findViewById(R.id.imagePreview)
    private val placeholder: TextView = root.findViewById(R.id.imagePlaceholder)
    private val status: TextView = root.findViewById(R.id.imageStatus)
    private val progress: ProgressBar = root.findViewById(R.id.uploadProgress)

    var uploadedUrl: String? = null
        private set

    init {
        // The label view may be missing from the layout, hence the safe call.
        root.findViewById<TextView>(R.id.imageFieldLabel)?.text = label
        // Both buttons start the same flow; gallery or camera is chosen later in the picker's own
        // dialog.
        root.findViewById<View>(R.id.btnPickGallery).setOnClickListener { startPick() }
        root.findViewById<View>(R.id.btnTakePhoto).setOnClickListener { startPick() }
    }

    fun startPick() {
        // 准备中提示：即时反馈，不要让人以为"点了没反应"
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        status.visibility = View.VISIBLE
        status.text = "准备中…"

        // Replaced on every pick. A negative p marks the compression phase and makes the bar
        // indeterminate, while 0..100 shows a percentage: p = 42 gives "上传中 42%".
        picker.onProgress = { p ->
            progress.visibility = View.VISIBLE
            if (p < 0) {
                progress.isIndeterminate = true
                status.text = "压缩中…"
            } else {
                progress.isIndeterminate = false
                progress.max = 100
                progress.progress = p
                status.text = "上传中 $p%"
            }
        }

        picker.pick { url ->
            progress.visibility = View.GONE
            // Overwritten even with null, so a cancelled pick also drops an earlier upload.
            uploadedUrl = url
            // Null or blank means cancelled or failed, and the earlier preview goes with the url. On
            // failure the picker has already shown its dialog.
            if (url.isNullOrBlank()) {
                clear()
            } else {
                status.text = "已上传"
                placeholder.visibility = View.GONE
                preview.visibility = View.VISIBLE
                loadPreview(url)
            }
        }
    }

    /** 清掉已选，下次提交不带 url */
    fun clear() {
        // Also hides the status line, so a cancel leaves no "准备中…" behind; the progress bar is
        // hidden by the pick callback before this runs.
        uploadedUrl = null
        preview.setImageDrawable(null)
        preview.visibility = View.GONE
        placeholder.visibility = View.VISIBLE
        status.visibility = View.GONE
    }

    /** 简单预览：用 OkHttp 取一次原图 */
    private fun loadPreview(url: String) {
        // A new client and thread for each preview, with the whole body read into memory. A
        // non-success status returns quietly and keeps the current image; only an exception
        // changes the status text.
        Thread {
            try {
                val client = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS).build()
                client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    val bytes = resp.body?.bytes() ?: return@use
                    val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // Views may only be touched on the UI thread, so the decoded bitmap is posted
                    // back through the activity.
                    activity.runOnUiThread { preview.setImageBitmap(bmp) }
                }
            } catch (_: Exception) {
                activity.runOnUiThread { status.text = "已上传（预览加载失败）" }
            }
        }.start()
    }
}
