/*
 * Opens the renewal form once its submit button is enabled, picks an asset and a plan with the two
 * spinners and files a renewal row. It also covers a plan deleted before submit and a student with
 * no assets.
 */
package com.ixtenor.parent

import android.view.View
import android.widget.Spinner
import com.ixtenor.backend.Backend
import com.ixtenor.backend.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Renewal request — the plans follow the chosen asset. */
class ParentRenewTest : FormScreenTest() {
    private fun open() = start(ParentRenewActivity::class.java).also { p ->
        waitUntil("renewable assets") { p.findViewById<View>(R.id.btnSubmit).isEnabled }
    }

    @Test
    fun renewalForTheChosenAssetAndPlan() {
        loginParent()
        val page = open()
        // Spinner 0 holds the assets and spinner 1 the plans, and changing the asset changes the
        // plan list.
        page.pick(0, 1)
        assertEquals("10节私教 · ¥3000", page.views().filterIsInstance<Spinner>()[1].selectedItem)
        page.pick(0, 0)
        page.pick(1, 1)
        page.submit()
        waitUntil("requested") { page.isFinishing }
        assertEquals("申请已提交，请联系前台完成缴费", toast)
        val r = Backend.store.table("renewals").single()
        // Going back to asset 0 and picking plan 1 files as1 with pl2 for st1, still PENDING.
        assertEquals("st1 as1 pl2 PENDING", listOf("studentId", "assetId", "planId", "status").joinToString(" ") { r.str(it) })
    }

    @Test
    fun aRefusalShowsAndWithoutAssetsNothingCanBeSubmitted() {
        loginParent()
        val page = open()
        // Deleting pl1 after the page loaded leaves the default first plan unknown to the server.
        Backend.store.table("plans").removeIf { it.str("id") == "pl1" }
        page.submit()
        waitUntil("server error") { page.error() == "续费方案不存在" }
        assertTrue(page.findViewById<View>(R.id.btnSubmit).isEnabled)
        Backend.store.table("assets").removeIf { it.str("studentId") == "st1" }
        val none = start(ParentRenewActivity::class.java)
        waitUntil("no assets") { texts(none).contains("暂无可续费课时卡") }
        assertFalse(none.findViewById<View>(R.id.btnSubmit).isEnabled)
    }
}
