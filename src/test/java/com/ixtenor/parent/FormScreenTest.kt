package com.ixtenor.parent

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Finds and drives the views ParentFormActivity pages build in code. */
abstract class FormScreenTest : AppTest() {
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    protected fun Activity.views(): List<View> = all(window.decorView).filter { it.isShown }

    /** The shown error line, or "" when hidden. */
    protected fun Activity.error(): String = findViewById<TextView>(R.id.formError).run { if (isShown) text.toString() else "" }
    protected fun Activity.submit(): View = findViewById<View>(R.id.btnSubmit).apply { performClick() }
    /** Clicks the [nth] shown view whose text is [label]. */
    protected fun Activity.tap(label: String, nth: Int = 0) =
        views().filter { it is TextView && it.text.toString() == label }.getOrElse(nth) { error("no '$label' in:\n${texts(this)}") }.performClick()
    protected fun Activity.field(hint: String) = views().first { it is EditText && it.hint == hint } as EditText
    /** Selects [pos] in the [nth] spinner and lets the selection listener run. */
    protected fun Activity.pick(nth: Int, pos: Int) {
        (views().filterIsInstance<Spinner>()[nth]).setSelection(pos)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    protected val toast: String? get() = ShadowToast.getTextOfLatestToast()
}
