/*
 * Lets a coach register one student for one competition event, with a live preview of the fee that
 * will be charged. loadDetail fetches students, items and a fee configuration on a worker thread.
 * It then binds the fee schedule and option boxes, renders one checkbox per item and computes the
 * preview, in that order. Every item or option toggle recomputes the preview from the shared
 * fields fees, items and pickedItems. submit validates the choices and reads the form on the main
 * thread, then sendRegistration posts it on a worker thread.
 */
package com.ixtenor.parent

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import org.json.JSONObject

/**
 * 教练端代报名
 *
 * 流程：选学员 → 选项目（单项/集体/对练）→ 只读赛事费用标准 → 出行选项 → 安全承诺 → 提交
 */
class CoachCompetitionRegisterActivity : AppCompatActivity() {

    /**
     * Created first in onCreate, before any load or submit can use it.
     */
    private lateinit var api: CoachApi
    /**
     * Stays blank when the intent has no eventId, and onCreate then closes the screen.
     */
    private var eventId: String = ""
    /**
     * Replaced wholesale by loadDetail; pickedStudentIdx indexes into this array.
     */
    private var students = JSONArray()
    /**
     * Replaced wholesale by loadDetail; pickedItems stores positions in this array, not item ids.
     */
    private var items = JSONArray()
    /** 后台 fees / event 费用配置（只读） */
    private var fees = JSONObject()
    /**
     * -1 means no student chosen yet, and submit refuses to proceed in that state.
     */
    private var pickedStudentIdx = -1
    /**
     * A set, so toggling the same item twice cannot count its fee twice; renderItems clears it
     * whenever the checkboxes are rebuilt.
     */
    private val pickedItems = mutableSetOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        eventId = intent.getStringExtra("eventId") ?: ""
        setContentView(R.layout.activity_coach_competition_register)
        CoachPage.bindHeader(this, "代报名 · ${intent.getStringExtra("eventName") ?: "赛事"}")

        // The header is already bound, but an early return here skips the listeners and the
        // network load entirely.
        if (eventId.isBlank()) {
            finish()
            return
        }

        findViewById<MaterialButton>(R.id.btnPickStudent).setOnClickListener { pickStudent() }
        findViewById<MaterialButton>(R.id.btnSubmit).setOnClickListener { submit() }

        // One listener shared by the four option boxes; it also fires when bindFeeSchedule changes
        // isChecked in code, so the preview follows those defaults.
        val feeOptionListener = CompoundButton.OnCheckedChangeListener { _, _ ->
            refreshFeePreview()
        }
        findViewById<MaterialCheckBox>(R.id.checkTravel).setOnCheckedChangeListener(feeOptionListener)
        findViewById<MaterialCheckBox>(R.id.checkMeal).setOnCheckedChangeListener(feeOptionListener)
        findViewById<MaterialCheckBox>(R.id.checkLodge).setOnCheckedChangeListener(feeOptionListener)
        findViewById<MaterialCheckBox>(R.id.checkInsurance).setOnCheckedChangeListener(feeOptionListener)

