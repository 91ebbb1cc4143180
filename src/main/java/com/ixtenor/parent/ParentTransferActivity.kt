/*
 * Builds a form for requesting a campus transfer or a class change, plus a list of past requests.
 * setupForm checks the feature flag, lays out the fields, then loads campuses and classes on a
 * worker thread and fills the spinners on the UI thread. The loaded arrays are kept in fields so
 * onSubmit can turn each spinner position back into an id. The mode flag set by the type spinner
 * decides which request is sent.
 */
package com.ixtenor.parent

import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray

class ParentTransferActivity : ParentFormActivity() {
    /**
     * True when the type spinner is on its first entry (campus change); refreshModeVisibility and
     * onSubmit read it to pick a branch.
     */
    private var modeCampus = true
    private var currentCampusLine: TextView? = null
    /**
     * These arrays keep the server lists in the same order as their spinner items, so a spinner
     * position is also an index into the array. They start empty, so onSubmit's length checks also
     * hold before loading finishes.
     */
    private var campuses = JSONArray()
    private var myClasses = JSONArray()
    private var targetClasses = JSONArray()
    private var campusSpinner: Spinner? = null
    private var fromClassSpinner: Spinner? = null
    private var toClassSpinner: Spinner? = null
    private var reasonEt: EditText? = null

    override fun pageTitle() = "转校 / 调班"
    override fun pageHint() = "提交后由前台审核；结果会发回执消息，无需在待办里等待"
    override fun submitLabel() = "提交申请"

    override fun setupForm() {
        // Closes the screen before any form is built when the portal cache reports the feature as
        // off.
        if (!ParentPortalCache.featureOn("transfer")) {
            Toast.makeText(this, "转校调班功能暂未开放", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        addGuideCard(
            "办理说明",
            listOf(
                "更换校区：选择目标校区并说明原因",
                "调换班级：仅限同校区内班级互调",
                "跨校区请先转校，到新校区后再调班",
                "审批结果会推送到消息中心",
            )
        )
        addLabel("申请类型")
        val spType = addSpinner()
        spType.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("更换校区", "调换班级"))
        currentCampusLine = addBodyText("当前校区：加载中…")
        addLabel("目标校区")
        campusSpinner = addSpinner()
        addLabel("原班级")
        fromClassSpinner = addSpinner()
        addLabel("目标班级")
        toClassSpinner = addSpinner()
        reasonEt = addEdit("申请原因（可选）", false)

        spType.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                modeCampus = pos == 0
                refreshModeVisibility()
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        // Called once here as well, so the enabled state matches modeCampus before the listener
        // first fires.
        refreshModeVisibility()

        // The metadata request runs off the main thread; every view and field update is posted
        // back with runOnUiThread.
        Thread {
            try {
                val meta = api.transferMeta()
                runOnUiThread {
                    val stu = meta.optJSONObject("student")
                    currentCampusLine?.text = "当前校区：${ParentUtil.text(stu, "campusName").ifBlank { "未分配" }}"
                    campuses = meta.optJSONArray("campuses") ?: JSONArray()
                    myClasses = meta.optJSONArray("myClasses") ?: JSONArray()
                    targetClasses = meta.optJSONArray("targetClasses") ?: JSONArray()
                    // An empty list gets one placeholder item so the spinner is never blank. The
                    // placeholder has no matching array entry, which onSubmit handles by checking
                    // the array length first.
                    campusSpinner?.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                        (0 until campuses.length()).map { campuses.getJSONObject(it).optString("name") }
                            .ifEmpty { listOf("暂无其他校区") })
                    fromClassSpinner?.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                        (0 until myClasses.length()).map { myClasses.getJSONObject(it).optString("name") }
                            .ifEmpty { listOf("暂无班级") })
                    toClassSpinner?.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                        (0 until targetClasses.length()).map {
                            val o = targetClasses.getJSONObject(it)
                            val room = ParentUtil.text(o, "classroom")
                            val name = o.optString("name")
                            // Adds the classroom in full-width brackets when present; for example,
                            // name 3A with classroom 201 shows as 3A（201）.
                            if (room.isBlank()) name else "$name（$room）"
                        }.ifEmpty { listOf("暂无可调班级") })
                }
            } catch (e: Exception) {
                runOnUiThread { showError(UserFacingError.of(e)) }
            }
        }.start()
    }

    /**
     * Only the active mode's spinners stay enabled: campus mode enables just the target campus,
     * and class mode enables the two class spinners.
     */
    private fun refreshModeVisibility() {
        campusSpinner?.isEnabled = modeCampus
        fromClassSpinner?.isEnabled = !modeCampus
        toClassSpinner?.isEnabled = !modeCampus
    }

    override fun loadList() = withFreshPortal {
        formList.removeAllViews()
        // Records come from the cached portal JSON, not from the metadata request; a missing or
        // empty array shows only the empty title.
        val items = ParentPortalCache.portal?.optJSONArray("transferRequests")
        if (items == null || items.length() == 0) {
            setListTitle("暂无转校/调班记录")
            return@withFreshPortal
        }
        setListTitle("申请记录")
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val head = if (ParentUtil.text(item, "kind") == "CAMPUS") "转校" else "调班"
            // Status is compared upper-cased, so approved and APPROVED both get the approved
            // label; any other value is shown as its raw text.
            val statusKey = ParentUtil.text(item, "status").uppercase()
            val statusLabel = when (statusKey) {
                "APPROVED" -> "已通过"
                "REJECTED" -> "已驳回"
                "PENDING" -> "处理中"
                else -> ParentUtil.text(item, "status")
            }
            addSectionCard(
                "$head · $statusLabel",
                "${ParentUtil.text(item, "fromName")} → ${ParentUtil.text(item, "toName")}\n${ParentUtil.text(item, "reason")}",
            )
        }
    }

    override fun onSubmit() {
        val reason = reasonEt?.text?.toString()?.trim().orEmpty()
        // Stays disabled for the whole request to block a second submit. It is re-enabled only on
        // failure, because success ends through finishOk.
        btnSubmit.isEnabled = false
        Thread {
            try {
                if (modeCampus) {
                    // Thrown as ApiException so the catch block below reports it through the same
                    // error path as server failures.
                    if (campuses.length() == 0) throw ApiException("暂无其他校区可选")
                    val idx = campusSpinner?.selectedItemPosition ?: 0
                    val targetId = campuses.getJSONObject(idx).optString("id")
                    // A blank reason is sent as null rather than as an empty string.
                    api.createCampusTransfer(targetId, reason.ifBlank { null })
                    runOnUiThread { finishOk("转校申请已提交") }
                } else {
                    if (myClasses.length() == 0 || targetClasses.length() == 0) {
                        throw ApiException("暂无可调班级")
                    }
                    // A missing spinner falls back to position 0, which the length check above
                    // guarantees exists.
                    val fromId = myClasses.getJSONObject(fromClassSpinner?.selectedItemPosition ?: 0).optString("id")
                    val toId = targetClasses.getJSONObject(toClassSpinner?.selectedItemPosition ?: 0).optString("id")
                    api.createClassChange(fromId, toId, reason.ifBlank { null })
                    runOnUiThread { finishOk("调班申请已提交") }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnSubmit.isEnabled = true
                    showError(UserFacingError.of(e))
                }
            }
        }.start()
    }
}
