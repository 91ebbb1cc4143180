package com.ixtenor.parent

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray

/** 相册 / 大图查看：extras "title" 与 "photosJson"（[{url, caption}]）。 */
class ParentAlbumActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density
        val photos = JSONArray(intent.getStringExtra("photosJson") ?: "[]")
        val root = headerPage("${intent.getStringExtra("title").orEmpty().ifBlank { "相册" }}（${photos.length()} 张）")

        val scroll = ScrollView(this)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        list.setPadding((16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), (28 * dp).toInt())
        if (photos.length() == 0) {
            val empty = TextView(this)
            empty.text = "暂无照片"
            empty.setTextColor(getColor(R.color.text_secondary))
            empty.textSize = 14f
            list.addView(empty)
        }
        for (i in 0 until photos.length()) {
            val p = photos.optJSONObject(i) ?: continue
            val iv = ImageView(this)
            iv.adjustViewBounds = true
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            list.addView(iv, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            // Relative URLs (as the media detail page passes them) resolve against the web base.
            ParentMedia.loadInto(iv, ParentMedia.absoluteUrl(this, ParentUtil.text(p, "url")))
            val caption = TextView(this)
            caption.text = ParentUtil.text(p, "caption")
            caption.setTextColor(getColor(R.color.text_secondary))
            caption.textSize = 13f
            caption.setPadding(0, (6 * dp).toInt(), 0, (18 * dp).toInt())
            list.addView(caption)
        }
        scroll.addView(list)
        root.addView(
            scroll,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        setContentView(root)
    }
}
