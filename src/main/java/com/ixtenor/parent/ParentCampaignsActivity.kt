/*
 * Shows the active discount campaigns as media cards, each with a claim button and a poster
 * button. The campaign list is fetched on a background thread, and the page is rebuilt on the UI
 * thread from scratch. Claiming calls the claim API and then tries to refresh the portal cache. It
 * then shows the server message or a default toast and reloads the list. Any failure while
 * fetching or claiming becomes a user-facing error message or toast.
 */
package com.ixtenor.parent

import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

class ParentCampaignsActivity : ParentFormActivity() {
    override fun pageTitle() = "优惠活动"
    override fun pageHint() = "查看活动详情并领取优惠"
    override fun submitLabel() = "刷新"

    override fun setupForm() {
        // The submit button is hidden, so the list reloads on page setup and after each successful
        // claim.
        btnSubmit.visibility = android.view.View.GONE
        reload()
    }

    /**
     * Builds the card text from the subtitle, falling back to shareTitle, plus the type, the
     * validity range and a coupon hint. Blank parts are left out, and a missing start or end shows
     * as a dash.
     */
    private fun campaignBody(c: JSONObject): String {
        val sub = ParentUtil.text(c, "subtitle").ifBlank { ParentUtil.text(c, "shareTitle") }
        val type = ParentUtil.text(c, "type")
        // Keeps only the first ten characters, which is the date part when the value is an ISO
        // timestamp.
        val start = c.optString("startAt").take(10)
        val end = c.optString("endAt").take(10)
        val hasCoupon = c.optBoolean("hasCoupon")
        val sb = StringBuilder()
        if (sub.isNotBlank()) sb.append(sub).append('\n')
        if (type.isNotBlank()) sb.append("类型：$type\n")
        if (start.isNotBlank() || end.isNotBlank()) {
            sb.append("有效期：").append(start.ifBlank { "—" }).append(" ~ ").append(end.ifBlank { "—" }).append('\n')
        }
        sb.append(if (hasCoupon) "领取后优惠券将进入「我的优惠券」" else "领取后按活动规则到前台核销")
        return sb.toString().trim()
    }

    private fun reload() {
        // The network call runs off the main thread, and every view change is posted back with
        // runOnUiThread.
        Thread {
            try {
                val items = api.campaigns().optJSONArray("items") ?: JSONArray()
                runOnUiThread {
                    // Both containers are cleared first so that a repeated reload replaces the
                    // cards instead of appending duplicates.
                    formFields.removeAllViews()
                    formList.removeAllViews()
                    setFormCardVisible(true)
                    addGuideCard("怎么领优惠", listOf(
                        "浏览下方进行中活动",
                        "点「立即领取」",
                        "到「我的优惠券」查看，报名/续费时使用"
                    ))
                    setListTitle("进行中活动")
                    if (items.length() == 0) {
                        addSectionCard("暂无进行中活动", "新活动上线后会显示在这里，也可关注馆内通知。")
                    }
                    for (i in 0 until items.length()) {
                        val c = items.getJSONObject(i)
                        // Each lambda captures this iteration's id, title, body and cover, so a
                        // button acts on its own campaign.
                        val campaignId = c.optString("id")
                        val title = c.optString("name").ifBlank { "优惠活动" }
                        val body = campaignBody(c)
                        val cover = ParentUtil.text(c, "coverUrl").ifBlank { ParentUtil.text(c, "shareImage") }
                        addMediaCard(
                            title,
                            body,
                            cover,
                            "立即领取",
                            {
                                Thread {
                                    try {
                                        val res = api.claimCampaign(campaignId)
                                        // Refreshing the cached portal data is best-effort.
                                        try { ParentPortalCache.apply(api.portal()) } catch (_: Exception) {}
                                        runOnUiThread {
                                            Toast.makeText(this, res.optString("message").ifBlank { "领取成功" }, Toast.LENGTH_SHORT).show()
                                            // The list is reloaded after a claim so it shows the
                                            // server's current state.
                                            reload()
                                        }
                                    } catch (e: Exception) {
                                        runOnUiThread { Toast.makeText(this, UserFacingError.of(e), Toast.LENGTH_SHORT).show() }
                                    }
                                }.start()
                            },
                            "生成海报",
                            {
                                // The poster uses the stored student name, falls back to 家长, and
                                // shows 进行中 when the campaign has no end date.
                                val child = com.ixtenor.parent.SessionManager(this).studentName.ifBlank { "家长" }
                                val expire = c.optString("endAt").take(10).ifBlank { "进行中" }
                                ParentPosterHelper.sharePoster(this, title, body, child, expire, "优惠活动", cover, "campaign")
                            }
                        )
                    }
                }
            } catch (e: Exception) { runOnUiThread { showError(UserFacingError.of(e)) } }
        }.start()
    }

    override fun onSubmit() = reload()
}
