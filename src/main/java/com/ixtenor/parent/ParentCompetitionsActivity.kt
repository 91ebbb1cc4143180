/*
 * Shows a parent their competition registrations and lets them sign up for new events or change
 * existing ones, with a running fee estimate. setupForm fetches the portal, the event list and the
 * user's registrations on a worker thread, then renderCompetitions draws registration cards with
 * action buttons, followed by the events still open to them. Tapping an event opens the
 * selectEvent form, and the amend button goes through startAmend to openAmendForm. Both forms
 * write into the shared mode fields and itemChecks, and onSubmit reads them. Every successful
 * server action calls setupForm again, which rebuilds the screen and resets all form state.
 */
package com.ixtenor.parent

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.button.MaterialButton

import org.json.JSONArray
import org.json.JSONObject

/** 赛事报名 / 改报：项目 + 就餐方式（自行/跟队）与费用预估 */
class ParentCompetitionsActivity : ParentFormActivity() {
    /**
     * The event whose form is open. onSubmit requires it and reads its items array to decide
     * whether at least one item must be ticked. selectEvent and openAmendForm set it, and
     * renderCompetitions clears it.
     */
    private var selectedEvent: JSONObject? = null
    /**
     * Pairs each item checkbox with the event item id it stands for. onSubmit sends the ids of
     * ticked boxes, and refreshEstimateHint looks up their fees. It is cleared before each form is
     * built, so boxes from an earlier form are never counted.
     */
    private val itemChecks = mutableListOf<Pair<CheckBox, String>>()
    /**
     * Travel choice sent on submit, either "SELF" or "TEAM". Only "TEAM" adds the travel and
     * vehicle fees in estimateReceivable. Spinner position 1 maps to "TEAM" and any other position
     * to "SELF".
     */
    private var travelMode = "SELF"
    private var mealMode = "SELF"
    /**
     * Lodging choice of "NONE", "SELF" or "TEAM", matching spinner positions 0, 1 and 2. Only
     * "TEAM" adds the lodging fee to the estimate.
     */
    private var lodgingMode = "NONE"
    /**
     * Whether insurance is bought. The amend form starts it as true when the registration already
     * has an INSURANCE_FEE fee line. The signup form starts it as false.
     */
    private var buyInsurance = false
    /**
     * Created only by selectEvent. While it is null, refreshEstimateHint updates the submit label
     * but writes no hint text.
     */
    private var estimateHint: TextView? = null
    /**
     * Non-blank only while the amend form is open. onSubmit uses it to choose amendCompetition
     * over registerCompetition. renderCompetitions and a successful amend clear it.
     */
    private var amendingRegId: String? = null
    /**
     * Views of the open form, set to null when the list is redrawn. Submission reads the mode
     * fields that their listeners update, not these views.
     */
    private var travelSpinner: android.widget.Spinner? = null
    private var mealSpinner: android.widget.Spinner? = null
    private var lodgingSpinner: android.widget.Spinner? = null
    private var insuranceCb: CheckBox? = null

    override fun pageTitle() = "赛事报名"
    override fun pageHint() = "我的报名（含已缴费）与可报名赛事"
    override fun submitLabel() = "提交报名"

    /**
     * Entry point for the first load and for every reload after an action. The submit button stays
     * disabled until a form is opened. A failure in any of the three calls shows a single error
     * and renders no lists.
     */
    override fun setupForm() {
        btnSubmit.isEnabled = false
        setListTitle(null)
        Thread {
            try {
                // The portal cache is refreshed before the lists are loaded. Here a failure aborts
                // the whole load, unlike the ignored refresh failures in payCompetition and
                // onSubmit.
                ParentPortalCache.apply(api.portal())
                // A response without an "items" array becomes an empty array, so the screen still
                // renders with its empty-state texts.
                val events = api.competitions().optJSONArray("items") ?: JSONArray()
                val myRegs = api.myCompetitions().optJSONArray("items") ?: JSONArray()
                // Views may only be changed on the UI thread, so rendering is posted back to it
                // with the fetched arrays.
                runOnUiThread {
                    renderCompetitions(events, myRegs)
                }
            } catch (e: Exception) {
                runOnUiThread { showError(UserFacingError.of(e)) }
            }
        }.start()
    }

