/*
 * Turns stored media paths into full URLs, picks a default avatar by gender when none is set, and
 * loads images over HTTP into ImageViews. Relative paths are joined to the base URL string
 * resource, and absoluteUrl returns an empty string when there is nothing to load, which loadInto
 * treats as a failure. Downloads run on a shared background pool and hand the decoded bitmap back
 * to the view's UI thread. bindCircularAvatar shows a one-character label first and hides it only
 * when an image actually loads.
 */
package com.ixtenor.parent

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object ParentMedia {

    /**
     * Two worker threads are shared by every load in the app, so further requests wait in the
     * pool's queue.
     */
    private val pool = Executors.newFixedThreadPool(2)

    fun absoluteUrl(context: Context, url: String?): String {
        val p = url?.trim().orEmpty()
        // A literal "null" text counts as no path, so it gives an empty string rather than a
        // broken URL.
        if (p.isBlank() || p == "null") return ""
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        val base = context.getString(R.string.web_base_url).trimEnd('/')
        // With a base of "B/" trimmed to "B", both "a.png" and "/a.png" become "B/a.png".
        return if (p.startsWith("/")) base + p else "$base/$p"
    }

    fun studentAvatarUrl(context: Context, avatar: String?, gender: String?): String {
        val custom = absoluteUrl(context, avatar)
        if (custom.isNotBlank()) return custom
        val g = gender?.trim()?.uppercase().orEmpty()
        // Any value other than FEMALE, including null or blank, gets the male default.
        val default = if (g == "FEMALE") "/avatars/female.png" else "/avatars/male.png"
        return absoluteUrl(context, default)
    }

    fun bindCircularAvatar(
        imageView: ImageView,
        fallback: TextView?,
        url: String,
        initial: String
    ) {
        imageView.outlineProvider = ViewOutlineProvider.BACKGROUND
        imageView.clipToOutline = true
        // A blank initial is replaced by a default character, and take(1) keeps only the first
        // character.
        fallback?.text = initial.ifBlank { "学" }.take(1)
        fallback?.visibility = View.VISIBLE
        // The old image is cleared so a reused view does not show a stale picture while the new
        // one loads.
        imageView.setImageDrawable(null)
        imageView.visibility = View.VISIBLE
        loadInto(
            imageView,
            url,
            onFail = {
                imageView.setImageDrawable(null)
                fallback?.visibility = View.VISIBLE
            },
            onSuccess = { fallback?.visibility = View.GONE }
        )
    }

    fun loadInto(target: ImageView, url: String, onFail: (() -> Unit)? = null, onSuccess: (() -> Unit)? = null) {
        // The tag marks the latest requested URL, a blank one too. Posted results are dropped
        // unless it still matches, so a slower earlier load cannot overwrite a newer one.
        target.tag = url
        if (url.isBlank()) {
            onFail?.invoke()
            return
        }
        pool.execute {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.instanceFollowRedirects = true
                conn.inputStream.use { input ->
                    val bmp = BitmapFactory.decodeStream(input)
                    // The bitmap is decoded on the worker, but post applies it on the view's UI
                    // thread.
                    target.post {
                        if (target.tag == url) {
                            if (bmp != null) {
                                target.setImageBitmap(bmp)
                                onSuccess?.invoke()
                            } else onFail?.invoke()
                        }
                    }
                }
                conn.disconnect()
            } catch (_: Exception) {
                // Bad URLs, non-HTTP schemes that fail the cast, timeouts and IO errors all end up
                // here as onFail.
                target.post { if (target.tag == url) onFail?.invoke() }
            }
        }
    }
}
