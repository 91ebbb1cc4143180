/*
 * Lists a parent's unpaid arrears from the cached portal JSON and offers two ways to pay: scanning
 * the venue's payment QR codes, or starting an online payment for a single arrear. setupForm
 * refreshes the portal and then calls renderPay, which rebuilds the whole form from
 * ParentPortalCache.portal. createPay requests a payment on a worker thread, stores payNo and
 * shows the returned QR image. onSubmit later uses that payNo to query the status. The submit
 * button stays hidden until a payment has been created, and its enabled flag also blocks
 * overlapping createPay requests.
 */
package com.ixtenor.parent

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

class ParentPayActivity : ParentFormActivity() {

    /**
     * Set by createPay and read by onSubmit. renderPay clears it, so after a re-render a new
     * payment must be started before the status can be refreshed.
     */
    private var payNo: String? = null
    /**
     * Created on the first successful createPay that returns a QR URL and reused after that.
     * renderPay resets it because removeAllViews detaches the old view.
     */
    private var onlineQrView: ImageView? = null

    override fun pageTitle() = "欠费缴费"
    override fun pageHint() = "按步骤完成支付，到账后前台确认"
    override fun submitLabel() = "我已支付，刷新状态"

    override fun setupForm() {
        btnSubmit.visibility = View.GONE
        // renderPay runs on both outcomes. After an error, the page is drawn from whatever the
        // cache already holds.
        withFreshPortal(
            onReady = { renderPay() },
            onError = { showError(it); renderPay() }
        )
    }

