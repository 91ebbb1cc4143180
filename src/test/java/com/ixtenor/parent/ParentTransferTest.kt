/*
 * Files a campus transfer, then a class change, against the Backend's transfers table, and checks
 * the history list between them. The second test covers having no other campus, a server refusal
 * and the feature flag turned off in ParentPortalCache.
 */
package com.ixtenor.parent

import android.view.View
import com.ixtenor.backend.Backend
import com.ixtenor.backend.str
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Campus transfer and class change, with their history. */
class ParentTransferTest : FormScreenTest() {
    private fun open() = start(ParentTransferActivity::class.java).also { p ->
        waitUntil("meta") { texts(p).contains("当前校区：总校") }
    }

    @Test
    fun campusTransferAndClassChangeAreFiledAndListed() {
        loginParent()
        val page = open()
        page.field("申请原因（可选）").setText("搬家")
        // Submitting without a pick files the campus transfer, cp1 → cp2 per the final check.
        page.submit()
        waitUntil("campus transfer") { page.isFinishing }
        assertEquals("转校申请已提交", toast)
        val cls = open()
        waitUntil("history") { texts(cls).contains("申请记录\n转校 · 处理中\n总校 → 东区校区\n搬家") }
        assertTrue(texts(cls).contains("周日提高班（B教室）"))
        // After pick(0, 1) the submit files a class change, cl1 → cl2 per the final check.
        cls.pick(0, 1)
        cls.submit()
        waitUntil("class change") { cls.isFinishing }
        assertEquals("调班申请已提交", toast)
        assertEquals("CAMPUS cp1>cp2, CLASS cl1>cl2", Backend.store.table("transfers").joinToString { "${it.str("kind")} ${it.str("fromId")}>${it.str("toId")}" })
    }

    @Test
    fun nothingToChooseARefusalAndTheFeatureOffAreShown() {
        Backend.store.table("campuses").removeIf { it.str("id") == "cp2" }
        loginParent()
        val page = open()
        page.submit()
        waitUntil("no campus") { page.error() == "暂无其他校区可选" }
        page.pick(0, 1)
        // Putting st1 into cl2's studentIds makes the server refuse the move.
        Backend.store.find("classes", "cl2")!!.getJSONArray("studentIds").put("st1")
        page.submit()
        waitUntil("server error") { page.error() == "学员已在目标班级" }
        assertTrue(page.findViewById<View>(R.id.btnSubmit).isEnabled)
        // With the flag off, the screen is already finishing right after start and shows a toast
        // instead of loading.
        ParentPortalCache.features = JSONObject().put("transfer", false)
        assertTrue(start(ParentTransferActivity::class.java).isFinishing)
        assertEquals("转校调班功能暂未开放", toast)
    }
}
