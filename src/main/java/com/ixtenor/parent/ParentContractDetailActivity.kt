/*
 * Shows one contract, fetched by the id passed in the launching intent, and lets the parent either
 * sign it or open its PDF through the shared submit button. setupForm gates entry and calls
 * reload, which fetches on a worker thread and hands the JSON to bindContract on the UI thread.
 * bindContract sets the signable and signed flags that onSubmit later reads to choose between
 * signing and downloading. A successful signature clears the portal cache and calls reload again,
 * so the page is rebuilt in its signed state.
 */
package com.ixtenor.parent

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Toast
import org.json.JSONObject

class ParentContractDetailActivity : ParentFormActivity() {

    /**
     * Read once from the intent extra in setupForm; a blank value closes the page before any
     * request is made.
     */
    private var contractId = ""
    private var signerEt: EditText? = null
    /**
     * When true, bindContract has created signerEt and onSubmit takes the signing path; this
     * branch wins even if signed is also true.
     */
    private var signable = false
    private var signed = false

    override fun pageTitle() = "合同详情"
    override fun pageHint() = "请认真阅读后再签署"
    override fun submitLabel() = "确认签署"

    override fun setupForm() {
        contractId = intent.getStringExtra("contractId").orEmpty()
        if (contractId.isBlank()) {
            Toast.makeText(this, "合同不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        if (!ParentPortalCache.featureOn("contracts")) {
            Toast.makeText(this, "合同功能暂未开放", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Stays disabled until bindContract decides what the button does, so a tap before the
        // contract loads does nothing.
        btnSubmit.isEnabled = false
        reload()
    }

    /**
     * Called both on start and after signing; any load failure closes the page rather than leaving
     * it half-filled.
     */
    private fun reload() {
        Thread {
            try {
                val c = api.getContract(contractId)
                runOnUiThread { bindContract(c) }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, UserFacingError.of(e, "加载失败"), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }.start()
    }

    private fun bindContract(c: JSONObject) {
        // Both containers are cleared first because reload can bind the same page a second time.
        formFields.removeAllViews()
        formList.removeAllViews()
        val status = ParentUtil.text(c, "status").uppercase()
        // The server's signable flag wins when present; without it the status decides, e.g.
        // "pending" uppercases to PENDING and gives true, while VOID gives false.
        signable = c.optBoolean("signable", status == "DRAFT" || status == "PENDING" || status == "UNSIGNED")
        signed = status == "SIGNED"

        addSectionCard(
            ParentUtil.text(c, "title", "学员合同"),
            "学员：${ParentUtil.text(c, "studentName")}\n状态：${ParentContractsActivity.contractStatusLabel(status)}",
            null, null, null, formFields
        )
        val body = ParentUtil.text(c, "content")
        if (body.isNotBlank()) {
            addSectionCard("合同内容", body, null, null, null, formFields)
        } else {
            addSectionCard("合同内容", "暂无正文，请联系前台", null, null, null, formFields)
        }

        if (signable) {
            addLabel("签署人姓名")
            signerEt = addEdit("请填写家长姓名").apply {
                // Prefills the saved signer name; with none stored the parent types their own.
                setText(ParentUtil.text(c, "signerName"))
            }
            btnSubmit.visibility = View.VISIBLE
            btnSubmit.text = "确认签署"
            btnSubmit.isEnabled = true
        } else {
            // Cleared so a stale field from an earlier bind cannot supply a name.
            signerEt = null
            if (signed) {
                val info = buildString {
                    append("签署人：${ParentUtil.text(c, "signerName")}")
                    val at = ParentUtil.formatDateTime(c.optString("signedAt"))
                    if (at.isNotBlank()) append("\n签署时间：$at")
                }
                addSectionCard("签署信息", info, null, null, null, formFields)
                btnSubmit.visibility = View.VISIBLE
                btnSubmit.text = "下载 PDF"
                btnSubmit.isEnabled = true
            } else {
                // With neither flag set the button is hidden, so onSubmit is not reached.
                btnSubmit.visibility = View.GONE
            }
        }
    }

    override fun onSubmit() {
        if (signable) {
            // Surrounding spaces are trimmed, so a name of only spaces is rejected below.
            val name = signerEt?.text?.toString()?.trim().orEmpty()
            if (name.isBlank()) {
                Toast.makeText(this, "请填写签署人姓名", Toast.LENGTH_SHORT).show()
                return
            }
            // Disabled during the request to stop double submission; it comes back through reload
            // on success or the catch block on failure.
            btnSubmit.isEnabled = false
            Thread {
                try {
                    api.signContract(contractId, name)
                    runOnUiThread {
                        Toast.makeText(this, "签署成功", Toast.LENGTH_SHORT).show()
                        // Cleared so screens reading the portal cache fetch the new contract
                        // status.
                        ParentPortalCache.clear()
                        reload()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        btnSubmit.isEnabled = true
                        Toast.makeText(this, UserFacingError.of(e, "签署失败"), Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
            return
        }
        if (signed) {
            btnSubmit.isEnabled = false
            Thread {
                try {
                    val pdf = api.contractPdf(contractId)
                    // The returned url is passed through absoluteMediaUrl before it is opened.
                    val url = absoluteMediaUrl(pdf.optString("url"))
                    runOnUiThread {
                        btnSubmit.isEnabled = true
                        if (url.isBlank()) {
                            Toast.makeText(this, "暂无 PDF 文件", Toast.LENGTH_SHORT).show()
                            return@runOnUiThread
                        }
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (_: Exception) {
                            Toast.makeText(this, "无法打开 PDF：$url", Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        btnSubmit.isEnabled = true
                        Toast.makeText(this, UserFacingError.of(e, "下载失败"), Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }
    }
}
