/*
 * Lets a parent submit homework as text, an image, or both. setupForm either hides the submit
 * button when the homework feature is off, or builds a title label, an optional text box and an
 * image field, and disables submit when the intent carries no homework id. onSubmit needs at least
 * one of trimmed text or an uploaded image URL. It disables the button, then calls the API on a
 * worker thread and returns to the UI thread to finish, or to re-enable the button and show the
 * error.
 */
package com.ixtenor.parent

import android.view.View
import android.widget.EditText

/** 课后作业提交（文字 / 图片） */
class ParentHomeworkActivity : ParentFormActivity() {

    private var homeworkId = ""
    private var contentEt: EditText? = null
    private var imageField: ParentImageField? = null

    override fun pageTitle() = "提交作业"
    override fun pageHint() = "填写文字或上传配图，至少一项"

    override fun setupForm() {
        // When the feature is off, contentEt and imageField stay null and the submit button is
        // hidden, so onSubmit cannot run against an unbuilt form.
        if (!ParentPortalCache.featureOn("homework")) {
            addSectionCard("功能未开放", "当前校区暂未开启课后作业，请联系前台。", container = formFields)
            btnSubmit.visibility = View.GONE
            return
        }
        homeworkId = intent.getStringExtra("homeworkId") ?: ""
        val title = intent.getStringExtra("homeworkTitle") ?: ""
        addLabel(title.ifBlank { "作业" })
        contentEt = addEdit("作业内容（可选）", false)

        // Passing formFields with attachToRoot false gives the view its layout params without
        // attaching it, so it is added once by the next line.
        val imgView = layoutInflater.inflate(R.layout.include_coach_image_field, formFields, false)
        formFields.addView(imgView)
        imageField = ParentImageField(imgView, this, api, label = "作业配图（可选）")

        // A blank id still shows the form but blocks submission, since the server call needs a
        // target.
        if (homeworkId.isBlank()) {
            showError("作业无效")
            btnSubmit.isEnabled = false
        }
    }

    override fun onSubmit() {
        // The null-safe chain yields an empty string when contentEt was never created.
        val content = contentEt?.text?.toString()?.trim().orEmpty()
        val imageUrl = imageField?.uploadedUrl
        // For example, blank text and no upload shows the error, while text with no image submits
        // with a null image.
        if (content.isBlank() && imageUrl.isNullOrBlank()) {
            showError("请填写内容或上传配图")
            return
        }
        // Disabled before the thread starts so a second tap cannot send twice; only the failure
        // path turns it back on.
        btnSubmit.isEnabled = false
        Thread {
            try {
                // Blank text is sent as null rather than an empty string.
                api.submitHomework(homeworkId, content.ifBlank { null }, imageUrl)
                runOnUiThread { finishOk("作业已提交") }
            } catch (e: Exception) {
                runOnUiThread { btnSubmit.isEnabled = true; showError(UserFacingError.of(e)) }
            }
        }.start()
    }
}
