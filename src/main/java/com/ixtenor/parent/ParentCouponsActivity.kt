/*
 * Lists the parent's coupons from the cached portal JSON as section cards, each with a face value,
 * an expiry and a status label. setupForm renders once through withFreshPortal and sets pageReady,
 * which lets onResume render again the same way. The submit button and onSubmit both open
 * ParentCampaignsActivity.
 */
package com.ixtenor.parent

import android.content.Intent
import android.view.View
import org.json.JSONArray

class ParentCouponsActivity : ParentFormActivity() {
    /**
     * Stays false until setupForm runs, so onResume does not render before the form is set up.
     */
    private var pageReady = false
    override fun pageTitle() = "我的优惠券"
    override fun pageHint() = "报名/续费时可使用"
    override fun submitLabel() = "看活动领券"

    override fun setupForm() {
        btnSubmit.visibility = View.VISIBLE
        pageReady = true
        withFreshPortal({ renderCoupons() })
        btnSubmit.setOnClickListener {
            startActivity(Intent(this, ParentCampaignsActivity::class.java))
        }
    }

    private fun renderCoupons() {
        // Both containers are cleared first so that a second render from onResume does not
        // duplicate cards.
        formFields.removeAllViews()
        formList.removeAllViews()
        setFormCardVisible(false)
        setListTitle("可用优惠券")
        val coupons = ParentPortalCache.portal?.optJSONArray("coupons") ?: JSONArray()
        if (coupons.length() == 0) {
            addSectionCard(
                "暂无优惠券",
                "参与活动或向馆内咨询可领取优惠券。",
            )
        }
        for (i in 0 until coupons.length()) {
            val c = coupons.getJSONObject(i)
            val title = c.optString("name").ifBlank { "优惠券" }
            val parts = StringBuilder()
            val discount = c.opt("discountValue")
            // Skips JSON null, whose text is "null". For example, 20 gives "面值 ¥20".
            if (discount != null && discount.toString().isNotBlank() && discount.toString() != "null") {
                parts.append("面值 ¥" + discount)
            }
            // Keeps only the first 10 characters. The "null" check drops a JSON null that
            // optString returns as text.
            val validTo = c.optString("validTo").take(10)
            if (validTo.isNotBlank() && validTo != "null") {
                if (parts.isNotEmpty()) parts.append("\n")
                parts.append("有效期至 " + validTo)
            }
            // This fallback is used when there is neither a value nor an expiry.
            val detail = parts.toString().ifBlank { "可用于报名/续费" }
            addSectionCard(
                title,
                detail,
                null,
                null,
                ParentUtil.couponStatusLabel(c.optString("status")),
            )
        }
    }

    override fun onResume() {
        super.onResume()
        if (pageReady) {
            withFreshPortal({ renderCoupons() }, {})
        }
    }

    override fun onSubmit() {
        startActivity(Intent(this, ParentCampaignsActivity::class.java))
    }
}
