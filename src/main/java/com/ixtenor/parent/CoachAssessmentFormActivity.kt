/*
 * Collects a coach's assessment of one student and sends it to the server. Assessment types are
 * fetched on a background thread, shown as chips, and the selected type's template sets a default
 * title and builds two-column metric inputs at runtime. Those inputs are kept in metricInputs,
 * keyed by field key, and submit() reads them from there. The result chips are fixed. Submitting
 * checks the student and title, builds the payload, and posts it off the UI thread. On success it
 * returns RESULT_OK.
 */
package com.ixtenor.parent

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * 教练端：录入测评（按测评类型切换指标字段）。
 * 按类型动态渲染指标输入框。
 */
class CoachAssessmentFormActivity : AppCompatActivity() {

    private lateinit var api: CoachApi
    private lateinit var imageField: CoachImageField
    private var studentId: String? = null
    private var studentName: String? = null
    /**
     * Current type code. bindTypeChips, the chip listener and submit all overwrite it, and submit
     * sends it.
     */
    private var typeCode = "PHYSICAL"
    /**
     * Template objects with code, label, defaultTitle and fields. It stays empty until loadTypes
     * finishes, so a lookup before then matches nothing.
     */
    private var typeTemplates = JSONArray()
    // 指标动态：key -> 输入框
    private val metricInputs = linkedMapOf<String, TextInputEditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        studentId = intent.getStringExtra("studentId")
        studentName = intent.getStringExtra("studentName")
        setContentView(R.layout.activity_coach_assessment_form)
        CoachPage.bindHeader(this, "录入测评")
        imageField = CoachImageField(findViewById(R.id.imageField), this, api, "growth", "测评配图（可选）")