        loadDetail()
    }

    private fun loadDetail() {
        // The network call runs off the main thread; the fields are assigned here and only read on
        // the UI thread inside runOnUiThread.
        Thread {
            try {
                val detail = api.competitionDetail(eventId)
                students = detail.optJSONArray("students") ?: JSONArray()
                items = detail.optJSONArray("items") ?: JSONArray()
                // Prefers a "fees" object, then an "event" object; an empty object makes every fee
                // read below fall back to 0.
                fees = detail.optJSONObject("fees")
                    ?: detail.optJSONObject("event")
                    ?: JSONObject()
                val safety = detail.optString("safetyNotice", "请确认家长已知晓安全承诺")
                runOnUiThread {
                    findViewById<TextView>(R.id.safetyNotice).text = safety
                    // Order matters: option visibility and checked state must be set before
                    // refreshFeePreview reads them, and renderItems resets pickedItems first.
                    bindFeeSchedule()
                    renderItems()
                    refreshFeePreview()
                    // The screen stays open for reading, but submitting is blocked when either
                    // list is empty.
                    if (students.length() == 0 || items.length() == 0) {
                        Toast.makeText(this, "暂无可报学员或项目", Toast.LENGTH_SHORT).show()
                        findViewById<MaterialButton>(R.id.btnSubmit).isEnabled = false
                    }
                }
            } catch (e: Exception) {
                // Any load failure shows a message and closes the screen, because nothing here
                // works without the detail data.
                runOnUiThread {
                    Toast.makeText(this, UserFacingError.of(e, "加载失败"), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }.start()
    }

    /**
     * Lists only fee keys with a positive value, for example feeReg 50 and feeMeal 20 give "报名费
     * ¥50 · 伙食费 ¥20".
     */
    private fun bindFeeSchedule() {
        val tv = findViewById<TextView>(R.id.feeSchedule)
        val lines = mutableListOf<String>()
        fun addFeeLine(label: String, key: String) {
            val v = fees.optDouble(key, 0.0)
            if (v > 0) lines.add("$label ¥${fmt(v)}")
        }
        addFeeLine("报名费", "feeReg")
        addFeeLine("路费", "feeTravel")
        addFeeLine("车费", "feeVehicle")
        addFeeLine("伙食费", "feeMeal")
        addFeeLine("住宿费", "feeLodging")
        addFeeLine("保险费", "feeInsurance")
        addFeeLine("馆方补贴", "feeSubsidy")
        tv.text = if (lines.isEmpty()) {
            "本场费用以所选项目报项费为准（后台未配置固定费用）"
        } else {
            "本场费用标准：\n${lines.joinToString(" · ")}"
        }
        // 出行/餐/住/保险 开关可见性与费用联动
        findViewById<MaterialCheckBox>(R.id.checkTravel).apply {
            // Shown unless enableTravel is explicitly false, and pre-checked only when a travel or
            // vehicle fee is positive.
            visibility = if (fees.optBoolean("enableTravel", true)) View.VISIBLE else View.GONE
            isChecked = fees.optBoolean("enableTravel", true) &&
                (fees.optDouble("feeTravel", 0.0) > 0 || fees.optDouble("feeVehicle", 0.0) > 0)
            val extra = mutableListOf<String>()
            if (fees.optDouble("feeTravel", 0.0) > 0) extra.add("路费¥${fmt(fees.optDouble("feeTravel"))}")
            if (fees.optDouble("feeVehicle", 0.0) > 0) extra.add("车费¥${fmt(fees.optDouble("feeVehicle"))}")
            text = "跟队出行" + if (extra.isNotEmpty()) "（${extra.joinToString("+")}）" else ""
        }
        findViewById<MaterialCheckBox>(R.id.checkMeal).apply {
            visibility = if (fees.optBoolean("enableMeal", true)) View.VISIBLE else View.GONE
            isChecked = fees.optBoolean("enableMeal", true) && fees.optDouble("feeMeal", 0.0) > 0
            text = if (fees.optDouble("feeMeal", 0.0) > 0) {
                "跟队就餐（伙食费¥${fmt(fees.optDouble("feeMeal"))}）"
            } else {
                "跟队就餐"
            }
        }
        findViewById<MaterialCheckBox>(R.id.checkLodge).apply {
            // Unlike travel and meal, lodging is hidden unless enableLodging is explicitly true,
            // and it is never pre-checked.
            visibility = if (fees.optBoolean("enableLodging", false)) View.VISIBLE else View.GONE
            isChecked = false
            text = if (fees.optDouble("feeLodging", 0.0) > 0) {
                "跟队住宿（住宿费¥${fmt(fees.optDouble("feeLodging"))}）"
            } else {
                "跟队住宿"
            }
        }
        findViewById<MaterialCheckBox>(R.id.checkInsurance).apply {
            // Insurance has no enable flag; a positive fee alone makes it visible, and it starts
            // unchecked.
            val v = fees.optDouble("feeInsurance", 0.0)
            visibility = if (v > 0) View.VISIBLE else View.GONE
            isChecked = false
            text = "代购保险（¥${fmt(v)}）"
        }
    }

    /**
     * Whole amounts print without decimals and others with two, so 30.0 gives "30" and 12.5 gives
     * "12.50".
     */
    private fun fmt(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else "%.2f".format(v)

    /** 单项全额；集体/对练按人数平摊 */
    private fun itemShareFee(item: JSONObject): Double {
        // A missing or non-positive unitFee means the item adds nothing to the total.
        val unit = item.optDouble("unitFee", 0.0)
        if (unit <= 0) return 0.0
        val type = item.optString("itemType")
        return when {
            // GROUP splits the fee across groupSize, which defaults to 10 and is at least 1,
            // rounded to cents: 100 across 3 gives 33.33.
            type == "GROUP" -> {
                val n = item.optInt("groupSize", 10).coerceAtLeast(1)
                Math.round(unit / n * 100.0) / 100.0
            }
            // Paired items split across partnerSize clamped to 2..3, so a size of 5 divides by 3
            // and a missing size divides by 2.
            type == "DUEL" || item.optBoolean("needPartner") -> {
                val n = item.optInt("partnerSize", 2).coerceIn(2, 3)
                Math.round(unit / n * 100.0) / 100.0
            }
            else -> Math.round(unit * 100.0) / 100.0
        }
    }

    /**
     * Repeats the branch order and size defaults of itemShareFee, so the label's head count
     * matches the share; change both together.
     */
    private fun itemFeeLabel(item: JSONObject): String {
        val unit = item.optDouble("unitFee", 0.0)
        // With no fee, the label is just the item name.
        if (unit <= 0) return item.optString("name")
        val type = item.optString("itemType")
        val share = itemShareFee(item)
        return when {
            type == "GROUP" -> {
                val n = item.optInt("groupSize", 10).coerceAtLeast(1)
                "${item.optString("name")} · 集体¥${fmt(unit)}/${n}人 · 人均¥${fmt(share)}"
            }
            type == "DUEL" || item.optBoolean("needPartner") -> {
                val n = item.optInt("partnerSize", 2).coerceIn(2, 3)
                "${item.optString("name")} · ${n}人一项¥${fmt(unit)} · 人均¥${fmt(share)}"
            }
            else -> "${item.optString("name")} · 报项费¥${fmt(unit)}"
        }
    }

    private fun renderItems() {
        val box = findViewById<LinearLayout>(R.id.itemsContainer)
        // Rebuilding drops any earlier selection along with the old checkboxes.
        box.removeAllViews()
        pickedItems.clear()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val cb = MaterialCheckBox(this)
            cb.text = itemFeeLabel(item)
            // Each listener captures its own index i, which is what pickedItems stores.
            cb.setOnCheckedChangeListener { _, checked ->
                if (checked) pickedItems.add(i) else pickedItems.remove(i)
                refreshFeePreview()
            }
            box.addView(cb)
        }
    }

    /** 预览应缴合计 */
    private fun refreshFeePreview() {
        // feeReg is always counted, whether or not any item is picked.
        var total = fees.optDouble("feeReg", 0.0)
        val lines = mutableListOf<String>()
        if (fees.optDouble("feeReg", 0.0) > 0) {
            lines.add("报名费¥${fmt(fees.optDouble("feeReg"))}")
        }
        for (i in pickedItems) {
            val item = items.getJSONObject(i)
            val share = itemShareFee(item)
            if (share > 0) {
                total += share
                val mode = when {
                    item.optString("itemType") == "GROUP" -> "平摊"
                    item.optString("itemType") == "DUEL" || item.optBoolean("needPartner") -> "平摊"
                    else -> "报项"
                }
                lines.add("${item.optString("name")}($mode)¥${fmt(share)}")
            }
        }
        val travelBox = findViewById<MaterialCheckBox>(R.id.checkTravel)
        // An option counts only while its box is both visible and checked, which matches what
        // submit sends.
        if (travelBox.visibility == View.VISIBLE && travelBox.isChecked) {
            val travel = fees.optDouble("feeTravel", 0.0)
            val vehicle = fees.optDouble("feeVehicle", 0.0)
            if (travel > 0) { total += travel; lines.add("路费¥${fmt(travel)}") }
            if (vehicle > 0) { total += vehicle; lines.add("车费¥${fmt(vehicle)}") }
        }
        val mealBox = findViewById<MaterialCheckBox>(R.id.checkMeal)
        if (mealBox.visibility == View.VISIBLE && mealBox.isChecked) {
            val meal = fees.optDouble("feeMeal", 0.0)
            if (meal > 0) { total += meal; lines.add("伙食¥${fmt(meal)}") }
        }
        val lodgeBox = findViewById<MaterialCheckBox>(R.id.checkLodge)
        if (lodgeBox.visibility == View.VISIBLE && lodgeBox.isChecked) {
            val lodge = fees.optDouble("feeLodging", 0.0)
            if (lodge > 0) { total += lodge; lines.add("住宿¥${fmt(lodge)}") }
        }
        val insuranceBox = findViewById<MaterialCheckBox>(R.id.checkInsurance)
        if (insuranceBox.visibility == View.VISIBLE && insuranceBox.isChecked) {
            val ins = fees.optDouble("feeInsurance", 0.0)
            if (ins > 0) { total += ins; lines.add("保险¥${fmt(ins)}") }
        }
        // The subsidy is deducted once, and the total is floored at 0. Example: feeReg 50, a GROUP
        // item of 100 for 4 people (25) and meal 20 give 95; a subsidy of 30 leaves 65.
        val subsidy = fees.optDouble("feeSubsidy", 0.0)
        if (subsidy > 0) {
            total = (total - subsidy).coerceAtLeast(0.0)
            lines.add("补贴-¥${fmt(subsidy)}")
        }
        // The lines are empty only when no registration fee, item share, chosen option or subsidy
        // applies.
        findViewById<TextView>(R.id.feePreview).text = if (lines.isEmpty()) {
            "预计应收：¥0（提交后家长/前台缴费）"
        } else {
            "预计应收（集体/对练已按人数平摊）：¥${fmt(total)}\n${lines.joinToString(" + ")}"
        }
    }

    private fun pickStudent() {
        if (students.length() == 0) {
            Toast.makeText(this, "暂无学员", Toast.LENGTH_SHORT).show()
            return
        }
        // Names are built in array order, so the picked position is also the index into students.
        val names = Array(students.length()) { students.getJSONObject(it).optString("name") }
        CoachUi.pickFromList(this, "选择学员", names) { pos ->
            pickedStudentIdx = pos
            findViewById<MaterialButton>(R.id.btnPickStudent).text = names[pos]
        }
    }

    /**
     * The checks run in a fixed order: student, then at least one item, then the safety
     * confirmation.
     */
    private fun submit() {
        if (pickedStudentIdx < 0) {
            Toast.makeText(this, "请选择学员", Toast.LENGTH_SHORT).show()
            return
        }
        if (pickedItems.isEmpty()) {
            Toast.makeText(this, "请至少选择一个项目", Toast.LENGTH_SHORT).show()
            return
        }
        if (!findViewById<MaterialCheckBox>(R.id.checkSafety).isChecked) {
            Toast.makeText(this, "请勾选安全承诺与费用确认", Toast.LENGTH_SHORT).show()
            return
        }
        val studentId = students.getJSONObject(pickedStudentIdx).optString("id")
        val itemIds = JSONArray()
        // Sorting sends the item ids in list order rather than in the order they were clicked.
        for (i in pickedItems.sorted()) {
            itemIds.put(items.getJSONObject(i).optString("id"))
        }
        val remark = findViewById<TextInputEditText>(R.id.inputRemark).text?.toString()?.trim()
        // isVisible is false for GONE boxes, so a hidden option is always sent as false.
        val travel = findViewById<MaterialCheckBox>(R.id.checkTravel).isVisible &&
            findViewById<MaterialCheckBox>(R.id.checkTravel).isChecked
        val meal = findViewById<MaterialCheckBox>(R.id.checkMeal).isVisible &&
            findViewById<MaterialCheckBox>(R.id.checkMeal).isChecked
        val lodge = findViewById<MaterialCheckBox>(R.id.checkLodge).isVisible &&
            findViewById<MaterialCheckBox>(R.id.checkLodge).isChecked
        val insurance = findViewById<MaterialCheckBox>(R.id.checkInsurance).isVisible &&
            findViewById<MaterialCheckBox>(R.id.checkInsurance).isChecked

        // Disabled to prevent a second submission; only the failure path turns it back on, while
        // success closes the screen.
        findViewById<MaterialButton>(R.id.btnSubmit).isEnabled = false
        Thread {
            sendRegistration(
                studentId, itemIds, remark, travel, meal, lodge, insurance,
            )
        }.start()
    }

    private fun sendRegistration(
        studentId: String,
        itemIds: JSONArray,
        remark: String?,
        travel: Boolean,
        meal: Boolean,
        lodge: Boolean,
        insurance: Boolean,
    ) {
        try {
            // The fourth argument is always true, and each of the three option flags is sent as
            // "TEAM" when chosen, otherwise "SELF".
            val res = api.competitionRegister(
                eventId,
                studentId,
                itemIds,
                true,
                remark,
                if (travel) "TEAM" else "SELF",
                if (meal) "TEAM" else "SELF",
                if (lodge) "TEAM" else "SELF",
                insurance,
            )
            runOnUiThread {
                // Shows the server's message when it is non-blank, otherwise a default
                // confirmation.
                val msg = res.optString("message").ifBlank { "代报名已提交" }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                // Reports success to the launching screen before closing.
                setResult(Activity.RESULT_OK)
                finish()
            }
        } catch (e: Exception) {
            runOnUiThread {
                // Turning the button back on lets the coach retry with the same form.
                findViewById<MaterialButton>(R.id.btnSubmit).isEnabled = true
                Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