    /**
     * Builds the multi-line card body for an event, used both in the available list and at the top
     * of the signup form. Dates are cut from the timestamp text: the first 10 characters give
     * yyyy-MM-dd. The first 16 characters, with T replaced by a space, give yyyy-MM-dd HH:mm. A
     * blank or missing value leaves its line out.
     */
    private fun eventDetailBody(event: JSONObject): String {
        val place = ParentUtil.text(event, "placeName", "地点待定")
        // optString renders a JSON null as the text "null", so that text is treated like a blank
        // value.
        val start = event.optString("startAt").take(10).takeIf { it.isNotBlank() && it != "null" } ?: ""
        val end = event.optString("endAt").take(10).takeIf { it.isNotBlank() && it != "null" } ?: ""
        val signupStart = event.optString("signupStart").take(16).replace('T', ' ').takeIf { it.isNotBlank() && it != "null" } ?: ""
        val signupEnd = event.optString("signupEnd").take(16).replace('T', ' ').takeIf { it.isNotBlank() && it != "null" } ?: ""
        // Time and place are joined with " · " only when both exist. Either one alone is shown
        // without a separator, and if both are missing the gather line is skipped.
        val gather = buildString {
            val gt = event.optString("gatherAt").take(16).replace('T', ' ')
            val gp = ParentUtil.text(event, "gatherPlace")
            if (gt.isNotBlank() && gt != "null") append("集合 $gt")
            if (gp.isNotBlank()) {
                if (isNotEmpty()) append(" · ")
                append(gp)
            }
        }
        val notice = ParentUtil.text(event, "notice")
        // A fee hint from the server takes precedence. Otherwise the hint is computed locally from
        // the individual fee fields.
        val feeHint = ParentUtil.text(event, "feeHint").ifBlank { buildFeeHintLocal(event) }
        val items = event.optJSONArray("items") ?: JSONArray()
        // At most three items are listed, joined with "、", and " 等" is added when there are more.
        // For example, five items show the first three followed by " 等". A missing fee counts as
        // 0.
        val itemsBrief = if (items.length() == 0) "无需选项目"
        else (0 until minOf(items.length(), 3)).joinToString("、") { idx ->
            val item = items.getJSONObject(idx)
            "${item.optString("name")} ¥${ParentUtil.money(item.optDouble("fee", 0.0))}"
        } + if (items.length() > 3) " 等" else ""
        // Events whose signup has not started still get a body, led by a status line.
        val signupNotStarted = event.optBoolean("signupNotStarted", false)
        return buildString {
            if (signupNotStarted) append("状态：报名未开始\n")
            append("地点：$place\n")
            if (start.isNotBlank()) {
                append("比赛：$start")
                // The end date is shown only when it differs from the start, so a one-day event
                // shows a single date.
                if (end.isNotBlank() && end != start) append(" ~ $end")
                append('\n')
            }
            if (signupStart.isNotBlank()) append("报名开始：$signupStart\n")
            if (signupEnd.isNotBlank()) append("报名截止：$signupEnd\n")
            if (gather.isNotBlank()) append("$gather\n")
            if (feeHint.isNotBlank()) append("费用：$feeHint\n")
            append("项目：$itemsBrief")
            // The notice is cut to 120 characters, with an ellipsis marking the cut.
            if (notice.isNotBlank()) append("\n须知：${notice.take(120)}${if (notice.length > 120) "…" else ""}")
        }
    }

    /**
     * Lists each positive fee with its label, joined by " · ". Zero or missing fees are left out,
     * so an event without fees yields an empty string and callers drop the fee line. Travel and
     * meal fees count unless their flag is false, while lodging counts only when its flag is true.
     * These are the same flag defaults estimateReceivable uses.
     */
    private fun buildFeeHintLocal(event: JSONObject): String {
        val parts = mutableListOf<String>()
        val reg = event.optDouble("feeReg", 0.0)
        if (reg > 0) parts.add("报名费¥${ParentUtil.money(reg)}")
        if (event.optBoolean("enableTravel", true)) {
            val tr = event.optDouble("feeTravel", 0.0)
            val vh = event.optDouble("feeVehicle", 0.0)
            if (tr > 0) parts.add("路费¥${ParentUtil.money(tr)}")
            if (vh > 0) parts.add("车费¥${ParentUtil.money(vh)}")
        }
        if (event.optBoolean("enableMeal", true)) {
            val meal = event.optDouble("feeMeal", 0.0)
            if (meal > 0) parts.add("伙食¥${ParentUtil.money(meal)}")
        }
        if (event.optBoolean("enableLodging", false)) {
            val lodge = event.optDouble("feeLodging", 0.0)
            if (lodge > 0) parts.add("住宿¥${ParentUtil.money(lodge)}")
        }
        val ins = event.optDouble("feeInsurance", 0.0)
        if (ins > 0) parts.add("保险¥${ParentUtil.money(ins)}")
        return parts.joinToString(" · ")
    }

    /**
     * Compares the type without regard to case. Unknown codes are shown as they are, and a blank
     * type stays blank, so selectEvent adds no bracketed label.
     */
    private fun itemTypeLabel(type: String): String = when (type.uppercase()) {
        "GROUP" -> "集体"
        "DUEL" -> "对练"
        "PERSONAL" -> "个人"
        else -> type
    }

    /**
     * Computes the amount shown to the user. It takes the registration fee plus the selected item
     * fees, adds the enabled team-mode fees and insurance when ticked, subtracts the subsidy and
     * floors the result at zero. For example, feeReg 50, items 30 and 20, travel TEAM with
     * feeTravel 40 and feeVehicle 10, meal SELF and subsidy 200 gives 150 − 200 = −50, which
     * becomes 0. Submission sends only the choices, never this number.
     */
    private fun estimateReceivable(
        event: JSONObject,
        selectedFees: List<Double>,
    ): Double {
        var total = event.optDouble("feeReg", 0.0) + selectedFees.sum()
        // The enable flags use the same defaults as buildFeeHintLocal: travel and meal are on
        // unless they are set false.
        if (event.optBoolean("enableTravel", true) && travelMode == "TEAM") {
            total += event.optDouble("feeTravel", 0.0) + event.optDouble("feeVehicle", 0.0)
        }
        if (event.optBoolean("enableMeal", true) && mealMode == "TEAM") {
            total += event.optDouble("feeMeal", 0.0)
        }
        if (event.optBoolean("enableLodging", false) && lodgingMode == "TEAM") {
            total += event.optDouble("feeLodging", 0.0)
        }
        // No enable flag applies to insurance. The checkbox that sets buyInsurance is offered only
        // when feeInsurance exceeds 0.01.
        if (buyInsurance) total += event.optDouble("feeInsurance", 0.0)
        total -= event.optDouble("feeSubsidy", 0.0)
        return total.coerceAtLeast(0.0)
    }

