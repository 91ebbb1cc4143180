/*
 * Builds small pieces of coach-facing Android UI from plain values and JSON: avatar letters,
 * padded section cards, list pickers, dial and comment-screen launches, and type chips. Each
 * function is stateless and works on views or activities the caller passes in. setupTypeChips
 * fills a ChipGroup and reports the initial choice, and selectedChipTag reads whichever chip is
 * checked later, so callers use the two together to follow the user's pick.
 */
package com.ixtenor.parent

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONArray

object CoachUi {
    /**
     * Blank or null names fall back to 学; otherwise the first character of the trimmed name is
     * kept, so " 王小明 " gives 王.
     */
    fun avatarLetter(name: String?): String = name?.trim().orEmpty().ifEmpty { "学" }.take(1)

    fun bindAvatar(view: TextView, name: String?) {
        view.text = avatarLetter(name)
    }

    fun addSectionCard(parent: LinearLayout, title: String, body: String) {
        val ctx = parent.context
        // Converts 14 dp to pixels by screen density, truncating, so at density 2.75 this is 38
        // px.
        val pad = (14 * ctx.resources.displayMetrics.density).toInt()
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(pad, pad, pad, pad)
            // Full width and content height, with an 8 dp gap below so stacked cards stay apart.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = (8 * ctx.resources.displayMetrics.density).toInt() }
        }
        card.addView(
            TextView(ctx).apply {
                text = title
                setTextColor(ctx.getColor(R.color.text_primary))
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
            },
        )
        card.addView(
            TextView(ctx).apply {
                text = body
                setTextColor(ctx.getColor(R.color.text_secondary))
                textSize = 13f
                setPadding(0, (6 * ctx.resources.displayMetrics.density).toInt(), 0, 0)
            },
        )
        parent.addView(card)
    }

    /**
     * Passes the student and optional session to CoachCommentActivity as extras keyed by name, and
     * sessionId is put even when it is null.
     */
    fun openComment(activity: Activity, studentId: String, studentName: String, sessionId: String? = null) {
        activity.startActivity(
            Intent(activity, CoachCommentActivity::class.java)
                .putExtra("studentId", studentId)
                .putExtra("studentName", studentName)
                .putExtra("sessionId", sessionId),
        )
    }

    fun showCommentDialog(
        activity: AppCompatActivity,
        api: CoachApi,
        studentId: String,
        studentName: String,
        sessionId: String? = null,
        onDone: (() -> Unit)? = null,
    ) {
        openComment(activity, studentId, studentName, sessionId)
    }

    fun dial(activity: Activity, phone: String?) {
        // Trimming first means a number made only of spaces counts as missing and shows a toast
        // instead of opening the dialer.
        val number = phone?.trim().orEmpty()
        if (number.isBlank()) {
            Toast.makeText(activity, "暂无联系电话", Toast.LENGTH_SHORT).show()
            return
        }
        // ACTION_DIAL only fills the dialer with the number and the user still places the call, so
        // no call permission is needed.
        activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    fun pickFromList(
        activity: Activity,
        title: String,
        names: Array<String>,
        onPick: (Int) -> Unit,
    ) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(names) { _, which -> onPick(which) }
            .show()
    }

    /** 根据 types 生成可选 Chip，返回初始选中的 code */
    fun setupTypeChips(group: ChipGroup, types: JSONArray, defaultCode: String? = null): String {
        group.removeAllViews()
        var selected: String? = defaultCode
        // Checks the chip whose code equals defaultCode, or the first chip when defaultCode is
        // null; a defaultCode that matches no code leaves every chip unchecked and is still
        // returned.
        for (i in 0 until types.length()) {
            val t = types.getJSONObject(i)
            val code = t.optString("code")
            // A missing label falls back to the code, and the code is stored in the tag so
            // selectedChipTag can read it back.
            val label = t.optString("label", code)
            val chip = Chip(group.context).apply {
                text = label
                isCheckable = true
                tag = code
                isChecked = code == defaultCode || (defaultCode == null && i == 0)
            }
            group.addView(chip)
            if (chip.isChecked) selected = code
        }
        group.setOnCheckedStateChangeListener { g, ids ->
            if (ids.isEmpty()) return@setOnCheckedStateChangeListener
            selected = g.findViewById<Chip>(ids[0])?.tag as? String
        }
        // With empty types and a null defaultCode, "" is returned.
        return selected ?: types.optJSONObject(0)?.optString("code").orEmpty()
    }

    fun selectedChipTag(group: ChipGroup): String? {
        // Returns null when no chip is checked or when the checked chip's tag is not a String.
        val id = group.checkedChipId
        if (id == View.NO_ID) return null
        return group.findViewById<Chip>(id)?.tag as? String
    }
}