        val pickBtn = findViewById<MaterialButton>(R.id.btnPickStudent)
        // A student passed in the intent locks the picker button, so the coach cannot change the
        // student.
        if (!studentId.isNullOrBlank()) {
            pickBtn.text = studentName ?: "已选学员"
            pickBtn.isEnabled = false
        } else {
            pickBtn.setOnClickListener { pickStudent() }
        }
        findViewById<MaterialButton>(R.id.btnSubmit).setOnClickListener { submit() }
        setupResultChips()
        loadTypes()
    }

    private fun loadTypes() {
        // The network call runs on a plain thread, and every view change goes back through
        // runOnUiThread.
        Thread {
            try {
                typeTemplates = api.assessmentTypes().optJSONArray("items") ?: JSONArray()
                runOnUiThread { bindTypeChips() }
            } catch (e: Exception) {
                runOnUiThread {
                    // If the request fails, there is a single PHYSICAL template with no fields, so
                    // the form still has one type and shows no metric inputs.
                    typeTemplates = JSONArray().put(JSONObject().put("code", "PHYSICAL").put("label", "体测").put("defaultTitle", "体测记录").put("fields", JSONArray()))
                    bindTypeChips()
                }
            }
        }.start()
    }

    private fun bindTypeChips() {
        val group = findViewById<ChipGroup>(R.id.typeChips)
        group.removeAllViews()
        for (i in 0 until typeTemplates.length()) {
            val t = typeTemplates.getJSONObject(i)
            val code = t.optString("code")
            val chip = Chip(this).apply {
                text = t.optString("label", code)
                isCheckable = true
                tag = code
                // The first chip and the PHYSICAL chip are both created checked.
                isChecked = (i == 0 || code == "PHYSICAL")
            }
            group.addView(chip)
        }
        group.setOnCheckedStateChangeListener { g, ids ->
            if (ids.isEmpty()) return@setOnCheckedStateChangeListener
            val chip: Chip? = g.findViewById(ids[0])
            typeCode = (chip?.tag as? String) ?: typeCode
            applyTemplate(typeCode)
        }
        // The code is resolved in order: the checked chip's tag, then the first template's code,
        // then PHYSICAL.
        typeCode = CoachUi.selectedChipTag(group) ?: typeTemplates.optJSONObject(0)?.optString("code") ?: "PHYSICAL"
        applyTemplate(typeCode)
    }

    /** 按类型设默认标题并动态生成指标输入框 */
    private fun applyTemplate(code: String) {
        // A linear scan takes the first template whose code matches. If none matches, tpl stays
        // null: the title gets "" and no metric fields are built.
        var tpl: JSONObject? = null
        for (i in 0 until typeTemplates.length()) {
            val t = typeTemplates.getJSONObject(i)
            if (t.optString("code") == code) { tpl = t; break }
        }
        val titleEt = findViewById<TextInputEditText>(R.id.inputTitle)
        // The title is filled only when it is blank, so switching types keeps both a typed title
        // and an earlier type's default title.
        if (titleEt.text.isNullOrBlank()) {
            titleEt.setText(tpl?.optString("defaultTitle") ?: "")
        }
        val fields = tpl?.optJSONArray("fields") ?: JSONArray()
        findViewById<TextView>(R.id.metricsLabel).text =
            if (fields.length() > 0) "测评指标（${tpl?.optString("label", code)}）" else "测评指标"
        rebuildMetrics(fields)
    }

    /** 渲染指标输入框：双列网格 */
    private fun rebuildMetrics(fields: JSONArray) {
        // The map is cleared and the views are dropped, so submit only sees the current type's
        // inputs. Values typed for the previous type are lost.
        metricInputs.clear()
        val container = findViewById<android.widget.LinearLayout>(R.id.metricsContainer)
        container.removeAllViews()
        if (fields.length() == 0) { container.visibility = android.view.View.GONE; return }
        container.visibility = android.view.View.VISIBLE

        var row: android.widget.LinearLayout? = null
        for (i in 0 until fields.length()) {
            // A new row starts at each even index. For example, 5 fields give rows (0,1), (2,3)
            // and (4).
            if (i % 2 == 0) {
                row = android.widget.LinearLayout(this).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                val rowLp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                    // The 8dp spacing is converted to pixels with the screen density. At density
                    // 2.0 that is 16px.
                    rowLp.bottomMargin = (8 * resources.displayMetrics.density).toInt()
                    layoutParams = rowLp
                }
                container.addView(row)
            }
            val f = fields.getJSONObject(i)
            val key = f.optString("key")
            val unit = f.optString("unit")
            // For example, label "Height" with unit "cm" becomes "Height(cm)". With no label, the
            // key is used.
            val label = f.optString("label", key) + if (unit.isNotBlank()) "(${unit})" else ""
            // Only type "number" gets the numeric keypad, with decimals allowed. Every other type
            // is plain text.
            val isNum = f.optString("type") == "number"

            val tilHost = TextInputLayout(this).apply {
                hint = label
            // Width 0 with weight 1 splits each row evenly between the two inputs.
            val itemLp = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
                // The left item gets 6dp of end margin and the right item 6dp of start margin, so
                // the columns are 12dp apart.
                if (i % 2 == 0) {
                    itemLp.marginEnd = (6 * resources.displayMetrics.density).toInt()
                } else {
                    itemLp.marginStart = (6 * resources.displayMetrics.density).toInt()
                }
                layoutParams = itemLp
            }
            val et = TextInputEditText(this).apply {
                inputType = if (isNum)
                    android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                else android.text.InputType.TYPE_CLASS_TEXT
                tag = key
            }
            tilHost.addView(et)
            // A duplicate key replaces the earlier map entry. Both inputs stay on screen, but only
            // the later one is submitted.
            metricInputs[key] = et
            row?.addView(tilHost)
        }
        // 末行仅一个输入框时补个占位使其不撑满
        if (fields.length() % 2 == 1) {
            row?.addView(android.view.View(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, 0, 1f)
            })
        }
    }

    private fun setupResultChips() {
        val group = findViewById<ChipGroup>(R.id.resultChips)
        // Each tag equals its label, and submit sends that tag as the result.
        listOf("优秀", "良好", "合格", "待提高").forEach { r ->
            group.addView(Chip(this).apply { text = r; isCheckable = true; tag = r })
        }
    }

    private fun pickStudent() {
        Thread {
            try {
                val items = api.students().optJSONArray("items") ?: JSONArray()
                // An empty list only shows a toast and returns without opening the picker.
                if (items.length() == 0) { runOnUiThread { Toast.makeText(this, "暂无学员", Toast.LENGTH_SHORT).show() }; return@Thread }
                val names = Array(items.length()) { items.getJSONObject(it).optString("name") }
                // ids is index-aligned with names, so the picked index maps back to the matching
                // id.
                val ids = List(items.length()) { items.getJSONObject(it).optString("id") }
                runOnUiThread {
                    CoachUi.pickFromList(this@CoachAssessmentFormActivity, "选择学员", names) { idx ->
                        studentId = ids[idx]
                        studentName = names[idx]
                        findViewById<MaterialButton>(R.id.btnPickStudent).text = studentName
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, UserFacingError.of(e, "加载失败"), Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /**
     * Returns the trimmed text, or "" when there is none.
     */
    private fun text(id: Int): String = findViewById<TextInputEditText>(id).text?.toString()?.trim().orEmpty()

    private fun submit() {
        val sid = studentId
        // The checks run in order: student first, then title. The first failure shows a toast and
        // stops.
        if (sid.isNullOrBlank()) { Toast.makeText(this, "请选择学员", Toast.LENGTH_SHORT).show(); return }
        val title = text(R.id.inputTitle)
        if (title.isBlank()) { Toast.makeText(this, "请填写测评标题", Toast.LENGTH_SHORT).show(); return }

        // The type is read again from the chip group at submit time. If no chip is checked, the
        // last known type is kept.
        typeCode = CoachUi.selectedChipTag(findViewById(R.id.typeChips)) ?: typeCode
        // This is null when no result chip is selected.
        val result = CoachUi.selectedChipTag(findViewById(R.id.resultChips))

        val metrics = JSONObject()
        // Only non-blank values are kept, and they are sent as strings even for numeric fields.
        metricInputs.forEach { (k, et) ->
            val v = et.text?.toString()?.trim().orEmpty()
            if (v.isNotBlank()) metrics.put(k, v)
        }
        // An empty or non-numeric score quietly becomes null.
        val score = text(R.id.inputScore).toDoubleOrNull()
        val level = text(R.id.inputLevel).ifBlank { null }
        // A blank remark becomes null. If an image was uploaded, its line is appended after a
        // newline, or becomes the whole remark when the remark is empty.
        val remark = text(R.id.inputRemark).let { r -> r.ifBlank { null } }
            .let { r -> imageField.uploadedUrl?.let { u -> if (r.isNullOrBlank()) "配图：$u" else "$r\n配图：$u" } ?: r }

        // The button stays disabled while the request runs and is re-enabled only on failure,
        // which blocks duplicate submissions.
        findViewById<MaterialButton>(R.id.btnSubmit).isEnabled = false
        Thread {
            try {
                api.createAssessment(sid, typeCode, title, score, level, result, remark,
                    if (metrics.length() > 0) metrics else null)
                runOnUiThread {
                    Toast.makeText(this, "测评已保存", Toast.LENGTH_SHORT).show()
                    // RESULT_OK lets the caller know a new assessment was saved.
                    setResult(RESULT_OK)
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<MaterialButton>(R.id.btnSubmit).isEnabled = true
                    Toast.makeText(this, UserFacingError.of(e, "保存失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
