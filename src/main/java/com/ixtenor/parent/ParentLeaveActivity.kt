/*
 * A leave-request screen that plugs into ParentFormActivity's hooks: setupForm builds the fields,
 * onSubmit sends a request, and loadList shows past records. setupForm first checks the "leave"
 * feature flag and, when it is on, starts a background load that fills both the shared assets
 * array and the course-card spinner. onSubmit maps the spinner choice back into that same array,
 * so the two must stay in the same order. Every network call runs on a plain Thread, and all view
 * changes are posted back with runOnUiThread.
 */
package com.ixtenor.parent

import android.app.DatePickerDialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import java.util.Calendar
import org.json.JSONArray

class ParentLeaveActivity : ParentFormActivity() {

    private var startEt: EditText? = null
    private var endEt: EditText? = null
    private var reasonEt: EditText? = null
    private var assetSpinner: Spinner? = null
    /**
     * Filled by the loader thread in setupForm. Spinner position p maps to index p - 1, because
     * position 0 is the "不指定" entry.
     */
    private var assets = JSONArray()

    override fun pageTitle() = "在线请假"
    override fun pageHint() = "提交后由教练/前台审批"

    override fun setupForm() {
        // When the feature is off, only a notice card is shown and submit is hidden. The field
        // references then stay null and the list still loads.
        if (!ParentPortalCache.featureOn("leave")) {
            addSectionCard("功能未开放", "当前校区暂未开启在线请假，请联系前台。", container = formFields)
            btnSubmit.visibility = View.GONE
            return
        }
        addLabel("课时卡（可选）")
        assetSpinner = addSpinner()

        addLabel("开始日期")
        startEt = addEdit("选择开始日期")
        // Turning focus off makes a tap open the date picker instead of the keyboard, so the text
        // only ever comes from the picker.
        startEt?.isFocusable = false
        startEt?.setOnClickListener {
            val c = Calendar.getInstance()
            // DatePickerDialog months are zero-based, hence m + 1. For example, m = 2 and d = 5
            // become "-03-05" after the four-digit year. The picker opens on today's date.
            DatePickerDialog(this, { _, y, m, d ->
                startEt?.setText(String.format("%04d-%02d-%02d", y, m + 1, d))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }

        addLabel("结束日期")
        endEt = addEdit("选择结束日期")
        endEt?.isFocusable = false
        endEt?.setOnClickListener {
            val c = Calendar.getInstance()
            DatePickerDialog(this, { _, y, m, d ->
                endEt?.setText(String.format("%04d-%02d-%02d", y, m + 1, d))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }

        addLabel("请假原因")
        reasonEt = addEdit("请填写原因", false)

        // Any failure here is swallowed: the spinner then gets no adapter, and assets keeps
        // whatever it last held.
        Thread {
            try {
                assets = api.bookingMeta().optJSONArray("assets") ?: JSONArray()
                val names = mutableListOf("不指定")
                for (i in 0 until assets.length()) {
                    val a = assets.getJSONObject(i)
                    // Each label is the course name followed by the leave-quota text in full-width
                    // parentheses. The names list keeps the same order as assets.
                    names.add(a.optString("courseName") + "（" + ParentUtil.leaveQuotaLabel(a) + "）")
                }
                runOnUiThread {
                    assetSpinner?.adapter =
                        ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    override fun onSubmit() {
        val start = startEt?.text?.toString()?.trim().orEmpty()
        val end = endEt?.text?.toString()?.trim().orEmpty()
        val reason = reasonEt?.text?.toString()?.trim().orEmpty()
        if (start.isBlank() || end.isBlank() || reason.isBlank()) {
            showError("请完整填写日期与原因")
            return
        }
        var assetId: String? = null
        // Example: position 2 selects assets[1]. Position 0, or a position that is out of range
        // for assets, leaves assetId null.
        val pos = assetSpinner?.selectedItemPosition ?: 0
        if (pos > 0 && pos - 1 < assets.length()) {
            assetId = assets.getJSONObject(pos - 1).optString("id")
        }
        // Submit stays disabled while the request runs. It is re-enabled only on failure; on
        // success the page is finished.
        btnSubmit.isEnabled = false
        showError(null)
        Thread {
            try {
                api.createLeave(dayStartIso(start), dayEndIso(end), reason, assetId)
                runOnUiThread { finishOk("请假已提交") }
            } catch (e: Exception) {
                runOnUiThread {
                    btnSubmit.isEnabled = true
                    showError(UserFacingError.of(e))
                }
            }
        }.start()
    }

    override fun loadList() {
        showStatus("正在同步请假记录…", true)
        Thread {
            try {
                // A missing "items" array is treated as empty.
                val items = api.leaves().optJSONArray("items") ?: JSONArray()
                runOnUiThread {
                    hideStatus()
                    formList.removeAllViews()
                    setListTitle("请假记录")
                    if (items.length() == 0) {
                        addSectionCard("请假记录", "暂无记录")
                        // This labeled return leaves only the UI lambda, so the empty state shows
                        // a single card.
                        return@runOnUiThread
                    }
                    for (i in 0 until items.length()) {
                        val record = items.getJSONObject(i)
                        val reason = record.optString("reason").ifBlank { "未填写原因" }
                        addSectionCard(
                            ParentUtil.formatDateTime(record.optString("startAt")) + " 起",
                            "至 " + ParentUtil.formatDateTime(record.optString("endAt")) + "\n" + reason,
                            badge = ParentUtil.leaveLabel(record.optString("status"))
                        )
                    }
                }
            } catch (e: Exception) {
                // On failure the list is cleared and replaced by one card holding the error text,
                // or the given fallback message.
                runOnUiThread {
                    hideStatus()
                    formList.removeAllViews()
                    setListTitle("请假记录")
                    addSectionCard("请假记录", UserFacingError.of(e, "记录加载失败，请稍后重试"))
                }
            }
        }.start()
    }
}
