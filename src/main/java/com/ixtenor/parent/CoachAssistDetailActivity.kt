/*
 * Shows one field-assist task, looked up by the taskId and kind intent extras, and lets the coach
 * acknowledge it, check in, upload site photos, register leads, tick checklist items and submit a
 * completion summary. load() fetches the detail JSON on a background thread and hands it to
 * bind(), which fills the views, rebuilds the role chips and checklist, and sets button labels
 * from the phase. Acknowledge, check-in and photo upload call load() again after success, so the
 * screen is redrawn from the server's answer. Each network call runs on a plain Thread and posts
 * its outcome back with runOnUiThread. Checklist changes are saved as soon as they are made, and
 * the savingTasks/tasksToggledWhileSaving pair folds rapid toggles into follow-up saves.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import org.json.JSONObject

/** Coach field assist task detail; actions depend on the task kind. */
class CoachAssistDetailActivity : AppCompatActivity() {
    /**
     * Created in onCreate only after the taskId check passes, so every action below can rely on it
     * being initialised.
     */
    private lateinit var api: CoachApi
    private lateinit var imagePicker: CoachImagePicker
    /**
     * True from the start of persistTasks until its worker posts back; while it is true, checkbox
     * toggles only raise tasksToggledWhileSaving instead of starting another save.
     */
    private var savingTasks = false
    // A toggle made while a save is in flight; the whole checked set is saved again when that save ends.
    private var tasksToggledWhileSaving = false

