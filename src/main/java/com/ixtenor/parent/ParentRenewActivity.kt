/*
 * Shows a renewal request form where a parent picks a lesson-card asset and then one of that
 * asset's plans, and submits the pair. setupForm builds two spinners and fills them from the
 * cached portal data that withFreshPortal provides. The assets array and currentPlans hold the
 * rows behind the spinners, so spinner positions map straight to JSON indexes. Choosing an asset
 * calls bindPlans, which swaps in that asset's plans. onSubmit checks both positions against these
 * arrays, then sends the ids on a background thread.
 */
package com.ixtenor.parent

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import org.json.JSONArray

class ParentRenewActivity : ParentFormActivity() {
    /**
     * Portal assets in spinner order; it stays empty until the portal callback runs, and then
     * onSubmit rejects every asset position.
     */
    private var assets = JSONArray()
    /**
     * Plans of the asset selected now, replaced by each bindPlans call, so planIndex in onSubmit
     * always refers to the latest asset choice.
     */
    private var currentPlans = JSONArray()
    private var assetSpinner: Spinner? = null
    private var planSpinner: Spinner? = null

    override fun pageTitle(): String = "\u7eed\u8d39\u7533\u8bf7"
    override fun pageHint(): String = "\u6309\u6b65\u9aa4\u9009\u62e9\u5957\u9910\u63d0\u4ea4\uff0c\u524d\u53f0\u786e\u8ba4\u540e\u751f\u6548"
    override fun submitLabel(): String = "\u63d0\u4ea4\u7eed\u8d39\u7533\u8bf7"

    override fun setupForm() {
        // Submission stays off until portal data arrives and has at least one asset.
        btnSubmit.isEnabled = false
        addGuideCard(
            "\u7eed\u8d39\u600e\u4e48\u64cd\u4f5c",
            listOf(
                "\u9009\u62e9\u8981\u7eed\u8d39\u7684\u8bfe\u65f6\u5361",
                "\u9009\u62e9\u7eed\u8d39\u5957\u9910\u4e0e\u4ef7\u683c",
                "\u70b9\u300c\u63d0\u4ea4\u7eed\u8d39\u7533\u8bf7\u300d",
                "\u7b49\u5f85\u524d\u53f0\u5ba1\u6838\u5e76\u5f15\u5bfc\u7f34\u8d39\uff1b\u7f34\u8d39\u5b8c\u6210\u540e\u8bfe\u65f6\u81ea\u52a8\u5230\u8d26",
            ),
        )
        addLabel("\u2460 \u9009\u62e9\u8bfe\u65f6\u5361")
        assetSpinner = addSpinner()
        addLabel("\u2461 \u9009\u62e9\u5957\u9910")
        planSpinner = addSpinner()
        addBodyText("\u2462 \u786e\u8ba4\u65e0\u8bef\u540e\u63d0\u4ea4\u3002\u63d0\u4ea4\u4e0d\u7b49\u4e8e\u5df2\u7f34\u8d39\uff0c\u9700\u524d\u53f0\u786e\u8ba4\u6536\u8d39\u3002")
        // The first lambda reads the loaded portal; the second gets an error message and keeps
        // submission disabled.
        withFreshPortal({
            val portal = ParentPortalCache.portal
            assets = portal?.optJSONObject("renewables")?.optJSONArray("assets") ?: JSONArray()
            val labels = mutableListOf<String>()
            for (index in 0 until assets.length()) {
                val asset = assets.getJSONObject(index)
                val name = asset.optString("courseName").ifBlank { "\u8bfe\u65f6\u5361" }
                val remain = ParentUtil.remainLessonsText(asset)
                labels.add("$name \u00b7 \u4f59 $remain \u8bfe\u65f6")
            }
            // The placeholder row gives the spinner an entry while assets stays empty, so its
            // position 0 never passes onSubmit's range check.
            if (labels.isEmpty()) {
                labels.add("\u6682\u65e0\u53ef\u7eed\u8d39\u8bfe\u65f6\u5361")
                addSectionCard(
                    "\u6682\u65e0\u53ef\u7eed\u8d39\u8bfe\u65f6\u5361",
                    "\u540d\u4e0b\u6682\u65e0\u53ef\u7eed\u8d39\u8d44\u4ea7\uff0c\u8bf7\u8054\u7cfb\u524d\u53f0\u5f00\u901a\u6216\u786e\u8ba4\u8bfe\u65f6\u5361\u72b6\u6001\u3002",
                    container = formFields,
                )
            }
            assetSpinner?.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                labels,
            )
            assetSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Picking asset 1 with three plans sets currentPlans to those three, so plan
                    // positions 0 to 2 become valid.
                    bindPlans(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            // Fills the plan spinner at once for the first asset instead of waiting for the
            // listener.
            bindPlans(0)
            btnSubmit.isEnabled = assets.length() > 0
        }, { message ->
            showError(message)
            btnSubmit.isEnabled = false
        })
    }

    private fun bindPlans(index: Int) {
        currentPlans = JSONArray()
        val labels = mutableListOf<String>()
        // An index outside assets, as with no assets, leaves currentPlans empty and shows only the
        // placeholder.
        if (index in 0 until assets.length()) {
            val asset = assets.getJSONObject(index)
            currentPlans = asset.optJSONArray("plans") ?: JSONArray()
            for (i in 0 until currentPlans.length()) {
                val plan = currentPlans.getJSONObject(i)
                labels.add("${plan.optString("name")} \u00b7 \u00a5${ParentUtil.money(plan.optDouble("price", 0.0))}")
            }
        }
        // The placeholder keeps the spinner non-empty, but with currentPlans empty onSubmit treats
        // its row as no selection.
        if (labels.isEmpty()) labels.add("\u6682\u65e0\u5957\u9910")
        planSpinner?.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            labels,
        )
    }

    override fun onSubmit() {
        val assetIndex = assetSpinner?.selectedItemPosition ?: -1
        val planIndex = planSpinner?.selectedItemPosition ?: -1
        // Placeholder rows fail here because the matching array has length 0.
        if (assetIndex < 0 || assetIndex >= assets.length() || planIndex < 0 || planIndex >= currentPlans.length()) {
            showError("\u8bf7\u9009\u62e9\u8bfe\u65f6\u5361\u4e0e\u5957\u9910")
            return
        }
        val assetId = assets.getJSONObject(assetIndex).optString("id")
        val planId = currentPlans.getJSONObject(planIndex).optString("id")
        // Disabling first blocks duplicate requests while the call is running.
        btnSubmit.isEnabled = false
        // The API call runs off the UI thread, and every view update is sent back through
        // runOnUiThread.
        Thread {
            try {
                api.createRenewal(assetId, planId)
                runOnUiThread {
                    finishOk("\u7533\u8bf7\u5df2\u63d0\u4ea4\uff0c\u8bf7\u8054\u7cfb\u524d\u53f0\u5b8c\u6210\u7f34\u8d39")
                }
            } catch (exception: Exception) {
                runOnUiThread {
                    // After a failure the button is turned back on so the user can try again.
                    btnSubmit.isEnabled = true
                    showError(UserFacingError.of(exception))
                }
            }
        }.start()
    }
}
