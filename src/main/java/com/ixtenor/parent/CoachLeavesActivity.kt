/*
 * Lists leave requests in three status tabs and lets the user approve or reject pending ones by
 * filling in the hooks of CoachTabListActivity. loadTab fetches a tab's items on a worker thread.
 * onItemAction opens a confirm dialog with an optional remark, and act sends the decision and then
 * calls load() on the UI thread to refresh the list.
 */
package com.ixtenor.parent

import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject

/** 请假申请：待审批 / 已批准 / 已驳回，批准 / 驳回。 */
class CoachLeavesActivity : CoachTabListActivity() {
    override fun titleText(): String = CoachFeature.LEAVES.title
    override fun tabs(): List<Pair<String, String>> =
        listOf("PENDING" to "待审批", "APPROVED" to "已批准", "REJECTED" to "已驳回")
    override fun defaultTab(): String = "PENDING"
    /**
     * Chooses by currentTab; any tab other than PENDING or APPROVED gets the rejected text.
     */
    override fun emptyHint(): String =
        when (currentTab) {
            "PENDING" -> "暂无待审批请假"
            "APPROVED" -> "暂无已批准记录"
            else -> "暂无已驳回记录"
        }

    override fun loadTab(tab: String, callback: (JSONArray) -> Unit, onError: (String) -> Unit) {
        Thread {
            try {
                val res = api.leaves(tab)
                // A response without an items array yields an empty list rather than an error;
                // both callbacks are invoked from this worker thread.
                callback(res.optJSONArray("items") ?: JSONArray())
            } catch (e: Exception) {
                onError(UserFacingError.of(e, "加载失败"))
            }
        }.start()
    }

    /**
     * The row is ignored: actions depend only on the current tab, so approved and rejected rows
     * show none.
     */
    override fun actionProvider(): (JSONObject) -> List<Pair<String, String>> = { _ ->
        if (currentTab == "PENDING") listOf("approve" to "批准", "reject" to "驳回") else emptyList()
    }

    override fun onItemAction(action: String, item: JSONObject) {
        val id = item.optString("id")
        // Falls back to the name field when studentName is absent.
        val name = item.optString("studentName", item.optString("name"))
        // Each action gets its own remark field; the positive button reads it only when tapped,
        // and a blank field is passed on as an empty string.
        val input = EditText(this).apply { hint = "备注（可选）" }
        when (action) {
            "approve" -> AlertDialog.Builder(this)
                .setTitle("批准请假 · $name")
                .setView(input)
                .setPositiveButton("确定批准") { _, _ -> act(id, true, input.text?.toString()) }
                .setNegativeButton("取消", null).show()
            "reject" -> AlertDialog.Builder(this)
                .setTitle("驳回请假 · $name")
                .setView(input)
                .setPositiveButton("确定驳回") { _, _ -> act(id, false, input.text?.toString()) }
                .setNegativeButton("取消", null).show()
        }
    }

    private fun act(id: String, approve: Boolean, remark: String?) {
        Thread {
            try {
                if (approve) api.approveLeave(id, remark) else api.rejectLeave(id, remark)
                runOnUiThread {
                    Toast.makeText(this, if (approve) "已批准" else "已驳回", Toast.LENGTH_SHORT).show()
                    // Reloads the current tab so the list reflects the decision.
                    load()
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }
}
