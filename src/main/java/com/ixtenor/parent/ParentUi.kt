/*
 * Provides shared view factories for parent screens: a thin horizontal divider and a full-width,
 * borderless, left-aligned menu button, both sized with LinearLayout params and coloured from app
 * resources.
 */
package com.ixtenor.parent

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

internal object ParentUi {
    /** 1px 分割线（与 divider 色一致） */
    fun divider(context: Context, verticalPad: Int = 0): View {
        return View(context).apply {
            // Height is a raw 1 pixel, not converted from dp, so the line is one pixel thick on
            // every density.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1,
            ).apply {
                // Equal top and bottom margins are set only for a positive pad; zero or a negative
                // value leaves the default margins.
                if (verticalPad > 0) {
                    topMargin = verticalPad
                    bottomMargin = verticalPad
                }
            }
            setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
        }
    }

    /** 整行宽度、无边框的菜单按钮 */
    fun menuRow(context: Context, title: String, onClick: () -> Unit): MaterialButton {
        return MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = title
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (52 * context.resources.displayMetrics.density).toInt(),
            )
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            // Zero stroke and a transparent tint remove the outline and fill of the outlined
            // style, leaving only the text.
            strokeWidth = 0
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, android.R.color.transparent))
            textSize = 15f
            // Zero insets let the visible button fill the whole 52 dp row height.
            insetTop = 0
            insetBottom = 0
            setOnClickListener { onClick() }
        }
    }
}
