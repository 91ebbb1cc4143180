/*
 * Tests coupons and campaigns. The coupon list links to campaigns, and claiming a campaign adds a
 * coupon that shows once the list resumes. A second claim is refused, which leaves two coupons for
 * st1. The poster test renders a campaign poster, shares it as a JPEG through a chooser and checks
 * the saved image for a QR code.
 */
package com.ixtenor.parent

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.ixtenor.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class ParentCouponsTest : FormScreenTest() {
    @Test
    fun couponsThenClaimACampaignAndSeeItsCoupon() {
        loginParent()
        // Built as an ActivityController so the list can later be paused and resumed to reload it.
        val coupons = Robolectric.buildActivity(ParentCouponsActivity::class.java).setup()
        waitUntil("coupons") { "新学员立减券\n未使用\n面值 ¥50" in texts(coupons.get()) }
        coupons.get().tap("看活动领券")
        val campaigns = startNext()
        waitUntil("campaigns") { "暑期续费立减" in texts(campaigns) }
        assertTrue(texts(campaigns).contains("续费立减100元\n类型：RENEW"))
        campaigns.tap("立即领取")
        waitUntil("claim") { toast == "领取成功，优惠券已放入我的优惠券" }
        coupons.pause().resume()
        waitUntil("new coupon") { "续费立减券\n未使用\n面值 ¥100" in texts(coupons.get()) }
        // Clears the recorded toast so the wait below cannot match the earlier one.
        ShadowToast.reset()
        campaigns.tap("立即领取")
        waitUntil("refusal") { toast == "已领取过该活动" }
        assertEquals(2, Backend.store.rows("coupons", "studentId", "st1").size)
    }

    @Test
    fun posterCarriesTheCampaignAndThePosterMetaQr() {
        loginParent()
        val campaigns = start(ParentCampaignsActivity::class.java)
        waitUntil("campaigns") { "暑期续费立减" in texts(campaigns) }
        campaigns.tap("生成海报")
        // Poster rendering can be slow, so this wait gets the longer limit of 30_000.
        waitUntil("share", 30_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("image/jpeg", send.type)
        // The last segment of the shared URI names the file in the cache's poster folder.
        val poster = BitmapFactory.decodeFile(File(app.cacheDir, "poster/" + uri.lastPathSegment).path)
        assertEquals(750, poster.width)
        // The QR code (from /wx/public/poster-meta) sits bottom right: it has black modules.
        val dark = (554 until 670).sumOf { x -> (1120 until 1236).count { y -> poster.getPixel(x, y) and 0xFF < 60 } }
        assertTrue("dark QR pixels: $dark", dark > 500)
    }
}
