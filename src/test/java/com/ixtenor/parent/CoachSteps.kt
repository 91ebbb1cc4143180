package com.ixtenor.parent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Steps the coach screen tests share: typing, rows, dialogs, toasts, the picker's result (an object: names stay out of the package). */
object CoachSteps {
    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    fun Activity.tap(id: Int) { findViewById<View>(id).performClick() }
    fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()
    fun toast(): String = ShadowToast.getTextOfLatestToast()?.toString().orEmpty()
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun AlertDialog.choose(position: Int) = listView.performItemClick(null, position, 0L)
    fun AlertDialog.press(which: Int) {
        check(getButton(which).performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun allText(v: View): String =
        if (v is TextView) v.text.toString() else if (v is ViewGroup) (0 until v.childCount).joinToString("\n") { allText(v.getChildAt(it)) } else ""

    /** Lays the list out as the screen would and returns the row showing [text]. */
    fun RecyclerView.rowWith(text: String): View {
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 4000)
        return (0 until childCount).map { getChildAt(it) }.firstOrNull { text in allText(it) } ?: error("no row shows $text")
    }

    /** Plays the user through the app's picker: source dialog → gallery → a small JPEG handed back as the pick result. */
    fun pickPicture(activity: Activity, open: () -> Unit) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        open()
        dialog().choose(0)
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.action == Intent.ACTION_GET_CONTENT)
        val jpg = File(activity.cacheDir, "picked.jpg")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { setRGB(2, 2, 0xC62828) }, "jpg", jpg)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg)))
    }

    /** Title of the dialog on screen, or null when none shows. */
    fun dialogTitle(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    fun View.descendants(): Sequence<View> = sequenceOf(this) +
        if (this is ViewGroup) (0 until childCount).asSequence().flatMap { getChildAt(it).descendants() } else emptySequence()

    /** The view of class [T] under this one whose text is [text]. */
    inline fun <reified T : TextView> View.labelled(text: String): T = descendants().filterIsInstance<T>().first { it.text.toString() == text }
}
