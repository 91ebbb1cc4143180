/*
 * Lists the parent's contracts from the cached portal data as cards, each opening
 * ParentContractDetailActivity with that contract's id. The page closes at once when the contracts
 * feature is off. The submit button only reruns loadList. contractStatusLabel is shared with the
 * detail page so both show the same status text.
 */
package com.ixtenor.parent

import android.content.Intent
import android.widget.Toast
import org.json.JSONArray

/** 家长端 — 我的合同 */
class ParentContractsActivity : ParentFormActivity() {

    companion object {
        /**
         * Matching ignores case; unknown statuses are shown as given and a blank status gets the
         * unknown label, e.g. "void" becomes VOID and maps to the voided label.
         */
        fun contractStatusLabel(st: String): String = when (st.uppercase()) {
            "DRAFT", "PENDING", "UNSIGNED" -> "待签署"
            "SIGNED" -> "已签署"
            "VOID" -> "已作废"
            else -> st.ifBlank { "未知" }
        }
    }

    override fun pageTitle() = "电子合同"
    override fun pageHint() = "查看合同内容，待签合同可在线确认签署"
    override fun submitLabel() = "刷新"

    override fun setupForm() {
        if (!ParentPortalCache.featureOn("contracts")) {
            Toast.makeText(this, "合同功能暂未开放", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        btnSubmit.text = "刷新列表"
        addGuideCard("签署说明", listOf(
            "报名后馆方会生成电子合同",
            "请核对内容后填写签署人姓名并确认",
            "已签署合同可下载 PDF"
        ))
    }

    override fun loadList() {
        withFreshPortal {
            formList.removeAllViews()
            // A portal without a contracts array, or with no portal, is treated as an empty list.
            val contracts = ParentPortalCache.portal?.optJSONArray("contracts") ?: JSONArray()
            if (contracts.length() == 0) {
                setListTitle(null)
                addSectionCard(
                    "暂无合同",
                    "报名缴费后馆方会生成电子合同，请稍后刷新查看。"
                )
                return@withFreshPortal
            }
            setListTitle("共 ${contracts.length()} 份")
            for (i in 0 until contracts.length()) {
                val c = contracts.getJSONObject(i)
                val status = ParentUtil.text(c, "status").uppercase()
                // Same three statuses the detail page falls back on when the server sends no
                // signable flag.
                val pending = status == "DRAFT" || status == "PENDING" || status == "UNSIGNED"
                val badge = contractStatusLabel(status)
                val title = ParentUtil.text(c, "title", "学员合同")
                val summary = buildString {
                    if (c.optString("signerName").isNotBlank()) {
                        append("签署人：${c.optString("signerName")}")
                    } else {
                        append(if (pending) "请核对内容后确认签署" else "可查看合同全文")
                    }
                    // Only the first ten characters of signedAt are kept; the check below also
                    // drops the literal text null.
                    val date = c.optString("signedAt").take(10)
                    if (date.isNotBlank() && date != "null") {
                        if (isNotEmpty()) append('\n')
                        append("签署日期：$date")
                    }
                }
                addSectionCard(
                    title,
                    summary,
                    actionLabel = if (pending) "去签署" else "查看",
                    onAction = {
                        startActivity(Intent(this, ParentContractDetailActivity::class.java)
                            .putExtra("contractId", c.optString("id")))
                    },
                    badge = badge
                )
            }
        }
    }

    override fun onSubmit() = loadList()
}
