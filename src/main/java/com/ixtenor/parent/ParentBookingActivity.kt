/*
 * Builds a parent-side screen for requesting a private coaching lesson, together with a list of
 * the parent's existing bookings, on top of a base form activity that provides the containers, the
 * submit button and the api client. setupForm first checks a cached feature flag. It then lays out
 * the coach, lesson-card, time and remark fields, loads booking metadata on a background thread
 * and fills the spinners on the UI thread. The coaches and assets arrays fetched there are shared
 * with onSubmit, which maps spinner positions back to them by index. loadList fetches the bookings
 * and renders one card each, with a cancel action that reloads the list after it succeeds.
 */
package com.ixtenor.parent

import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/** 家长端约课 — 仅私教 / 教练预约 */
class ParentBookingActivity : ParentFormActivity() {

    /**
     * Replaced by the metadata fetch; onSubmit reads element i for spinner position i, so the
     * spinner entries must stay in this array's order.
     */
    private var coaches = JSONArray()
    private var assets = JSONArray()
    private var coachSpinner: Spinner? = null
    private var assetSpinner: Spinner? = null
    private var startEt: EditText? = null
    private var endEt: EditText? = null
    private var remarkEt: EditText? = null

    override fun pageTitle(): String = "私教约课"
    override fun pageHint(): String = "仅可预约私教课，提交后等待教练确认"

