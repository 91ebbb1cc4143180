/*
 * Lets a parent attach an ID photo, an insurance number and an insurance image to one competition
 * registration. The registration id, event name and any existing insurance number come from the
 * launching intent. On submit, one background call sends the uploaded URLs and the trimmed number.
 * On success the screen finishes; on failure it shows the error and re-enables the button.
 */
package com.ixtenor.parent

import android.widget.EditText

class ParentCompMaterialsActivity : ParentFormActivity() {
    private var regId = ""
    private var idPhotoField: ParentImageField? = null
    private var insuranceEt: EditText? = null
    private var insurancePhotoField: ParentImageField? = null

    override fun pageTitle() = "参赛材料"
    override fun pageHint() = "上传证件照 / 填写保单信息"
    override fun submitLabel() = "保存材料"

    override fun setupForm() {
        regId = intent.getStringExtra("regId") ?: ""
        val eventName = intent.getStringExtra("eventName") ?: ""
        addLabel(if (eventName.isBlank()) "赛事报名" else eventName)
        addBodyText("材料齐备后便于馆方核对参赛资格；可不一次传齐。")

        val idView = layoutInflater.inflate(R.layout.include_coach_image_field, formFields, false)
        formFields.addView(idView)
        idPhotoField = ParentImageField(idView, this, api, "证件照（可选）")

        addLabel("保险单号（可选）")
        // When the intent carries an insurance number, addEdit receives that number, which is also
        // set as the field's text. Otherwise addEdit receives the placeholder 保单号.
        insuranceEt = addEdit(intent.getStringExtra("insuranceNo")?.ifBlank { null } ?: "保单号")
        if (!intent.getStringExtra("insuranceNo").isNullOrBlank()) {
            insuranceEt?.setText(intent.getStringExtra("insuranceNo"))
        }

        val insView = layoutInflater.inflate(R.layout.include_coach_image_field, formFields, false)
        formFields.addView(insView)
        insurancePhotoField = ParentImageField(insView, this, api, "保险凭证图（可选）")

        // Without a registration id, nothing can be saved, so the submit button stays disabled.
        if (regId.isBlank()) {
            showError("报名无效")
            btnSubmit.isEnabled = false
        }
    }

    override fun onSubmit() {
        // Disabling the button blocks a second save while the request runs; it is turned back on
        // only if the request fails.
        btnSubmit.isEnabled = false
        Thread {
            try {
                // Every material is optional, so the call passes whatever each field holds, which
                // may be null or empty.
                api.updateCompetitionMaterials(
                    regId,
                    idPhotoField?.uploadedUrl,
                    insuranceEt?.text?.toString()?.trim(),
                    insurancePhotoField?.uploadedUrl
                )
                runOnUiThread { finishOk("材料已保存") }
            } catch (e: Exception) {
                runOnUiThread {
                    btnSubmit.isEnabled = true
                    showError(UserFacingError.of(e))
                }
            }
        }.start()
    }
}
