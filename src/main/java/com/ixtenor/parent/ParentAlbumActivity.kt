package com.ixtenor.parent

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.widget.ImageButton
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
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(getColor(R.color.page_bg))

        val block = LinearLayout(this)
        block.orientation = LinearLayout.VERTICAL
        block.setBackgroundResource(R.drawable.bg_auth_header)
        block.setPadding((20 * dp).toInt(), (14 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt())

        val back = ImageButton(this)
        back.setImageResource(R.drawable.ic_nav_back)
        val ripple = TypedValue()
        theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)
        back.setBackgroundResource(ripple.resourceId)
        back.contentDescription = "返回"
        back.scaleType = ImageView.ScaleType.CENTER_INSIDE
        back.setPadding((8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt())
        back.layoutParams = LinearLayout.LayoutParams((40 * dp).toInt(), (40 * dp).toInt())
        back.setOnClickListener { finish() }
        block.addView(back)

        val tv = TextView(this)
        tv.text = "${intent.getStringExtra("title").orEmpty().ifBlank { "相册" }}（${photos.length()} 张）"
        tv.setTextColor(getColor(R.color.white))
        tv.textSize = 20f
        tv.setTypeface(tv.typeface, Typeface.BOLD)
        block.addView(tv)
        root.addView(block)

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
