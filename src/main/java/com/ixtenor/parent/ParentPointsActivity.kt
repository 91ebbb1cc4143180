/*
 * Shows the parent's point balance and a list of redeemable gifts, and lets each gift be redeemed
 * with one tap. setupForm hides the submit button and calls reload. reload fetches the balance and
 * the items on a background thread, then on the UI thread rebuilds the guide card, the balance
 * label and one media card per gift. Each card's action redeems the gift on another thread,
 * refreshes ParentPortalCache from the portal response, toasts any returned code and reloads the
 * page.
 */
package com.ixtenor.parent

import android.view.View
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/** 家长端积分兑换礼品/优惠券（余额 + 礼品列表 + 兑换码）。 */
class ParentPointsActivity : ParentFormActivity() {
    override fun pageTitle(): String = "积分礼品"

    override fun pageHint(): String = "用积分兑换礼品或优惠券"

    override fun submitLabel(): String = "刷新"

    override fun setupForm() {
        // The refresh button stays hidden, so the page reloads when it opens and after each
        // successful redemption.
        btnSubmit.visibility = View.GONE
        reload()
    }

    /**
     * Any type other than COUPON or PERK, including the GIFT default that giftBody passes, is
     * labelled as a physical gift.
     */
    private fun giftTypeLabel(type: String): String = when (type) {
        "COUPON" -> "优惠券"
        "PERK" -> "权益"
        else -> "实物礼品"
    }

    private fun giftBody(g: JSONObject): String {
        val type = ParentUtil.text(g, "type", "GIFT")
        val desc = ParentUtil.text(g, "description")
        val stock = g.optInt("stock")
        val faceValue = g.optDouble("faceValue", 0.0)
        return buildString {
            append("类型：").append(giftTypeLabel(type)).append("\n")
            append("所需积分：").append(g.optInt("pointsCost")).append("\n")
            // A negative stock means unlimited: -1 shows 不限, while 5 shows 5.
            append("库存：").append(if (stock < 0) "不限" else stock.toString())
            // Face value appears only for coupons with a positive amount, so a PERK with faceValue
            // 20 shows none.
            if (type == "COUPON" && faceValue > 0) {
                append("\n券面值：¥").append(ParentUtil.money(faceValue))
            }
            if (desc.isNotBlank()) append("\n简介：").append(desc)
            append("\n兑换后请到前台领取/核销")
        }
    }

    fun reload() {
        Thread {
            try {
                val data = api.pointGifts()
                // A missing items array becomes empty, so the empty-state card is shown instead of
                // throwing.
                val items = data.optJSONArray("items") ?: JSONArray()
                val balance = data.optInt("balance", 0)
                runOnUiThread {
                    // Both containers are cleared before rebuilding, so repeated reloads never
                    // stack duplicate cards.
                    formFields.removeAllViews()
                    formList.removeAllViews()
                    setFormCardVisible(true)
                    addGuideCard(
                        "兑换说明",
                        listOf(
                            "确认当前积分是否足够",
                            "选择礼品点「立即兑换」",
                            "实物/优惠券请按提示到前台领取或核销"
                        )
                    )
                    addLabel("当前积分：$balance")
                    setListTitle("可兑换礼品")
                    if (items.length() == 0) {
                        addSectionCard("礼品", "暂无可兑换礼品")
                    }
                    for (i in 0 until items.length()) {
                        val g = items.getJSONObject(i)
                        // gid is captured per iteration, so each card's click redeems its own
                        // gift.
                        val gid = g.optString("id")
                        val name = g.optString("name").ifBlank { "礼品" }
                        addMediaCard(
                            name,
                            giftBody(g),
                            ParentUtil.text(g, "coverUrl"),
                            "立即兑换（${g.optInt("pointsCost")}积分）"
                        ) {
                            Thread {
                                try {
                                    val res = api.redeemGift(gid)
                                    // A failed cache refresh is swallowed so that the success of
                                    // the redemption is still reported and the page reloads.
                                    try {
                                        ParentPortalCache.apply(api.portal())
                                    } catch (_: Exception) {
                                    }
                                    runOnUiThread {
                                        // couponCode is preferred and fulfillCode is the fallback.
                                        // If both are blank, the toast omits the code.
                                        val code = ParentUtil.text(res, "couponCode").ifBlank {
                                            ParentUtil.text(res, "fulfillCode")
                                        }
                                        Toast.makeText(
                                            this,
                                            if (code.isNotBlank()) "兑换成功，码：$code" else "兑换成功",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        reload()
                                    }
                                } catch (e: Exception) {
                                    // This is reached when redeemGift fails. There is no reload,
                                    // so the list is left unchanged.
                                    runOnUiThread { Toast.makeText(this, UserFacingError.of(e), Toast.LENGTH_SHORT).show() }
                                }
                            }.start()
                        }
                    }
                }
            } catch (e: Exception) {
                // Views are cleared only on success, so a failed load leaves the previous content
                // under the error.
                runOnUiThread { showError(UserFacingError.of(e)) }
            }
        }.start()
    }

    override fun onSubmit() = reload()
}
