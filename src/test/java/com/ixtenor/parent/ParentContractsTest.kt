/*
 * Tests parent contracts. ParentContractsActivity lists them and opens
 * ParentContractDetailActivity with a contractId extra. There the parent types a signer name and
 * signs, and the submit button then becomes a PDF download that opens an ACTION_VIEW intent for
 * the contract's media URL. Error cases cover a blank signer, a contract voided in the store
 * before submit, an unknown id, a missing id and the contracts feature turned off.
 */
package com.ixtenor.parent

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixtenor.backend.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ParentContractsTest : FormScreenTest() {
    /**
     * Passing null puts a null extra, which the detail screen treats as having no contract.
     */
    private fun openDetail(id: String?) = start(ParentContractDetailActivity::class.java,
        Intent(app, ParentContractDetailActivity::class.java).putExtra("contractId", id))
    /**
     * The detail screen is expected to hold exactly one EditText, the signer name.
     */
    private fun ParentContractDetailActivity.signer() = views().filterIsInstance<EditText>().single()

    @Test
    fun listThenReadSignAndOpenPdf() {
        loginParent()
        val list = start(ParentContractsActivity::class.java)
        waitUntil("contracts") { "共 2 份" in texts(list) }
        assertTrue(texts(list).contains("学员培训合同\n待签署") && texts(list).contains("课程补充协议\n已签署\n签署人：张爸爸"))
        list.tap("去签署")
        val detail = startNext() as ParentContractDetailActivity
        assertEquals("ct1", detail.intent.getStringExtra("contractId"))
        waitUntil("contract") { "乙方：张小明监护人" in texts(detail) }
        assertEquals("", detail.signer().text.toString()) // the parent signs, not the student
        detail.signer().setText("张爸爸")
        detail.tap("确认签署")
        // Signing has succeeded once the submit button reads 下载 PDF.
        waitUntil("signed") { detail.findViewById<TextView>(R.id.btnSubmit).text == "下载 PDF" }
        assertTrue(texts(detail).contains("状态：已签署") && texts(detail).contains("签署人：张爸爸"))
        assertEquals("SIGNED", Backend.store.find("contracts", "ct1")!!.optString("status"))
        detail.tap("下载 PDF")
        waitUntil("pdf") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("${Backend.baseUrl}/media/contracts/ct1.pdf", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun blankSignerServerErrorsAndFeatureOff() {
        loginParent()
        val page = openDetail("ct1")
        waitUntil("contract") { page.findViewById<View>(R.id.btnSubmit).isEnabled }
        // A name of spaces only counts as blank and is refused with a toast.
        page.signer().setText("  ")
        page.submit()
        assertEquals("请填写签署人姓名", toast)
        // Voiding the contract in the store makes the server refuse signing; the button being
        // enabled again marks the end of the request.
        Backend.store.find("contracts", "ct1")!!.put("status", "VOID")
        page.signer().setText("张爸爸")
        page.submit()
        waitUntil("refusal") { page.findViewById<View>(R.id.btnSubmit).isEnabled }
        assertEquals("合同当前不可签署", toast)
        val missing = openDetail("ct9")
        waitUntil("error") { missing.isFinishing }
        assertEquals("合同不存在", toast)
        // No wait is needed here: without an id the screen has already finished when start
        // returns.
        assertTrue(openDetail(null).isFinishing)
        ParentPortalCache.features = JSONObject().put("contracts", false)
        assertTrue(start(ParentContractsActivity::class.java).isFinishing)
        assertEquals("合同功能暂未开放", toast)
    }
}