    /**
     * Rebuilds the whole screen. It first resets every piece of form state so nothing from an
     * earlier signup or amend form survives. It then lists the registrations, followed by the
     * events not yet registered. The submit button stays hidden because this view has no form to
     * submit.
     */
    private fun renderCompetitions(events: JSONArray, myRegs: JSONArray) {
        formFields.removeAllViews()
        formList.removeAllViews()
        setListTitle(null)
        amendingRegId = null
        selectedEvent = null
        itemChecks.clear()
        travelMode = "SELF"
        mealMode = "SELF"
        lodgingMode = "NONE"
        buyInsurance = false
        travelSpinner = null
        mealSpinner = null
        lodgingSpinner = null
        insuranceCb = null
        estimateHint = null
        btnSubmit.visibility = View.GONE
        btnSubmit.isEnabled = false
        btnSubmit.text = submitLabel()
        setFormCardVisible(true)

        // Filled while the registrations are drawn. The available-events loop then skips these
        // ids.
        val registeredEventIds = mutableSetOf<String>()
        // Confirmed registrations first, then the latest events
        val sortedRegs = (0 until myRegs.length())
            .map { myRegs.getJSONObject(it) }
            .sortedWith(
                compareBy<JSONObject> {
                    // The sort key is false for confirmed statuses, and false sorts before true,
                    // so APPROVED, OFFERED and DONE come first; for example, APPROVED sorts ahead
                    // of PENDING. Within each group startAt is compared as text in descending
                    // order.
                    it.optString("status").uppercase() !in setOf("APPROVED", "OFFERED", "DONE")
                }.thenByDescending { it.optString("startAt") }
            )

        addLabel("我的报名（已确认置顶）")
        if (sortedRegs.isEmpty()) {
            addSectionCard(
                "暂无报名记录",
                "可在下方选择赛事报名；已确认的报名会置顶显示。",
                container = formFields,
            )
        }
        for (reg in sortedRegs) {
            val evtId = reg.optString("eventId")
            val evtName = reg.optString("eventName")
            if (evtId.isNotBlank()) registeredEventIds.add(evtId)
            // Uses the server's remain when the field exists. Otherwise it subtracts paid from
            // receivable: receivable 300 and paidAmount 100 give 200.
            val remain = if (reg.has("remain")) reg.optDouble("remain", 0.0)
            else reg.optDouble("receivable", 0.0) - reg.optDouble("paidAmount", 0.0)
            val regId = reg.optString("id")
            val status = reg.optString("status").uppercase()
            val payStatus = reg.optString("payStatus").uppercase()
            // The 0.01 threshold treats tiny floating-point leftovers as settled. A confirmed
            // registration owing 200 with payStatus UNPAID is payable. The same amount with
            // payStatus REFUNDED, or with status PENDING, is not payable.
            val payable = remain > 0.01 &&
                payStatus != "PAID" &&
                payStatus != "REFUNDED" &&
                status in setOf("APPROVED", "OFFERED", "DONE")
            val body = buildString {
                append("报名：${ParentUtil.competitionStatusLabel(status)}")
                append(" · 缴费：${ParentUtil.competitionPayStatusLabel(payStatus)}\n")
                append("应付 ¥${ParentUtil.money(reg.optDouble("receivable", 0.0))}")
                append(" · 已付 ¥${ParentUtil.money(reg.optDouble("paidAmount", 0.0))}")
                if (remain > 0.01) append(" · 待付 ¥${ParentUtil.money(remain)}")
                when (status) {
                    "PENDING" -> append("\n（已提交，待馆方审核通过后再缴费）")
                    "WAITLIST" -> append("\n（候补中，转正并通过后再缴费）")
                    "REJECTED" -> append("\n（未通过审核）")
                }
                // Each detail line prefers the text in the footprint object and falls back to
                // fields on the registration itself when that text is blank.
                val footprint = reg.optJSONObject("footprint")
                val timeText = ParentUtil.text(footprint, "timeText").ifBlank {
                    val startText = ParentUtil.formatDateTime(reg.optString("startAt"))
                    val endText = ParentUtil.formatDateTime(reg.optString("endAt"))
                    // formatDateTime's "—" counts as no value. Both times present give "start ~
                    // end". A missing start gives nothing, and a start alone is shown by itself.
                    if (startText != "—" && endText != "—" && endText.isNotBlank()) {
                        "$startText ~ $endText"
                    } else if (startText == "—") {
                        ""
                    } else {
                        startText
                    }
                }
                if (timeText.isNotBlank() && timeText != "—") append("\n比赛时间：$timeText")
                val place = ParentUtil.text(footprint, "placeName").ifBlank { ParentUtil.text(reg, "placeName") }
                if (place.isNotBlank()) append("\n比赛地点：$place")
                val addr = ParentUtil.text(footprint, "address").ifBlank { ParentUtil.text(reg, "address") }
                if (addr.isNotBlank()) append("\n详细地址：$addr")
                val gatherLine = ParentUtil.text(footprint, "gatherText").ifBlank {
                    val gatherAt = ParentUtil.formatDateTime(reg.optString("gatherAt"))
                    val gatherPlace = ParentUtil.text(reg, "gatherPlace")
                    // Gather time and place are joined with " · ", dropping whichever one is
                    // missing.
                    listOfNotNull(
                        gatherAt.takeIf { it != "—" },
                        gatherPlace.takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                }
                if (gatherLine.isNotBlank()) append("\n集合：$gatherLine")
                val noteText = ParentUtil.text(footprint, "noteText").ifBlank {
                    val notice = ParentUtil.text(reg, "notice")
                    val remark = ParentUtil.text(reg, "remark")
                    val summary = ParentUtil.text(reg, "summary")
                    // Non-blank notice, remark and summary each go on their own line. The result
                    // is then cut to 240 characters.
                    listOf(notice, remark, summary).filter { it.isNotBlank() }.joinToString("\n")
                }
                if (noteText.isNotBlank()) {
                    append("\n备注：${noteText.take(240)}${if (noteText.length > 240) "…" else ""}")
                }
                val changeNote = ParentUtil.text(footprint, "changeNote").ifBlank {
                    ParentUtil.text(reg, "lastChangeNote")
                }
                if (changeNote.isNotBlank()) {
                    append("\n最新变更：${changeNote.take(120)}")
                }
                val resultText = ParentUtil.text(reg, "resultText")
                val resultRank = reg.optInt("resultRank", 0)
                // The result line shows the rank, the text, or both joined by " · ". A rank of 0
                // or less counts as no rank.
                if (resultText.isNotBlank() || resultRank > 0) {
                    append("\n成绩：")
                    if (resultRank > 0) append("第${resultRank}名")
                    if (resultText.isNotBlank()) {
                        if (resultRank > 0) append(" · ")
                        append(resultText)
                    }
                }
                // A registration still pending, waitlisted or rejected never gets this line, even
                // with nothing left to pay.
                if (status !in setOf("PENDING", "WAITLIST", "REJECTED") && (payStatus == "PAID" || remain <= 0.01)) {
                    append("\n（缴费完成，请按以上时间地点准时到场）")
                }
                // The withdraw request status is compared after upper-casing, so its case does not
                // matter.
                if (ParentUtil.text(reg, "withdrawReqStatus").uppercase() == "PENDING") {
                    append("\n退赛审核中")
                }
                // Complete materials take precedence over the pending notice. With neither flag
                // set, no materials line appears.
                if (reg.optBoolean("materialsOk")) {
                    append("\n材料：已齐")
                } else if (reg.optBoolean("canUploadMaterials")) {
                    append("\n材料：待补充")
                }
            }
            // The first matching branch wins. Settled and confirmed gives "已确认", then payable,
            // then the review states. For example, APPROVED with remain 0 shows "已确认", while
            // APPROVED owing 200 unpaid shows "待缴费". Other statuses fall back to the generic
            // label.
            val statusLabel = when {
                (payStatus == "PAID" || remain <= 0.01) &&
                    status in setOf("APPROVED", "OFFERED", "DONE") -> "已确认"
                payable -> "待缴费"
                status == "PENDING" -> "审核中"
                status == "WAITLIST" -> "候补"
                status == "REJECTED" -> "未通过"
                else -> ParentUtil.competitionStatusLabel(status)
            }
            // The card goes into formFields, directly followed by its action row, so each
            // registration's buttons sit under its own card.
            addSectionCard(
                evtName.ifBlank { "赛事报名" },
                body,
                null,
                null,
                statusLabel,
                formFields,
            )
            // Second value: true = outlined button, false = filled button
            val actions = mutableListOf<Triple<String, Boolean, () -> Unit>>()
            // Buttons appear in a fixed order: accept offer, pay, amend, materials, withdraw. The
            // first two are filled. Each button is added only when its server flag, or payable,
            // allows it.
            if (reg.optBoolean("canAcceptOffer")) {
                actions.add(
                    Triple("确认转正", false) { acceptOffer(regId) },
                )
            }
            if (payable) {
                actions.add(
                    Triple("去缴费", false) { payCompetition(regId) },
                )
            }
            if (reg.optBoolean("canAmend")) {
                actions.add(
                    Triple("改报", true) { startAmend(reg) },
                )
            }
            if (reg.optBoolean("canUploadMaterials")) {
                actions.add(
                    Triple("材料", true) {
                        // The materials screen receives the registration id, the event name and
                        // any insurance number as extras.
                        startActivity(
                            android.content.Intent(this, ParentCompMaterialsActivity::class.java)
                                .putExtra("regId", regId)
                                .putExtra("eventName", evtName)
                                .putExtra("insuranceNo", ParentUtil.text(reg, "insuranceNo")),
                        )
                    },
                )
            }
            if (reg.optBoolean("canWithdraw")) {
                actions.add(
                    Triple("退赛", true) {
                        // The paid amount is passed so the dialog can tell the user whether a
                        // refund review will follow.
                        confirmWithdraw(regId, evtName, reg.optDouble("paidAmount", 0.0))
                    },
                )
            }
            if (actions.isNotEmpty()) {
                val density = resources.displayMetrics.density
                val column = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        bottomMargin = (10 * density).toInt()
                    }
                }
                // Two buttons per row
                var start = 0
                while (start < actions.size) {
                    val next = start + 2
                    column.addView(
                        actionRowOf(this, column, density, actions.subList(start, minOf(next, actions.size))),
                    )
                    start = next
                }
                formFields.addView(column)
            }
        }

