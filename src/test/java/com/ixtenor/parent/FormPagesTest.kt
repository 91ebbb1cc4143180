package com.ixtenor.parent

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtenor.backend.Backend
import com.ixtenor.backend.courseName
import com.ixtenor.backend.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The shared form page (ParentFormActivity), the lesson-assets page and the album viewer. */
class FormPagesTest : AppTest() {

    @Test
    fun assetsPageListsThePortalAssets() {
        loginParent()
        val page = start(ParentAssetsActivity::class.java)
        waitUntil("assets") { texts(page).contains("共 2 张课时卡") }
        val shown = texts(page)
        for (a in Backend.store.rows("assets", "studentId", "st1")) {
            assertTrue(shown, shown.contains(courseName(a.str("courseId")) + "\n剩余 ${a.optInt("remainLessons")} 课时 · " +
                "共 ${a.optInt("totalLessons")} 课时\n有效期至 ${a.str("validTo")}\n" + ParentUtil.leaveQuotaLabel(a)))
        }
        assertTrue(shown.contains("假 0/不限"))
    }

    @Test
    fun growthAlbumRowOpensTheAlbumWithItsPhotos() {
        loginParent()
        initWorkManager(app)
        val main = start(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_growth
        waitUntil("album row") { texts(main).contains("春季汇演") }
        var row: View = find(main.window.decorView) { it is TextView && it.text == "春季汇演" }!!
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        val album = startNext()
        assertTrue(album is ParentAlbumActivity)
        assertTrue(texts(album), texts(album).contains("春季汇演（2 张）\n合影"))
        val photos = mutableListOf<View>().also { collect(album.window.decorView, it) }.filterIsInstance<ImageView>()
            .filter { it.contentDescription == null }
        assertEquals(2, photos.size)
        waitUntil("photos loaded") { photos.all { it.drawable != null } }
    }

    @Test
    fun portalFailureShowsTheErrorAndEachFormOfWithFreshPortalReactsAsItsCallerAsks() {
        // No session: the portal answers 401 "请先登录".
        val contracts = start(ParentContractsActivity::class.java)
        // One-argument form: the error shows and the list still renders from the (empty) cache.
        waitUntil("contracts fallback") { texts(contracts).contains("暂无合同") }
        assertTrue(texts(contracts).contains("请先登录"))
        assertFalse(contracts.findViewById<View>(R.id.formListHeader).isShown)
        // Two-argument form: only onError runs, so the renewal form stays without assets and disabled.
        val renew = start(ParentRenewActivity::class.java)
        waitUntil("renew error") { texts(renew).contains("请先登录") }
        assertFalse(renew.findViewById<View>(R.id.btnSubmit).isEnabled)
        assertFalse(texts(renew).contains("暂无可续费课时卡"))
        renew.findViewById<View>(R.id.formBack).performClick()
        assertTrue(renew.isFinishing)
    }

    private fun find(v: View, match: (View) -> Boolean): View? =
        mutableListOf<View>().also { collect(v, it) }.firstOrNull(match)

    private fun collect(v: View, out: MutableList<View>) {
        out += v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
