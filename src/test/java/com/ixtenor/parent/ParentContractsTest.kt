package com.ixtenor.parent

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ixtenor.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ParentContractsTest : AppTest() {
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun Activity.tap(label: String, nth: Int = 0) =
        views(window.decorView).filter { it is TextView && it.text.toString() == label }[nth].performClick()

    @Test
    fun listThenReadSignAndOpenPdf() {
        loginParent()
        val list = start(ParentContractsActivity::class.java)
        waitUntil("contracts") { "共 2 份" in texts(list) }
        assertTrue(texts(list).contains("学员培训合同\n待签署") && texts(list).contains("课程补充协议\n已签署\n签署人：张爸爸"))
        list.tap("去签署")
        val detail = startNext()
        assertEquals("ct1", detail.intent.getStringExtra("contractId"))
        waitUntil("contract") { "乙方：张小明监护人" in texts(detail) }
        val signer = views(detail.window.decorView).filterIsInstance<EditText>().single()
        assertEquals("张小明", signer.text.toString())
        signer.setText("张爸爸")
        detail.tap("确认签署")
        waitUntil("signed") { detail.findViewById<TextView>(R.id.btnSubmit).text == "下载 PDF" }
        assertTrue(texts(detail).contains("状态：已签署") && texts(detail).contains("签署人：张爸爸"))
        assertEquals("SIGNED", Backend.store.find("contracts", "ct1")!!.optString("status"))
        detail.tap("下载 PDF")
        waitUntil("pdf") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("${Backend.baseUrl}/media/contracts/ct1.pdf", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun blankSignerIsRefusedAndServerErrorsAreShown() {
        loginParent()
        val detail = start(ParentContractDetailActivity::class.java,
            Intent(app, ParentContractDetailActivity::class.java).putExtra("contractId", "ct1"))
        waitUntil("contract") { detail.findViewById<View>(R.id.btnSubmit).isEnabled }
        views(detail.window.decorView).filterIsInstance<EditText>().single().setText("  ")
        detail.tap("确认签署")
        assertEquals("请填写签署人姓名", ShadowToast.getTextOfLatestToast())
        Backend.store.find("contracts", "ct1")!!.put("status", "VOID")
        views(detail.window.decorView).filterIsInstance<EditText>().single().setText("张爸爸")
        detail.tap("确认签署")
        waitUntil("refusal") { detail.findViewById<View>(R.id.btnSubmit).isEnabled }
        assertEquals("合同当前不可签署", ShadowToast.getTextOfLatestToast())

        val missing = start(ParentContractDetailActivity::class.java,
            Intent(app, ParentContractDetailActivity::class.java).putExtra("contractId", "ct9"))
        waitUntil("error") { missing.isFinishing }
        assertEquals("合同不存在", ShadowToast.getTextOfLatestToast())
        assertTrue(start(ParentContractDetailActivity::class.java).isFinishing)
    }
}