    override fun setupForm() {
        // With the flag off, only a notice card is shown and submit is hidden; no fields are built
        // and no network call is made.
        if (!ParentPortalCache.featureOn("booking")) {
            addSectionCard("功能未开放", "当前校区暂未开启私教约课，请联系前台。", container = formFields)
            btnSubmit.visibility = View.GONE
            return
        }
        addGuideCard(
            "约课说明",
            listOf(
                "本页只显示私教课程课时卡",
                "选择教练与时间后提交",
                "教练确认后即可按约定时间上课",
            ),
        )
        addLabel("教练"); coachSpinner = addSpinner()
        addLabel("私教课时卡"); assetSpinner = addSpinner()
        addLabel("开始时间")
        // Not focusable, so a tap opens the date-time picker instead of the keyboard; the picked
        // text is what onSubmit later reads.
        startEt = addEdit("选择开始时间").apply {
            isFocusable = false
            setOnClickListener { pickDateTime(this) }
        }
        addLabel("结束时间")
        endEt = addEdit("选择结束时间").apply {
            isFocusable = false
            setOnClickListener { pickDateTime(this) }
        }
        addLabel("备注")
        remarkEt = addEdit("可选")
        // Submit stays disabled until the metadata arrives and shows at least one coach.
        btnSubmit.isEnabled = false

        Thread {
            try {
                val meta = api.bookingMeta()
                coaches = meta.optJSONArray("coaches") ?: JSONArray()
                assets = meta.optJSONArray("assets") ?: JSONArray()
                // Falls back to whether any asset came back when the server omits the flag; for
                // example, no flag and 2 assets gives true.
                val hasPrivate = meta.optBoolean("hasPrivateCourse", assets.length() > 0)
                // Labels are built off the UI thread in array order, so spinner position i lines
                // up with coaches or assets element i.
                val coachNames = buildList {
                    for (i in 0 until coaches.length()) add(coaches.getJSONObject(i).optString("name"))
                }
                val assetLabels = buildList {
                    for (i in 0 until assets.length()) {
                        val asset = assets.getJSONObject(i)
                        add(
                            "${asset.optString("courseName")}（余 ${ParentUtil.remainLessonsText(asset)}）",
                        )
                    }
                }
                runOnUiThread {
                    // Either condition clears the whole form and shows a no-private-course notice
                    // with submit hidden.
                    if (!hasPrivate || assets.length() == 0) {
                        formFields.removeAllViews()
                        addGuideCard("约课说明", listOf("本页只显示私教课程"))
                        addSectionCard(
                            "当前无私教课",
                            "学员名下暂无私教课时卡，如需约课请联系前台开通私教课程。",
                            container = formFields,
                        )
                        btnSubmit.visibility = View.GONE
                        return@runOnUiThread
                    }
                    // The placeholder only keeps the spinner from being empty; submit stays
                    // disabled in that case, so its position is never used to index coaches.
                    coachSpinner?.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        coachNames.ifEmpty { listOf("暂无教练") },
                    )
                    assetSpinner?.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        assetLabels,
                    )
                    btnSubmit.isEnabled = coaches.length() > 0
                    if (coaches.length() == 0) showError("暂无可约教练，请联系前台")
                }
            } catch (e: Exception) {
                // Any fetch failure leaves submit disabled from the earlier step and shows a
                // readable message.
                runOnUiThread { showError(UserFacingError.of(e)) }
            }
        }.start()
    }

    override fun onSubmit() {
        if (coaches.length() == 0) {
            showError("暂无可约教练")
            return
        }
        if (assets.length() == 0) {
            showError("当前无私教课")
            return
        }
        // A missing spinner falls back to position 0, which is valid because the length check
        // above guarantees at least one coach.
        val coach = coaches.getJSONObject(coachSpinner?.selectedItemPosition ?: 0)
        val coachId = coach.optString("id")
        val start = startEt?.text?.toString()?.trim().orEmpty()
        val end = endEt?.text?.toString()?.trim().orEmpty()
        // Both times are required; toIso converts the displayed picker text before it is sent.
        if (start.isBlank() || end.isBlank()) {
            showError("请选择时间")
            return
        }
        val index = assetSpinner?.selectedItemPosition ?: 0
        val asset = assets.getJSONObject(index)
        // Disabled before the request so a second tap cannot send a duplicate; it is re-enabled
        // only on failure, since success goes to finishOk.
        btnSubmit.isEnabled = false
        Thread {
            try {
                api.createBooking(
                    coachId,
                    toIso(start),
                    toIso(end),
                    asset.optString("id"),
                    asset.optString("courseId"),
                    remarkEt?.text?.toString(),
                )
                runOnUiThread { finishOk("约课已提交，等待教练确认") }
            } catch (e: Exception) {
                runOnUiThread {
                    btnSubmit.isEnabled = true
                    showError(UserFacingError.of(e))
                }
            }
        }.start()
    }

    override fun loadList() {
        // The loading status stays visible until either branch below hides it.
        showStatus("正在同步约课记录…", loading = true)
        Thread {
            try {
                val data = api.bookings()
                val items = data.optJSONArray("items") ?: JSONArray()
                runOnUiThread {
                    hideStatus()
                    // Existing cards are cleared first, so a reload after cancelling does not
                    // duplicate entries.
                    formList.removeAllViews()
                    setListTitle("我的约课")
                    if (items.length() == 0) {
                        addSectionCard("约课记录", "暂无私教预约")
                        return@runOnUiThread
                    }
                    for (i in 0 until items.length()) {
                        val booking = items.getJSONObject(i)
                        val status = booking.optString("status")
                        val id = booking.optString("id")
                        // Blank course or coach names fall back to generic labels, and only BOOKED
                        // entries get a cancel label and handler; other statuses pass null for
                        // both.
                        addSectionCard(
                            "${booking.optString("courseName").ifBlank { "私教" }} · ${booking.optString("coachName").ifBlank { "教练" }}",
                            ParentUtil.formatDateTime(booking.optString("startAt")),
                            if (status == "BOOKED") "取消预约" else null,
                            if (status == "BOOKED") {
                                {
                                    // Cancelling runs off the UI thread and captures this card's
                                    // id.
                                    Thread {
                                        try {
                                            api.cancelBooking(id)
                                            runOnUiThread {
                                                Toast.makeText(this, "已取消", Toast.LENGTH_SHORT).show()
                                                // Reloading redraws the list, so the cancelled
                                                // booking shows its new status.
                                                loadList()
                                            }
                                        } catch (e: Exception) {
                                            runOnUiThread {
                                                Toast.makeText(this, UserFacingError.of(e), Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }.start()
                                }
                            } else null,
                            ParentUtil.bookingStatusLabel(status),
                        )
                    }
                }
            } catch (e: Exception) {
                // On failure the list is cleared and replaced by a single error card, so entries
                // from an earlier load do not linger.
                runOnUiThread {
                    hideStatus()
                    formList.removeAllViews()
                    setListTitle("我的约课")
                    addSectionCard(
                        "约课记录",
                        UserFacingError.of(e, "记录加载失败，请稍后重试"),
                    )
                }
            }
        }.start()
    }
}