        addLabel("可报名赛事")
        var availableCount = 0
        for (i in 0 until events.length()) {
            val event = events.getJSONObject(i)
            val id = event.optString("id")
            val name = event.optString("name")
            // Skips events the user has already registered for, matching by id. An event without
            // an id is matched against registration names instead.
            if (id.isNotBlank() && registeredEventIds.contains(id)) continue
            if (id.isBlank() && (0 until myRegs.length()).any {
                    myRegs.getJSONObject(it).optString("eventName") == name
                }
            ) continue
            availableCount++
            val signupNotStarted = event.optBoolean("signupNotStarted", false)
            addSectionCard(
                name,
                eventDetailBody(event),
                if (signupNotStarted) "未开始" else "选择报名",
                {
                    // Events whose signup has not opened still render with a "未开始" button, but
                    // tapping it only shows a toast and opens no form.
                    if (signupNotStarted) {
                        android.widget.Toast.makeText(
                            this,
                            "报名尚未开始，请留意开始时间",
                            android.widget.Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        selectEvent(event)
                    }
                },
                container = formFields,
            )
        }
        // The empty message depends on whether the user has any registrations, so a user with some
        // registrations reads "no more" rather than "none".
        if (availableCount == 0) {
            addBodyText(
                if (sortedRegs.isEmpty()) "暂无可报名赛事" else "暂无更多可报名赛事",
            )
        }
    }

