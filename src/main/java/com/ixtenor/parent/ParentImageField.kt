/*
 * Drives one image-upload field inside an inflated layout. Both the gallery and camera buttons
 * call startPick, and the choice of source is left to ParentImagePicker's dialog. startPick shows
 * a busy state and installs a progress handler: negative values give an indeterminate
 * "compressing" bar, and 0–100 give a percentage. It then passes picker.pick a callback that
 * stores the returned relative URL. uploadedUrl can only be set by that callback and is
 * overwritten on every pick, so a cancelled or failed pick also clears an earlier upload and hides
 * its preview.
 */
package com.ixtenor.parent

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 通用图片选择字段 */
class ParentImageField(
    private val root: View,
    private val activity: AppCompatActivity,
    private val api: ApiClient,
    private val label: String = "作业配图（可选）"
) {
    private val preview: ImageView = root.findViewById(R.id.imagePreview)
    private val placeholder: TextView = root.findViewById(R.id.imagePlaceholder)
    private val status: TextView = root.findViewById(R.id.imageStatus)
    private val progress: ProgressBar = root.findViewById(R.id.uploadProgress)
    /**
     * Building the picker registers activity-result launchers, which AndroidX allows only before
     * the activity reaches STARTED, so this field must be created early in the activity's
     * lifecycle.
     */
    private val picker = ParentImagePicker(activity, api)

    var uploadedUrl: String? = null
        private set

    init {
        // The label view is looked up with a safe call, so a layout without it is tolerated; the
        // two buttons are not.
        root.findViewById<TextView>(R.id.imageFieldLabel)?.text = label
        root.findViewById<View>(R.id.btnPickGallery).setOnClickListener { startPick() }
        root.findViewById<View>(R.id.btnTakePhoto).setOnClickListener { startPick() }
    }

    fun startPick() {
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        status.visibility = View.VISIBLE
        status.text = "准备中…"
        // Replaced on every pick. For example, -1 shows an indeterminate bar and "压缩中…", while 42
        // sets the bar to 42 of 100 and shows "上传中 42%".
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
        picker.pick { relative ->
            progress.visibility = View.GONE
            // Assigned before the branch so that a null result also discards any URL from an
            // earlier pick.
            uploadedUrl = relative
            if (!relative.isNullOrBlank()) {
                status.text = "已上传"
                placeholder.visibility = View.GONE
                preview.visibility = View.VISIBLE
                loadPreview(relative)
            } else {
                // The earlier preview goes with the dropped url.
                status.visibility = View.GONE
                preview.setImageDrawable(null)
                preview.visibility = View.GONE
                placeholder.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The stored value is relative, so it is resolved against the activity before loading.
     */
    private fun loadPreview(url: String) {
        val abs = ParentMedia.absoluteUrl(activity, url)
        ParentMedia.loadInto(preview, abs)
    }
}