    /**
     * An empty value makes onCreate finish at once; every API call is keyed by this id together
     * with kind.
     */
    private var taskId = ""
    /**
     * Passed to every API call. It starts from the intent extra, falls back to "marketing", and is
     * replaced by the server's value in bind.
     */
    private var kind = "marketing"
    private var taskName = ""
    /**
     * Last detail JSON received; it is assigned on the worker thread in load before bind runs.
     */
    private var detail = JSONObject()
    private var suppressResumeReload = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        taskId = intent.getStringExtra("taskId").orEmpty()
        // A missing or blank extra both give the "marketing" default.
        kind = intent.getStringExtra("kind").takeUnless { it.isNullOrBlank() } ?: "marketing"
        taskName = intent.getStringExtra("taskName").orEmpty()
        // Returns before setContentView, so no layout, API client or listeners are set up for a
        // task without an id.
        if (taskId.isBlank()) { finish(); return }
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_assist_detail)
        // Uses the name from the intent until bind replaces it with the server's name.
        CoachPage.bindHeader(this, taskName.ifBlank { "活动协助" })
        imagePicker = CoachImagePicker(this, api, "albums")

        findViewById<MaterialButton>(R.id.btnAssistAck).setOnClickListener { ack() }
        findViewById<MaterialButton>(R.id.btnAssistArrive).setOnClickListener { arrive() }
        findViewById<MaterialButton>(R.id.btnAssistPhoto).setOnClickListener { pickPhoto() }
        findViewById<MaterialButton>(R.id.btnAssistLead).setOnClickListener { showLeadDialog() }
        // Starting listener only; bind replaces it with either the competition roster or the leads
        // screen, depending on kind.
        findViewById<MaterialButton>(R.id.btnAssistTrial).setOnClickListener {
            startActivity(Intent(this, CoachLeadsActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnAssistComplete).setOnClickListener { complete() }
        // Both buttons stay tappable in every phase; bind re-enables them too and only changes
        // their labels.
        findViewById<MaterialButton>(R.id.btnAssistAck).isEnabled = true
        findViewById<MaterialButton>(R.id.btnAssistArrive).isEnabled = true
        load()
    }

    override fun onResume() {
        super.onResume()
        if (suppressResumeReload) {
            suppressResumeReload = false
        }
    }

    /**
     * Returns the text of the first checked chip, for example "B" when chips A and B exist and
     * only B is checked; returns an empty string when no chip is checked or there are none.
     */
    private fun selectedRole(): String {
        val chips = findViewById<ChipGroup>(R.id.assistRoleChips)
        for (i in 0 until chips.childCount) {
            val chip = chips.getChildAt(i) as? Chip
            if (chip != null && chip.isChecked) return chip.text?.toString().orEmpty()
        }
        return ""
    }

    /**
     * Gathers the tag ids of checked boxes. The placeholder TextView shown for an empty checklist
     * is skipped because it is not a CheckBox, and boxes with a blank tag are left out.
     */
    private fun checkedTaskIds(): JSONArray {
        val wrap = findViewById<LinearLayout>(R.id.assistChecklist)
        val arr = JSONArray()
        for (i in 0 until wrap.childCount) {
            val cb = wrap.getChildAt(i) as? CheckBox ?: continue
            val id = cb.tag as? String
            if (cb.isChecked && !id.isNullOrBlank()) arr.put(id)
        }
        return arr
    }

    /**
     * On any failure it shows a toast and closes the activity, and this also applies to the
     * reloads triggered after ack, check-in and photo upload.
     */
    private fun load() {
        Thread {
            try {
                detail = api.assistDetail(taskId, kind)
                runOnUiThread { bind(detail) }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, UserFacingError.of(e, "加载失败"), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }.start()
    }

    private fun bind(d: JSONObject) {
        // optString with a fallback keeps the current kind and name when the response lacks those
        // keys.
        kind = d.optString("kind", kind)
        taskName = d.optString("name", taskName)
        CoachPage.bindHeader(this, taskName.ifBlank { "活动协助" })
        findViewById<TextView>(R.id.assistDetailTitle).text = taskName
        val phase = d.optString("phase")
        val badge = findViewById<TextView>(R.id.assistDetailBadge)
        // The badge shows phaseLabel, or the raw status when phaseLabel is blank. Its colour
        // depends only on phase: DONE is success, ARRIVED is info, and anything else is warning.
        badge.text = d.optString("phaseLabel").ifBlank { d.optString("status") }
        when (phase) {
            "DONE" -> {
                badge.setBackgroundResource(R.drawable.bg_status_success)
                badge.setTextColor(getColor(R.color.success))
            }
            "ARRIVED" -> {
                badge.setBackgroundResource(R.drawable.bg_status_info)
                badge.setTextColor(getColor(R.color.primary))
            }
            else -> {
                badge.setBackgroundResource(R.drawable.bg_status_warning)
                badge.setTextColor(getColor(R.color.warning))
            }
        }
        findViewById<TextView>(R.id.assistDetailMeta).text =
            "${d.optString("type")} · ${CoachUtil.formatDateTime(d.optString("startAt"))}"
        val placeTv = findViewById<TextView>(R.id.assistDetailPlace)
        val place = d.optString("place")
        if (place.isBlank()) { placeTv.visibility = View.GONE }
        else { placeTv.visibility = View.VISIBLE; placeTv.text = "地点：$place" }
        findViewById<TextView>(R.id.assistDetailNote).text =
            d.optString("assistNote").ifBlank { "请按活动要求协助执行" }

        // A missing progress object is treated as empty, so the saved role, counts and summary all
        // come out blank.
        val progress = d.optJSONObject("progress") ?: JSONObject()
        val roles = d.optJSONArray("roles") ?: JSONArray()
        renderRoles(roles, progress.optString("role"))
        renderChecklist(d.optJSONArray("checklist") ?: JSONArray())

        val counts = progress.optJSONObject("counts")
        // Zero or missing counts leave the field empty rather than showing "0"; for example
        // parents 3 shows "3", and parents 0 shows "". complete() reads an empty field back as 0.
        findViewById<TextInputEditText>(R.id.inputCountParents).setText(
            counts?.optInt("parents", 0)?.takeIf { it > 0 }?.toString().orEmpty()
        )
        findViewById<TextInputEditText>(R.id.inputCountTrials).setText(
            counts?.optInt("trials", 0)?.takeIf { it > 0 }?.toString().orEmpty()
        )
        findViewById<TextInputEditText>(R.id.inputCountIntents).setText(
            counts?.optInt("intents", 0)?.takeIf { it > 0 }?.toString().orEmpty()
        )
        findViewById<TextInputEditText>(R.id.inputAssistSummary).setText(progress.optString("summary"))

        val photos = d.optJSONArray("photos") ?: JSONArray()
        findViewById<TextView>(R.id.assistPhotoHint).text =
            if (photos.length() > 0) "已上传 ${photos.length()} 张现场图（写入活动相册）"
            else "尚未上传现场图 · 禁止上传证件照"

        val actions = d.optJSONObject("actions") ?: JSONObject()
        val btnAck = findViewById<MaterialButton>(R.id.btnAssistAck)
        val btnArrive = findViewById<MaterialButton>(R.id.btnAssistArrive)
        // Reset on every bind because ack disables its button while a request runs; the phase
        // changes only the text and check marks.
        btnAck.isEnabled = true
        btnArrive.isEnabled = true
        btnAck.alpha = 1f
        btnArrive.alpha = 1f
        when (phase) {
            "DONE", "ARRIVED" -> {
                btnAck.text = "已知晓 ✓"
                btnArrive.text = "已到场 ✓"
            }
            "ACKED" -> {
                btnAck.text = "已知晓 ✓"
                btnArrive.text = "到场签到"
            }
            else -> {
                btnAck.text = "已知晓"
                btnArrive.text = "到场签到"
            }
        }

        val btnDone = findViewById<MaterialButton>(R.id.btnAssistComplete)
        // Disabled only when the phase is DONE and actions.canComplete is explicitly false. For
        // example, DONE with canComplete false gives a disabled button, while ACKED is always
        // enabled. A missing canComplete counts as true.
        btnDone.isEnabled = phase != "DONE" || actions.optBoolean("canComplete", true)
        btnDone.text = if (phase == "DONE") "已完成协助" else "完成协助"

        val trial = findViewById<MaterialButton>(R.id.btnAssistTrial)
        // For competitions, the taskId is handed to the roster screen as its eventId.
        if (kind == "competition") {
            trial.text = "打开带队赛事名单"
            trial.setOnClickListener {
                startActivity(
                    Intent(this, CoachCompetitionRosterActivity::class.java)
                        .putExtra("eventId", taskId)
                        .putExtra("eventName", taskName)
                        .putExtra("canAssist", true),
                )
            }
        } else {
            trial.text = "去约试听 / 看意向"
            trial.setOnClickListener {
                startActivity(Intent(this, CoachLeadsActivity::class.java))
            }
        }
    }

    /**
     * Blank role entries get no chip. A chip starts checked when it matches the saved role, or
     * when no role is saved and it sits at index 0. With roles ["", "A"] and no saved role, index
     * 0 is skipped, so no chip starts checked.
     */
    private fun renderRoles(roles: JSONArray, selected: String) {
        val wrap = findViewById<ChipGroup>(R.id.assistRoleChips)
        wrap.removeAllViews()
        for (i in 0 until roles.length()) {
            val r = roles.optString(i)
            if (r.isBlank()) continue
            val chip = Chip(this)
            chip.text = r
            chip.isCheckable = true
            chip.isChecked = r == selected || (selected.isBlank() && i == 0)
            wrap.addView(chip)
        }
    }

    /**
     * Clears the list and rebuilds it from the server's items. When there are no items, it shows a
     * single placeholder text instead of checkboxes.
     */
    private fun renderChecklist(items: JSONArray) {
        val wrap = findViewById<LinearLayout>(R.id.assistChecklist)
        wrap.removeAllViews()
        if (items.length() == 0) {
            wrap.addView(TextView(this).apply {
                text = "暂无清单项"
                setTextColor(getColor(R.color.text_secondary))
                setPadding(16, 24, 16, 24)
            })
            return
        }
        for (i in 0 until items.length()) {
            val obj = items.getJSONObject(i)
            val cb = CheckBox(this).apply {
                text = obj.optString("label")
                tag = obj.optString("id")
                // Set before the change listener is attached, so rendering the saved state does
                // not start a save.
                isChecked = obj.optBoolean("done")
                setOnCheckedChangeListener { _, _ ->
                    if (savingTasks) tasksToggledWhileSaving = true else persistTasks()
                }
            }
            wrap.addView(cb)
        }
    }

    /**
     * Sends the whole set of checked ids, not just the change. The flag is cleared before the
     * snapshot, so a toggle made after it triggers one more save. For example, toggling A saves
     * {A}; toggling B during that save raises the flag; when the first save ends, {A,B} is sent.
     */
    private fun persistTasks() {
        savingTasks = true
        tasksToggledWhileSaving = false
        val ids = checkedTaskIds()
        Thread {
            try {
                api.assistToggleTasks(taskId, kind, ids)
                runOnUiThread {
                    savingTasks = false
                    if (tasksToggledWhileSaving) persistTasks()
                }
            } catch (e: Exception) {
                // After a failed save, the checkboxes stay as the user left them and are not
                // rolled back; a pending toggle still triggers another save.
                runOnUiThread {
                    savingTasks = false
                    Toast.makeText(this, UserFacingError.of(e, "清单保存失败"), Toast.LENGTH_SHORT).show()
                    if (tasksToggledWhileSaving) persistTasks()
                }
            }
        }.start()
    }

    /**
     * The button is disabled while the request runs and re-enabled on both success and failure;
     * only success reloads the detail.
     */
    private fun ack() {
        Toast.makeText(this, "提交中…", Toast.LENGTH_SHORT).show()
        val btn = findViewById<MaterialButton>(R.id.btnAssistAck)
        btn.isEnabled = false
        // An acknowledgement carries no note, only the role selected when the button is tapped.
        val role = selectedRole()
        Thread {
            try {
                api.assistAck(taskId, kind, null, role)
                runOnUiThread {
                    Toast.makeText(this, "已确认知晓", Toast.LENGTH_SHORT).show()
                    btn.isEnabled = true
                    load()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btn.isEnabled = true
                    Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * A blank arrival note is sent as null. The confirm dialog gathers the note, and the check-in
     * is sent only after the positive button is tapped.
     */
    private fun arrive() {
        suppressResumeReload = true
        val input = EditText(this).apply {
            hint = "到场备注（选填）"
            setPadding(48, 32, 48, 16)
        }
        AlertDialog.Builder(this)
            .setTitle("确认到场")
            .setMessage("标记「$taskName」已到场？")
            .setView(input)
            .setPositiveButton("确认") { _, _ ->
                val note = input.text?.toString()?.trim().orEmpty()
                Toast.makeText(this, "提交中…", Toast.LENGTH_SHORT).show()
                Thread {
                    try {
                        api.assistCheckin(taskId, kind, note.ifBlank { null }, selectedRole())
                        runOnUiThread {
                            Toast.makeText(this, "已到场签到", Toast.LENGTH_SHORT).show()
                            load()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * A null or blank url from the picker ends the flow silently. Otherwise the coach is asked for
     * an optional caption, and a blank caption is sent as null.
     */
    private fun pickPhoto() {
        Toast.makeText(this, "请勿上传证件照", Toast.LENGTH_SHORT).show()
        imagePicker.pick { url ->
            if (url.isNullOrBlank()) return@pick
            val input = EditText(this).apply {
                hint = "图片说明（选填）"
                setPadding(48, 32, 48, 16)
            }
            AlertDialog.Builder(this)
                .setTitle("上传现场图")
                .setMessage("将写入活动相册")
                .setView(input)
                .setPositiveButton("上传") { _, _ ->
                    val caption = input.text?.toString()?.trim().orEmpty()
                    Thread {
                        try {
                            // The url comes from the picker created with "albums"; this call
                            // attaches that url to the task.
                            api.assistAddPhoto(
                                taskId, kind, url, caption.ifBlank { null }, null,
                            )
                            runOnUiThread {
                                Toast.makeText(this, "上传成功", Toast.LENGTH_SHORT).show()
                                load()
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                Toast.makeText(this, UserFacingError.of(e, "上传失败"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }.start()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * Converts 16dp to pixels for the form padding; at a density of 2.0 this gives 32px at the
     * sides and 16px at the top.
     */
    private fun showLeadDialog() {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        val nameInput = EditText(this).apply { hint = "学员/家长姓名" }
        val phoneInput = EditText(this).apply {
            hint = "手机号"
            inputType = InputType.TYPE_CLASS_PHONE
        }
        val remarkInput = EditText(this).apply { hint = "备注（选填）" }
        box.addView(nameInput)
        box.addView(phoneInput)
        box.addView(remarkInput)
        AlertDialog.Builder(this)
            .setTitle("现场登记意向")
            .setMessage("来源将标记为「活动协助·$taskName」")
            .setView(box)
            .setPositiveButton("提交") { _, _ ->
                val name = nameInput.text?.toString()?.trim().orEmpty()
                val phone = phoneInput.text?.toString()?.trim().orEmpty()
                val remark = remarkInput.text?.toString()?.trim().orEmpty()
                // The dialog's positive button has already dismissed the dialog, so after this
                // toast the coach must reopen it and type the details again.
                if (name.isBlank() || phone.isBlank()) {
                    Toast.makeText(this, "请填写姓名与手机号", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                Thread {
                    try {
                        // Ties the lead to this task by passing taskId and taskName; a blank
                        // remark is sent as null.
                        val data = api.createLead(name, phone, remark.ifBlank { null }, null, taskId, taskName)
                        runOnUiThread {
                            val msg = data.optString("message").ifBlank { "已登记" }
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            // When the server reports a duplicated lead, a second dialog offers to
                            // open the leads list.
                            if (data.optBoolean("duplicated")) {
                                AlertDialog.Builder(this)
                                    .setTitle("已有意向")
                                    .setMessage("$msg\n是否打开意向列表继续跟进？")
                                    .setPositiveButton("打开") { _, _ ->
                                        startActivity(Intent(this, CoachLeadsActivity::class.java))
                                    }
                                    .setNegativeButton("关闭", null)
                                    .show()
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this, UserFacingError.of(e, "登记失败"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The counts and summary are read when the button is tapped, before the confirmation. Text
     * that is not a whole number gives 0; for example "12a" and "" both become 0.
     */
    private fun complete() {
        val parents = findViewById<TextInputEditText>(R.id.inputCountParents).text?.toString()?.toIntOrNull() ?: 0
        val trials = findViewById<TextInputEditText>(R.id.inputCountTrials).text?.toString()?.toIntOrNull() ?: 0
        val intents = findViewById<TextInputEditText>(R.id.inputCountIntents).text?.toString()?.toIntOrNull() ?: 0
        val summary = findViewById<TextInputEditText>(R.id.inputAssistSummary).text?.toString()?.trim().orEmpty()
        AlertDialog.Builder(this)
            .setTitle("完成协助")
            .setMessage("确认提交执行小结？完成后仍可查看，一般不再改状态。")
            .setPositiveButton("提交") { _, _ ->
                // Role chips and checklist boxes are read here on the UI thread, not by the worker.
                val role = selectedRole()
                val taskIds = checkedTaskIds()
                Thread {
                    try {
                        api.assistComplete(
                            taskId,
                            kind,
                            summary.ifBlank { null },
                            role,
                            parents,
                            trials,
                            intents,
                            taskIds,
                        )
                        // Success returns RESULT_OK and closes without reloading; failure keeps
                        // the screen open so the coach can change the input and try again.
                        runOnUiThread {
                            Toast.makeText(this, "协助已完成", Toast.LENGTH_SHORT).show()
                            setResult(RESULT_OK)
                            finish()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this, UserFacingError.of(e, "提交失败"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