    /**
     * Creates a payment order for the registration on a worker thread. When the response is
     * flagged mock and carries a pay number, the order is completed at once through mockPay and
     * the screen reloads. Otherwise the user is only told an order was created, and nothing
     * reloads.
     */
    private fun payCompetition(regId: String) {
        Thread {
            try {
                val pay = api.createCompPay(regId)
                val payNo = pay.optString("payNo")
                val mock = pay.optBoolean("mock")
                if (mock && payNo.isNotBlank()) {
                    api.mockPay(payNo)
                }
                try {
                    // A failed cache refresh is ignored so that a payment that did go through is
                    // not reported as an error.
                    ParentPortalCache.apply(api.portal())
                } catch (_: Exception) {
                }
                runOnUiThread {
                    android.widget.Toast.makeText(
                        this,
                        if (mock) "缴费成功" else "已创建支付单",
                        android.widget.Toast.LENGTH_SHORT,
                    ).show()
                    // Only the mock path reloads, because only there is the payment already
                    // settled.
                    if (mock) setupForm()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    android.widget.Toast.makeText(this, UserFacingError.of(e), android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Accepts the offer on a worker thread, then reloads on success so the card shows its new
     * status and buttons. A failure is shown as a toast.
     */
    private fun acceptOffer(regId: String) {
        Thread {
            try {
                api.acceptCompetitionOffer(regId)
                runOnUiThread {
                    android.widget.Toast.makeText(this, "已确认转正", android.widget.Toast.LENGTH_SHORT).show()
                    setupForm()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    android.widget.Toast.makeText(this, UserFacingError.of(e), android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * The dialog text depends on whether more than 0.01 has been paid. Paid registrations go
     * through a refund review, and unpaid ones withdraw directly.
     */
    private fun confirmWithdraw(regId: String, evtName: String, paid: Double) {
        val tip = if (paid > 0.01) "已缴费将进入馆方审核后退费。" else "未缴费将直接退赛。"
        AlertDialog.Builder(this)
            .setTitle("申请退赛「$evtName」？")
            .setMessage(tip)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认退赛") { _, _ ->
                Thread {
                    try {
                        api.withdrawCompetition(regId)
                        runOnUiThread {
                            android.widget.Toast.makeText(this, "已提交退赛", android.widget.Toast.LENGTH_SHORT).show()
                            setupForm()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            android.widget.Toast.makeText(this, UserFacingError.of(e), android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .show()
    }

    /**
     * Fetches the event list again so the amend form uses the event's current items and fees. When
     * the event is no longer listed, it builds an event object from the fields on the
     * registration, taking items from its eventItems array.
     */
    private fun startAmend(reg: JSONObject) {
        val eventId = reg.optString("eventId")
        Thread {
            try {
                val all = api.competitions().optJSONArray("items") ?: JSONArray()
                var found: JSONObject? = null
                // Stops at the first event whose id matches. An empty eventId matches only an
                // event whose id is also empty.
                for (i in 0 until all.length()) {
                    val candidate = all.getJSONObject(i)
                    if (candidate.optString("id") == eventId) {
                        found = candidate
                        break
                    }
                }
                val ev = found
                    ?: JSONObject().apply {
                        put("id", eventId)
                        put("name", reg.optString("eventName"))
                        put("enableTravel", reg.optBoolean("enableTravel", true))
                        put("enableMeal", reg.optBoolean("enableMeal", true))
                        put("enableLodging", reg.optBoolean("enableLodging", false))
                        put("feeInsurance", reg.optDouble("feeInsurance", 0.0))
                        put("feeReg", reg.optDouble("feeReg", 0.0))
                        put("feeTravel", reg.optDouble("feeTravel", 0.0))
                        put("feeVehicle", reg.optDouble("feeVehicle", 0.0))
                        put("feeMeal", reg.optDouble("feeMeal", 0.0))
                        put("feeLodging", reg.optDouble("feeLodging", 0.0))
                        put("feeSubsidy", reg.optDouble("feeSubsidy", 0.0))
                        put("items", reg.optJSONArray("eventItems") ?: JSONArray())
                    }
                runOnUiThread { openAmendForm(reg, ev) }
            } catch (e: Exception) {
                runOnUiThread {
                    android.widget.Toast.makeText(this, UserFacingError.of(e), android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Fills the shared form state from an existing registration. Blank modes fall back to SELF,
     * SELF and NONE. Insurance is read from the fee lines, and checkboxes are pre-ticked for items
     * already chosen. The spinners and checkboxes here update only the mode fields and trigger no
     * estimate refresh.
     */
    private fun openAmendForm(reg: JSONObject, event: JSONObject) {
        amendingRegId = reg.optString("id")
        selectedEvent = event
        itemChecks.clear()
        travelMode = ParentUtil.text(reg, "travelMode", "SELF").ifBlank { "SELF" }
        mealMode = ParentUtil.text(reg, "mealMode", "SELF").ifBlank { "SELF" }
        lodgingMode = ParentUtil.text(reg, "lodgingMode", "NONE").ifBlank { "NONE" }
        // True when any fee line has the code INSURANCE_FEE. A registration without feeLines
        // counts as having no insurance.
        buyInsurance = (0 until (reg.optJSONArray("feeLines")?.length() ?: 0)).any { idx ->
            reg.optJSONArray("feeLines")?.getJSONObject(idx)?.optString("code") == "INSURANCE_FEE"
        }
        formFields.removeAllViews()
        formList.removeAllViews()
        setListTitle("改报 · ${event.optString("name")}")
        addSectionCard("改报说明", "可调整项目与出行/就餐方式，费用将重算", container = formFields)
        // Collects the event item ids already chosen on the registration, dropping blank ones, so
        // they can be matched against the event's item ids below.
        val selectedIds = (0 until (reg.optJSONArray("items")?.length() ?: 0)).mapNotNull { idx ->
            reg.optJSONArray("items")?.optJSONObject(idx)?.optString("eventItemId")
        }.filter { it.isNotBlank() }.toSet()
        val items = event.optJSONArray("items") ?: JSONArray()
        if (items.length() == 0) {
            addSectionCard("项目", "该赛事无需选择项目，可直接保存改报", container = formFields)
        }
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val id = item.optString("id")
            val cb = CheckBox(this).apply {
                // The price label uses "fee", falls back to "unitFee", and finally to 0.
                text = "${item.optString("name")} · ¥${ParentUtil.money(item.optDouble("fee", item.optDouble("unitFee", 0.0)))}"
                isChecked = selectedIds.contains(id)
                setTextColor(getColor(R.color.text_primary))
            }
            formFields.addView(cb)
            itemChecks.add(cb to id)
        }
        if (event.optBoolean("enableTravel", true)) {
            addLabel("前往方式")
            travelSpinner = addSpinner().apply {
                adapter = android.widget.ArrayAdapter(
                    this@ParentCompetitionsActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("自行前往", "跟队前往"),
                )
                // Preselects the loaded mode. If the spinner reports this initial position to the
                // listener, it maps back to the same mode, so the loaded value is kept.
                setSelection(if (travelMode == "TEAM") 1 else 0)
                onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        p: android.widget.AdapterView<*>?,
                        v: android.view.View?,
                        pos: Int,
                        id: Long,
                    ) {
                        travelMode = if (pos == 1) "TEAM" else "SELF"
                    }

                    override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
                }
            }
        }
        if (event.optBoolean("enableMeal", true)) {
            addLabel("就餐方式")
            mealSpinner = addSpinner().apply {
                adapter = android.widget.ArrayAdapter(
                    this@ParentCompetitionsActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("自行用餐", "跟队用餐"),
                )
                setSelection(if (mealMode == "TEAM") 1 else 0)
                onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        p: android.widget.AdapterView<*>?,
                        v: android.view.View?,
                        pos: Int,
                        id: Long,
                    ) {
                        mealMode = if (pos == 1) "TEAM" else "SELF"
                    }

                    override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
                }
            }
        }
        if (event.optBoolean("enableLodging", false)) {
            addLabel("住宿方式")
            lodgingSpinner = addSpinner().apply {
                adapter = android.widget.ArrayAdapter(
                    this@ParentCompetitionsActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("不住宿", "自行住宿", "跟队住宿"),
                )
                // "SELF" and "TEAM" map to positions 1 and 2. "NONE" and any unknown value show
                // position 0.
                setSelection(
                    when (lodgingMode) {
                        "SELF" -> 1
                        "TEAM" -> 2
                        else -> 0
                    },
                )
                onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        p: android.widget.AdapterView<*>?,
                        v: android.view.View?,
                        pos: Int,
                        id: Long,
                    ) {
                        // Maps the lodging position back to its mode: 1 is "SELF", 2 is "TEAM" and
                        // anything else is "NONE", mirroring the preselection above.
                        lodgingMode = when (pos) {
                            1 -> "SELF"
                            2 -> "TEAM"
                            else -> "NONE"
                        }
                    }

                    override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
                }
            }
        }
        val insuranceFee = event.optDouble("feeInsurance", 0.0)
        // The insurance option appears only when its fee exceeds one cent. Otherwise buyInsurance
        // keeps the value read from the fee lines, which is what gets submitted.
        if (insuranceFee > 0.01) {
            insuranceCb = CheckBox(this).apply {
                text = "代购保险 · ¥${ParentUtil.money(insuranceFee)}"
                isChecked = buyInsurance
                setTextColor(getColor(R.color.text_primary))
                setOnCheckedChangeListener { _, checked -> buyInsurance = checked }
            }.also { formFields.addView(it) }
        }
        // Showing and enabling the button with its amend label is what lets onSubmit take the
        // amend path.
        btnSubmit.visibility = View.VISIBLE
        btnSubmit.isEnabled = true
        btnSubmit.text = "保存改报"
        showError(null)
    }

    /**
     * Builds the signup form for a new registration. It first resets every mode to its default so
     * choices from an earlier form do not carry over. Each checkbox, spinner and the insurance box
     * call refreshEstimateHint, so the estimate and the submit label follow every change.
     */
    private fun selectEvent(event: JSONObject) {
        selectedEvent = event
        itemChecks.clear()
        travelMode = "SELF"
        mealMode = "SELF"
        lodgingMode = "NONE"
        buyInsurance = false
        formFields.removeAllViews()
        formList.removeAllViews()
        setListTitle("确认项目并提交")
        val eventName = event.optString("name")
        addSectionCard(eventName, eventDetailBody(event), container = formFields)
        // Uses the same hint precedence as eventDetailBody. The card explains that only team
        // choices carry travel and meal charges.
        val feeHint = ParentUtil.text(event, "feeHint").ifBlank { buildFeeHintLocal(event) }
        if (feeHint.isNotBlank()) {
            addSectionCard(
                "费用说明",
                "$feeHint\n前往/就餐可选「自行」或「跟队」；只有跟队才收取车费、伙食等",
                container = formFields,
            )
        }
        val items = event.optJSONArray("items") ?: JSONArray()
        if (items.length() == 0) {
            addSectionCard("项目", "该赛事无需选择项目，可直接提交报名", container = formFields)
        } else {
            addSectionCard("请勾选参赛项目", "可多选；费用以所选项目合计为准", container = formFields)
        }
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            // The item type is shown in brackets through itemTypeLabel. A blank type adds no
            // bracket.
            val itemType = ParentUtil.text(item, "itemType")
            val cb = CheckBox(this).apply {
                text = buildString {
                    append("${item.optString("name")} · ¥${ParentUtil.money(item.optDouble("fee", 0.0))}")
                    val t = itemTypeLabel(itemType)
                    if (t.isNotBlank()) append("（$t）")
                }
                setTextColor(getColor(R.color.text_primary))
                setOnCheckedChangeListener { _, _ -> refreshEstimateHint(event) }
            }
            formFields.addView(cb)
            // Only the item id is stored. The fee is looked up again from the event when the
            // estimate is computed.
            itemChecks.add(cb to item.optString("id"))
        }
        if (event.optBoolean("enableTravel", true)) {
            addLabel("前往方式")
            travelSpinner = addSpinner().apply {
                adapter = android.widget.ArrayAdapter(
                    this@ParentCompetitionsActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("自行前往（不收路费/车费）", "跟队前往（含路费/车费）"),
                )
                // Starts at position 0, matching the SELF default set above.
                setSelection(0)
                onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        p: android.widget.AdapterView<*>?,
                        v: android.view.View?,
                        pos: Int,
                        id: Long,
                    ) {
                        travelMode = if (pos == 1) "TEAM" else "SELF"
                        refreshEstimateHint(event)
                    }

                    override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
                }
            }
        }
        if (event.optBoolean("enableMeal", true)) {
            addLabel("就餐方式")
            mealSpinner = addSpinner().apply {
                adapter = android.widget.ArrayAdapter(
                    this@ParentCompetitionsActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("自行用餐（不收伙食费）", "跟队用餐（含伙食费）"),
                )
                setSelection(0)
                onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        p: android.widget.AdapterView<*>?,
                        v: android.view.View?,
                        pos: Int,
                        id: Long,
                    ) {
                        mealMode = if (pos == 1) "TEAM" else "SELF"
                        refreshEstimateHint(event)
                    }

                    override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
                }
            }
        }
        if (event.optBoolean("enableLodging", false)) {
            addLabel("住宿方式")
            lodgingSpinner = addSpinner().apply {
                adapter = android.widget.ArrayAdapter(
                    this@ParentCompetitionsActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("不住宿", "自行住宿", "跟队住宿（含住宿费）"),
                )
                setSelection(0)
                onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        p: android.widget.AdapterView<*>?,
                        v: android.view.View?,
                        pos: Int,
                        id: Long,
                    ) {
                        lodgingMode = when (pos) {
                            1 -> "SELF"
                            2 -> "TEAM"
                            else -> "NONE"
                        }
                        refreshEstimateHint(event)
                    }

                    override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
                }
            }
        }
        val insuranceFee = event.optDouble("feeInsurance", 0.0)
        if (insuranceFee > 0.01) {
            insuranceCb = CheckBox(this).apply {
                text = "代购保险 · ¥${ParentUtil.money(insuranceFee)}"
                setTextColor(getColor(R.color.text_primary))
                setOnCheckedChangeListener { _, checked ->
                    buyInsurance = checked
                    refreshEstimateHint(event)
                }
            }.also { formFields.addView(it) }
        }
        // The first text assumes no items are ticked. The refreshEstimateHint call at the end
        // replaces it with the mode summary.
        estimateHint = addBodyText(
            "预估应收：¥${ParentUtil.money(estimateReceivable(event, emptyList()))}" +
                "（自行前往/用餐不收跟队费用）",
            formFields,
        )
        btnSubmit.visibility = View.VISIBLE
        btnSubmit.isEnabled = true
        btnSubmit.text = "提交报名"
        showError(null)
        // Runs once after every control exists, so the submit label shows an amount from the
        // start.
        refreshEstimateHint(event)
    }

    /**
     * Looks up the fee of each ticked box by id in the event's items. An id that is missing
     * contributes nothing. For example, feeReg 20 with one ticked item of fee 80 and both modes
     * SELF gives 100. Lodging and insurance change the amount but are not named in the mode text.
     */
    private fun refreshEstimateHint(event: JSONObject) {
        val selectedFees = itemChecks
            .filter { it.first.isChecked }
            .mapNotNull { (_, id) ->
                val items = event.optJSONArray("items") ?: return@mapNotNull null
                (0 until items.length()).map { items.getJSONObject(it) }
                    .find { it.optString("id") == id }
                    ?.optDouble("fee", 0.0)
            }
        val amount = estimateReceivable(event, selectedFees)
        val modes = buildList {
            if (event.optBoolean("enableTravel", true)) {
                add(if (travelMode == "TEAM") "跟队前往" else "自行前往")
            }
            if (event.optBoolean("enableMeal", true)) {
                add(if (mealMode == "TEAM") "跟队用餐" else "自行用餐")
            }
        }.joinToString(" · ")
        estimateHint?.text = buildString {
            append("预估应收：¥${ParentUtil.money(amount)}")
            if (modes.isNotBlank()) append("（$modes）")
        }
        // The submit label also carries the estimate, so it keeps changing while the user edits
        // the form.
        btnSubmit.text = "提交报名 · 约 ¥${ParentUtil.money(amount)}"
    }

    /**
     * Has two paths: an amend when amendingRegId is set, otherwise a new registration. Both reject
     * an empty selection when the event has items. Both disable the button while the call runs,
     * re-enable it only on failure, and reload through setupForm on success.
     */
    override fun onSubmit() {
        val amendId = amendingRegId
        if (!amendId.isNullOrBlank()) {
            // A missing event here means the amend form was never filled, so the call stops with
            // an error.
            val event = selectedEvent ?: return showError("赛事无效")
            val ids = itemChecks.filter { it.first.isChecked }.map { it.second }
            val items = event.optJSONArray("items")
            if ((items?.length() ?: 0) > 0 && ids.isEmpty()) {
                return showError("请选择至少一个项目")
            }
            btnSubmit.isEnabled = false
            Thread {
                try {
                    api.amendCompetition(
                        amendId,
                        ids,
                        travelMode,
                        mealMode,
                        lodgingMode,
                        buyInsurance,
                    )
                    // Cleared on the worker thread before the reload. renderCompetitions clears it
                    // again as it resets the form state.
                    amendingRegId = null
                    runOnUiThread {
                        android.widget.Toast.makeText(this, "改报已保存", android.widget.Toast.LENGTH_SHORT).show()
                        setupForm()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        btnSubmit.isEnabled = true
                        showError(UserFacingError.of(e))
                    }
                }
            }.start()
            return
        }
        // Without a chosen event there is nothing to register, so the user is asked to pick one
        // first.
        val event = selectedEvent ?: return showError("请先选择赛事")
        val ids = itemChecks.filter { it.first.isChecked }.map { it.second }
        val items = event.optJSONArray("items")
        if ((items?.length() ?: 0) > 0 && ids.isEmpty()) {
            return showError("请选择至少一个项目")
        }
        btnSubmit.isEnabled = false
        Thread {
            try {
                val eventId = event.optString("id")
                // Sends only the event id, the item ids and the choices. The estimate shown to the
                // user is not part of the request.
                api.registerCompetition(
                    eventId,
                    ids,
                    travelMode = travelMode,
                    mealMode = mealMode,
                    lodgingMode = lodgingMode,
                    buyInsurance = buyInsurance,
                )
                // A failed cache refresh does not undo or hide a registration that was already
                // submitted.
                try {
                    val portal = api.portal()
                    ParentPortalCache.apply(portal)
                } catch (_: Exception) {
                }
                runOnUiThread {
                    android.widget.Toast.makeText(
                        this,
                        "报名已提交，请等待馆方审核",
                        android.widget.Toast.LENGTH_SHORT,
                    ).show()
                    setupForm()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnSubmit.isEnabled = true
                    showError(UserFacingError.of(e))
                }
            }
        }.start()
    }

    companion object {
        /**
         * Builds one horizontal row of action buttons. Each button has width 0 and weight 1, so
         * the buttons share the row equally, with 8 dp between them. The outlined style comes from
         * the Material outlined-button attribute and uses the primary text colour. Filled buttons
         * use white text.
         */
        private fun actionRowOf(
            activity: ParentCompetitionsActivity,
            col: LinearLayout,
            dp: Float,
            actions: List<Triple<String, Boolean, () -> Unit>>,
        ): LinearLayout {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    // The column's child count is read before this row is added, so the first row
                    // gets no top margin and each later row gets 8 dp.
                    if (col.childCount > 0) topMargin = (8 * dp).toInt()
                }
            }
            actions.forEachIndexed { ci, (label, outlined, onClick) ->
                val button = if (outlined) {
                    MaterialButton(
                        activity,
                        null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle,
                    ).apply {
                        text = label
                        textSize = 13f
                        setTextColor(activity.getColor(R.color.primary))
                    }
                } else {
                    MaterialButton(activity).apply {
                        text = label
                        textSize = 13f
                        setTextColor(activity.getColor(R.color.white))
                    }
                }
                button.layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                ).apply {
                    if (ci > 0) marginStart = (8 * dp).toInt()
                }
                // Each button runs the lambda from its Triple, so whatever the lambda captured,
                // such as regId, comes from the card it was created for.
                button.setOnClickListener { onClick() }
                row.addView(button)
            }
            return row
        }
    }
}
