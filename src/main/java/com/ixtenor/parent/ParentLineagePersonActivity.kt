/*
 * Shows one member's lineage page: the ancestor chain that ends at the member, and a list of
 * direct disciples. The member id arrives as an intent extra, and `load` fetches the detail on a
 * background thread. `bind` then fills the header, the bio, the chain and the disciple list on the
 * UI thread. Tapping an ancestor row or a disciple row starts another instance of this same
 * activity for that id, so pages stack as the user walks the tree.
 */
package com.ixtenor.parent

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

class ParentLineagePersonActivity : AppCompatActivity() {
    private lateinit var api: ApiClient
    private lateinit var seal: TextView
    private lateinit var headerAvatar: ImageView
    private lateinit var titleView: TextView
    private lateinit var subtitle: TextView
    private lateinit var intro: TextView
    private lateinit var ancestry: LinearLayout
    private lateinit var disciples: LinearLayout
    private lateinit var discipleEmpty: TextView
    private lateinit var discipleSectionTitle: TextView

    /**
     * All views are looked up before the id check, so they are ready for `bind`; the back control
     * only finishes this page, returning to the previous one in the stack.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = ApiClient(this)
        setContentView(R.layout.activity_parent_lineage_person)
        seal = findViewById(R.id.personSeal)
        headerAvatar = findViewById(R.id.personHeaderAvatar)
        titleView = findViewById(R.id.personTitle)
        subtitle = findViewById(R.id.personSubtitle)
        intro = findViewById(R.id.personIntro)
        ancestry = findViewById(R.id.personAncestry)
        disciples = findViewById(R.id.personDisciples)
        discipleEmpty = findViewById(R.id.discipleEmpty)
        discipleSectionTitle = findViewById(R.id.discipleSectionTitle)
        findViewById<View>(R.id.personBack).setOnClickListener { finish() }

        // A missing extra becomes an empty string via `orEmpty`, so both a missing id and a blank
        // id take the early-exit path and `load` is never called.
        val personId = intent.getStringExtra("personId").orEmpty()
        if (personId.isBlank()) {
            Toast.makeText(this, "谱页无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        load(personId)
    }

    /**
     * Only the network call and the JSON extraction run off the main thread. Every view change is
     * posted back through `runOnUiThread`.
     */
    private fun load(personId: String) {
        Thread {
            try {
                val detail = api.lineagePerson(personId, 1)
                // If the response has no "person" object, the whole detail object is treated as
                // the person. Missing "ancestors" or "descendants" arrays become empty arrays, so
                // `bind` never receives null.
                val person = detail.optJSONObject("person") ?: detail
                val ancestors = detail.optJSONArray("ancestors") ?: JSONArray()
                val descendants = detail.optJSONArray("descendants") ?: JSONArray()
                runOnUiThread { bind(person, detail, ancestors, descendants) }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, UserFacingError.of(e), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }.start()
    }

    /**
     * Fills the page from already-parsed JSON. The chain and the disciple list are cleared first
     * and then rebuilt, so calling this again does not duplicate rows.
     */
    private fun bind(
        person: JSONObject,
        detail: JSONObject,
        ancestors: JSONArray,
        descendants: JSONArray,
    ) {
        val name = person.optString("name").ifBlank { "谱页" }
        val gen = ParentUtil.text(person, "generationText", "辈分待定")
        val courtesy = ParentUtil.text(person, "courtesyName")
        // The branch label is chosen in order: the person's own branchName, then the name of the
        // detail's "branch" object, then a fixed placeholder.
        val branch = ParentUtil.text(person, "branchName")
            .ifBlank { ParentUtil.text(detail.optJSONObject("branch"), "name") }
            .ifBlank { "分支待定" }
        val avatar = ParentUtil.text(person, "avatar")
        ParentLineageActivity.bindLineagePortrait(headerAvatar, seal, avatar, gen, name)
        titleView.text = name
        // The subtitle reads "branch · generation", and the courtesy part is added only when that
        // name is present.
        subtitle.text = buildString {
            append(branch)
            append(" · ")
            append(gen)
            if (courtesy.isNotBlank()) append(" · 字 $courtesy")
        }

        // Each bio part is either null or non-blank text, so `filterNotNull` drops absent parts.
        // If both parts are absent the join is empty, and the placeholder text is shown instead.
        val bio = listOf(
            ParentUtil.text(person, "hometown").takeIf { it.isNotBlank() }?.let { "籍贯 $it" },
            ParentUtil.text(person, "intro").takeIf { it.isNotBlank() },
        ).filterNotNull().joinToString("\n")
        intro.text = bio.ifBlank { "暂无公开简介" }

        ancestry.removeAllViews()
        // The server's ancestor order is kept, and the person is appended last, so the chain
        // always ends at this page's member. With 2 ancestors the list has 3 nodes: indices 0 and
        // 1 are clickable ancestors, and index 2 is self.
        val ancestorList = buildList {
            for (i in 0 until ancestors.length()) add(ancestors.getJSONObject(i))
            add(person)
        }
        // `hasNext` is false only for the last node, so no connector line hangs below the member's
        // own dot.
        ancestorList.forEachIndexed { index, node ->
            val self = index == ancestorList.lastIndex
            ancestry.addView(
                buildChainRow(
                    node = node,
                    isSelf = self,
                    hasNext = index < ancestorList.lastIndex,
                ) {
                    // The self row gets no click listener in `buildChainRow`, and this guard also
                    // keeps a self-click from reopening the same page. An ancestor with a blank id
                    // is not clickable in effect.
                    if (!self) {
                        val id = node.optString("id")
                        if (id.isNotBlank()) {
                            startActivity(
                                Intent(this, ParentLineagePersonActivity::class.java)
                                    .putExtra("personId", id),
                            )
                        }
                    }
                },
            )
        }

        disciples.removeAllViews()
        // The title is reset to its base text before the empty check, so a count from an earlier
        // bind does not remain when there are no disciples.
        discipleSectionTitle.text = "入室弟子"
        if (descendants.length() == 0) {
            discipleEmpty.visibility = View.VISIBLE
            return
        }
        discipleEmpty.visibility = View.GONE
        // The count is appended only when there is at least one disciple; for example, 3
        // descendants produce the base title followed by " · 3".
        discipleSectionTitle.text = "入室弟子 · ${descendants.length()}"
        val inflater = layoutInflater
        for (i in 0 until descendants.length()) {
            val node = descendants.getJSONObject(i)
            // Rows are inflated with the container as parent but not attached (`false`), so layout
            // params resolve correctly and `addView` below attaches each row exactly once.
            val row = inflater.inflate(R.layout.item_lineage_person, disciples, false)
            val gen = ParentUtil.text(node, "generationText")
            val nodeName = node.optString("name").ifBlank { "弟子" }
            ParentLineageActivity.bindLineagePortrait(
                row.findViewById<ImageView>(R.id.personAvatar),
                row.findViewById<TextView>(R.id.sealText),
                ParentUtil.text(node, "avatar"),
                gen,
                nodeName,
            )
            row.findViewById<TextView>(R.id.personName).text = nodeName
            // When a disciple has no generation text, the meta line shows a prompt to open the
            // page instead of staying empty.
            row.findViewById<TextView>(R.id.personMeta).text = gen.ifBlank { "点进查看谱页" }
            row.findViewById<TextView>(R.id.personFoot).text = "查看弟子谱页"
            // The id is read once, outside the listener; a blank id leaves the row tappable but
            // makes the tap do nothing.
            val nid = node.optString("id")
            row.setOnClickListener {
                if (nid.isNotBlank()) {
                    startActivity(
                        Intent(this, ParentLineagePersonActivity::class.java)
                            .putExtra("personId", nid),
                    )
                }
            }
            disciples.addView(row)
        }
    }

    /**
     * Builds one chain row in code as three parts: a fixed-width column with a dot and an optional
     * connector, a portrait, and a text column. Only non-self rows are clickable.
     */
    private fun buildChainRow(
        node: JSONObject,
        isSelf: Boolean,
        hasNext: Boolean,
        onClick: () -> Unit,
    ): View {
        // All sizes are in dp and converted with `toInt`, which truncates. At density 1.5, for
        // example, the 10dp dot becomes 15px, and the 20dp column becomes 30px.
        val density = resources.displayMetrics.density
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            setPadding(0, 0, 0, (4 * density).toInt())
            if (!isSelf) {
                isClickable = true
                setOnClickListener { onClick() }
            }
        }
        val chainCol = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The column matches the row's height so that the connector below can stretch to the
            // row's bottom edge and meet the next row's dot.
            layoutParams = LinearLayout.LayoutParams((20 * density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        }
        chainCol.addView(View(this).apply {
            background = getDrawable(if (isSelf) R.drawable.bg_lineage_dot else R.drawable.bg_lineage_dot_soft)
            layoutParams = LinearLayout.LayoutParams((10 * density).toInt(), (10 * density).toInt())
        })
        if (hasNext) {
            chainCol.addView(View(this).apply {
                setBackgroundColor(getColor(R.color.lineage_rule))
                // A zero height with weight 1 makes the 2dp line fill whatever column height is
                // left under the dot.
                layoutParams = LinearLayout.LayoutParams((2 * density).toInt(), 0, 1f).apply {
                    topMargin = (2 * density).toInt()
                }
            })
        }
        row.addView(chainCol)

        val portraitPx = (36 * density).toInt()
        // The portrait is a square FrameLayout in which the photo is stacked over the seal text.
        val memberAvatar = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(portraitPx, portraitPx).apply {
                topMargin = (2 * density).toInt()
                marginEnd = (10 * density).toInt()
            }
        }
        val memberSeal = TextView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            background = getDrawable(R.drawable.bg_lineage_seal)
            gravity = Gravity.CENTER
            textSize = 10f
            setTextColor(getColor(R.color.lineage_seal))
            typeface = Typeface.create("serif", Typeface.BOLD)
        }
        // This is added after the seal, so it draws on top of it. It starts GONE, so the seal
        // shows unless `bindLineagePortrait` changes this view.
        val memberPhoto = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            background = getDrawable(R.drawable.bg_lineage_avatar)
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
        }
        memberAvatar.addView(memberSeal)
        memberAvatar.addView(memberPhoto)
        val name = node.optString("name").ifBlank { "谱员" }
        ParentLineageActivity.bindLineagePortrait(
            memberPhoto,
            memberSeal,
            ParentUtil.text(node, "avatar"),
            ParentUtil.text(node, "generationText"),
            name,
        )
        row.addView(memberAvatar)

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, (12 * density).toInt())
            // A zero width with weight 1 lets the text column take all the width left after the
            // chain column and the portrait.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        body.addView(TextView(this).apply {
            text = if (isSelf) "本谱" else "上承"
            setTextColor(getColor(if (isSelf) R.color.lineage_seal else R.color.lineage_muted))
            textSize = 11f
            letterSpacing = 0.12f
        })
        body.addView(TextView(this).apply {
            text = name
            setTextColor(getColor(R.color.lineage_ink))
            textSize = if (isSelf) 18f else 15f
            typeface = Typeface.create("serif", Typeface.BOLD)
            setPadding(0, (2 * density).toInt(), 0, 0)
        })
        // Generation and courtesy are joined with " · ", blanks are dropped, and an empty result
        // becomes null. For example, generation G with no courtesy gives "G", and with courtesy C
        // it gives "G · 字 C". If both are blank, no meta line is added.
        val meta = listOf(
            ParentUtil.text(node, "generationText"),
            ParentUtil.text(node, "courtesyName").takeIf { it.isNotBlank() }?.let { "字 $it" },
        ).filterNot { it.isNullOrBlank() }.joinToString(" · ").takeIf { it.isNotBlank() }
        if (meta != null) {
            body.addView(TextView(this).apply {
                text = meta
                setTextColor(getColor(R.color.lineage_muted))
                textSize = 12f
                setPadding(0, (2 * density).toInt(), 0, 0)
            })
        }
        // The "view page" hint is shown only on rows that actually respond to taps.
        if (!isSelf) {
            body.addView(TextView(this).apply {
                text = "查看谱页 ›"
                setTextColor(getColor(R.color.lineage_seal))
                textSize = 11f
                setPadding(0, (4 * density).toInt(), 0, 0)
            })
        }
        row.addView(body)
        return row
    }
}