    /**
     * Safe to call repeatedly: it clears both containers and the payment state before reading the
     * cache again.
     */
    private fun renderPay() {
        formFields.removeAllViews()
        formList.removeAllViews()
        setListTitle(null)
        setFormCardVisible(true)
        onlineQrView = null
        payNo = null
        val p = ParentPortalCache.portal
        val arrears = p?.optJSONObject("arrears")
        val items = arrears?.optJSONArray("items") ?: JSONArray()
        val mp = p?.optJSONObject("merchantPay")
        val total = arrears?.optDouble("remainAmount", 0.0) ?: 0.0
        // True when merchantPay exists and any one of the three flags is set. It chooses the guide
        // text, whether each arrear gets a pay button, and whether the no-QR fallback text
        // appears.
        val onlinePay = mp != null && (mp.optBoolean("wechatOn") || mp.optBoolean("alipayOn") || mp.optBoolean("mock"))
        addGuideCard(
            "缴费怎么操作",
            listOf(
                "确认下方欠费金额与订单信息",
                if (onlinePay) "可点「在线支付」生成付款码，或直接扫馆方收款码" else "使用下方馆方微信/支付宝收款码转账",
                "转账备注务必填写学员姓名",
                "支付完成后告知前台核对到账"
            )
        )

        // With no items, the method returns before the amount banner and the QR section are added.
        if (items.length() == 0) {
            addSectionCard("当前无欠费", "没有待缴订单。如有疑问请联系前台核对。", container = formFields)
            btnSubmit.visibility = View.GONE
            return
        }

        // The count falls back to the number of items; for example, three items with no "count"
        // field give "3 笔待缴".
        addAmountBanner(
            "¥${ParentUtil.money(total)}",
            "${arrears?.optInt("count", items.length()) ?: items.length()} 笔待缴 · 支付后请联系前台确认"
        )
        addLabel("欠费明细")
        for (i in 0 until items.length()) {
            val arrear = items.getJSONObject(i)
            val arrearId = arrear.optString("id")
            val amt = arrear.optDouble("remainAmount", 0.0)
            val title = ParentUtil.text(arrear, "title", "课程欠费")
            val no = ParentUtil.text(arrear, "orderNo")
            val detail = buildString {
                append("应付 ¥${ParentUtil.money(amt)}")
                if (no.isNotBlank()) append("\n订单号 $no")
                val r = ParentUtil.text(arrear, "remark")
                if (r.isNotBlank()) append("\n").append(r)
            }
            if (onlinePay) {
                // Each card's button passes its own arrear id, together with the merchantPay
                // object captured above, to createPay.
                addSectionCard(title, detail, "在线支付 ¥${ParentUtil.money(amt)}", { createPay(arrearId, mp) }, container = formFields)
            } else {
                addSectionCard(title, "$detail\n请扫下方收款码支付", container = formFields)
            }
        }

        // The venue QR codes are shown whether or not online payment is on. The "not configured"
        // text appears only when there are no codes and no online payment.
        val qrs = p?.optJSONArray("paymentQrs") ?: JSONArray()
        if (qrs.length() > 0) {
            addLabel("馆方收款码（推荐）")
            addBodyText("打开微信/支付宝扫一扫 → 备注写学员姓名 → 支付后联系前台")
            // Converts dp to pixels; at density 2.0 the 16dp padding becomes 32px and the minimum
            // height becomes 360px.
            val density = resources.displayMetrics.density
            for (i in 0 until qrs.length()) {
                val qr = qrs.getJSONObject(i)
                val name = ParentUtil.text(qr, "name", "收款码")
                val tip = ParentUtil.text(qr, "tip")
                addLabel(name)
                if (tip.isNotBlank()) addBodyText(tip)
                val url = absoluteMediaUrl(ParentUtil.text(qr, "imageUrl"))
                // A path that resolves to a blank URL gets a text notice instead of an image.
                if (url.isBlank()) {
                    addBodyText("收款码图片暂不可用，请联系前台")
                    continue
                }
                val iv = ImageView(this).apply {
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setBackgroundResource(R.drawable.bg_qr_frame)
                    val pad = (16 * density).toInt()
                    setPadding(pad, pad, pad, pad)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = (6 * density).toInt()
                        bottomMargin = (14 * density).toInt()
                    }
                    minimumHeight = (180 * density).toInt()
                }
                formFields.addView(iv)
                // If loading fails, the placeholder view is removed and a text message naming the
                // code is added instead.
                loadRemoteBitmap(url, iv) {
                    formFields.removeView(iv)
                    addBodyText("「${name}」图片加载失败，请截图发给前台或到馆缴费")
                }
            }
        } else if (!onlinePay) {
            addBodyText("暂未配置收款码，请到前台线下缴费")
        }
    }

    private fun createPay(arrearId: String, mp: JSONObject?) {
        // Channels are tried in a fixed order: when both WeChat and Alipay are on, "wechat-pay"
        // wins.
        val channel = when {
            mp?.optBoolean("wechatOn") == true -> "wechat-pay"
            mp?.optBoolean("alipayOn") == true -> "alipay"
            mp?.optBoolean("mock") == true -> "mock"
            else -> {
                // No channel is available, so only the hint is shown; the button state and payNo
                // stay unchanged.
                showError(mp?.optString("hint") ?: "未开通在线支付，请扫收款码")
                return
            }
        }
        // Re-enabled on both the success and failure paths, so a failed request can be retried.
        // While it is disabled a request is in flight, and another pay tap is ignored.
        if (!btnSubmit.isEnabled) return
        btnSubmit.isEnabled = false
        // The network call runs off the UI thread, and every view change is posted back through
        // runOnUiThread.
        Thread {
            try {
                val o = api.createPay(arrearId, channel)
                // Written on the worker thread before the UI post. A blank payNo makes a later
                // onSubmit refuse to query.
                payNo = o.optString("payNo")
                val qrUrl = absoluteMediaUrl(o.optString("qrImageUrl"))
                runOnUiThread {
                    btnSubmit.visibility = View.VISIBLE
                    btnSubmit.isEnabled = true
                    showError(
                        o.optString("hint").ifBlank { "请完成支付后点下方「我已支付，刷新状态」" }
                    )
                    if (qrUrl.isNotBlank()) {
                        val d = resources.displayMetrics.density
                        // A second payment reuses the same view and only reloads its image. If the
                        // new response has no QR URL, the previous image stays.
                        if (onlineQrView == null) {
                            onlineQrView = ImageView(this).apply {
                                adjustViewBounds = true
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                layoutParams = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply { topMargin = (8 * d).toInt() }
                            }
                            formFields.addView(onlineQrView)
                        }
                        onlineQrView?.visibility = View.VISIBLE
                        onlineQrView?.let { loadRemoteBitmap(qrUrl, it) }
                    }
                    // The mock channel settles the payment straight away on another thread and
                    // closes the page with success.
                    if (channel == "mock") {
                        val pn = payNo
                        if (!pn.isNullOrBlank()) {
                            Thread {
                                try {
                                    api.mockPay(pn)
                                    runOnUiThread { finishOk("支付成功") }
                                } catch (e: Exception) {
                                    runOnUiThread { showError(UserFacingError.of(e)) }
                                }
                            }.start()
                        }
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnSubmit.isEnabled = true
                    showError(UserFacingError.of(e))
                }
            }
        }.start()
    }

    /**
     * Requires a payNo from createPay. Scanning a venue QR code alone never sets one, so that path
     * ends at this error.
     */
    override fun onSubmit() {
        val pn = payNo
        if (pn.isNullOrBlank()) {
            showError("请先发起在线支付，或扫收款码后联系前台")
            return
        }
        Thread {
            try {
                val payInfo = api.queryPay(pn)
                runOnUiThread {
                    // Only the exact status "PAID" finishes the page; any other status shows the
                    // server hint or a default retry message.
                    if (payInfo.optString("status") == "PAID") {
                        finishOk("已到账")
                    } else {
                        showError(payInfo.optString("hint").ifBlank { "尚未到账，请稍后刷新或联系前台" })
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { showError(UserFacingError.of(e)) }
            }
        }.start()
    }
}
