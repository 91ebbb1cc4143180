/*
 * Builds a detail screen from intent extras: title, formatted date, text, and an optional grade,
 * remark, rating and image. Optional views are shown only when their extra is present and
 * non-blank or positive. Tapping the image opens the album screen with a one-photo JSON list. When
 * enablePoster is true, a share button is added at runtime to the card layout and passes the same
 * title, content and date to the poster helper.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 成长档案等文字 + 大图详情 + 可选海报分享 */
class ParentMediaDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_media_detail)

        val title = intent.getStringExtra("pageTitle") ?: "详情"
        findViewById<TextView>(R.id.detailTitle).text = title
        findViewById<View>(R.id.detailBack).setOnClickListener { finish() }

        val date = intent.getStringExtra("date")
        findViewById<TextView>(R.id.detailDate).text = ParentUtil.formatDateTime(date)

        // The placeholder replaces empty content here, so the poster also receives the placeholder
        // text.
        val content = intent.getStringExtra("content").orEmpty().ifBlank { "（无文字内容）" }
        findViewById<TextView>(R.id.detailContent).text = content

        intent.getStringExtra("gradeLabel")?.takeIf { it.isNotBlank() }?.let { g ->
            findViewById<TextView>(R.id.detailGrade).apply {
                visibility = View.VISIBLE
                text = "批改：$g"
            }
        }
        intent.getStringExtra("gradeRemark")?.takeIf { it.isNotBlank() }?.let { r ->
            findViewById<TextView>(R.id.detailRemark).apply {
                visibility = View.VISIBLE
                text = "评语：$r"
            }
        }
        val rating = intent.getIntExtra("rating", 0)
        val ratingBar = findViewById<RatingBar>(R.id.detailRating)
        // A missing extra reads as 0, so the bar keeps the visibility set in the layout.
        if (rating > 0) {
            ratingBar.apply {
                visibility = View.VISIBLE
                this.rating = rating.toFloat()
            }
        }

        val mediaUrl = intent.getStringExtra("mediaUrl")
        val img = findViewById<ImageView>(R.id.detailImage)
        // The resolved URL is used only for loading; the album and poster get the raw mediaUrl.
        val abs = ParentMedia.absoluteUrl(this, mediaUrl)
        if (abs.isNotBlank()) {
            img.visibility = View.VISIBLE
            ParentMedia.loadInto(img, abs)
            img.setOnClickListener {
                startActivity(
                    Intent(this, ParentAlbumActivity::class.java)
                        .putExtra("title", title)
                        .putExtra("photosJson", org.json.JSONArray().put(org.json.JSONObject().put("url", mediaUrl).put("caption", title)).toString())
                )
            }
        }

        if (intent.getBooleanExtra("enablePoster", false)) {
            // The code first looks for detailCard and otherwise uses the image's parent if it is a
            // LinearLayout. If neither is found, no button is added.
            val host = findViewById<android.widget.LinearLayout>(R.id.detailCard) ?: (img.parent as? android.widget.LinearLayout)
            host?.let { parent: android.widget.LinearLayout ->
                val btn = com.google.android.material.button.MaterialButton(this).apply {
                    text = "生成海报并分享"
                    setTextColor(getColor(R.color.white))
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = (14 * resources.displayMetrics.density).toInt() }
                    setOnClickListener {
                        // Disabling the button blocks repeated taps while the poster is being
                        // built.
                        isEnabled = false
                        text = "生成中…"
                        // The session is read at click time, so the poster uses the student name
                        // current at that moment.
                        val session = SessionManager(this@ParentMediaDetailActivity)
                        val d = ParentUtil.formatDateTime(date)
                        ParentPosterHelper.sharePoster(
                            this@ParentMediaDetailActivity,
                            title,
                            content,
                            session.studentName,
                            d,
                            coverUrl = mediaUrl,
                            scene = "growth"
                        )
                        // The button is re-enabled after a fixed 1800 ms, whether or not sharing
                        // has finished.
                        postDelayed({
                            isEnabled = true
                            text = "生成海报并分享"
                        }, 1800)
                    }
                }
                parent.addView(btn)
            }
        }
    }
}
