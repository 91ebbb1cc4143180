/*
 * Binds the shared header views of a secondary coach page; each lookup is null-safe, so a layout
 * without one of these views just skips it.
 */
package com.ixtenor.parent

import android.app.Activity
import android.view.View
import android.widget.TextView

/** 教练端次级页顶栏：title / back / action 三 View 的统一绑定 */
object CoachPage {
    fun bindHeader(
        activity: Activity,
        title: String,
        actionText: String? = null,
        onAction: (() -> Unit)? = null,
    ) {
        activity.findViewById<TextView>(R.id.coachPageTitle)?.text = title
        activity.findViewById<View>(R.id.coachPageBack)?.setOnClickListener {
            activity.finish()
        }
        val action = activity.findViewById<TextView>(R.id.coachPageAction)
        // The action stays hidden unless both a non-blank label and a callback are given, so a
        // label alone never shows an inert button.
        if (actionText.isNullOrBlank() || onAction == null) {
            action?.visibility = View.GONE
        } else {
            action?.visibility = View.VISIBLE
            action?.text = actionText
            action?.setOnClickListener { onAction() }
        }
    }
}
