/*
 * Shows a searchable list of lineage members, filtered by an optional branch and keyword. Branches
 * load on a worker thread and fill the spinner, then the first search runs. Each search runs on
 * its own thread and posts back through runOnUiThread, which inflates one row per member into
 * listHost. Spinner position 0 means "all branches", so position p maps to branchIds[p] and to
 * branches[p - 1]. The companion functions read no activity state: they work out a short seal
 * label from generation text and show either an avatar or that seal.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import org.json.JSONArray

/**
 * 谱系查阅 — 按分支与关键词检索谱员。
 */
class ParentLineageActivity : AppCompatActivity() {
    private lateinit var api: ApiClient
    private lateinit var branchSpinner: Spinner
    private lateinit var keywordEt: EditText
    private lateinit var searchBtn: MaterialButton
    private lateinit var listHost: LinearLayout
    private lateinit var emptyView: TextView
    private lateinit var errorView: TextView
    private lateinit var introCard: View
    private lateinit var introText: TextView
    private lateinit var sectionTitle: TextView

    /**
     * Raw branch objects from the API; the branch at index i is shown at spinner position i + 1.
     */
    private var branches = JSONArray()
    /**
     * Runs parallel to the spinner labels; the leading empty id stands for "all branches" and
     * becomes a null branch filter in doSearch.
     */
    private var branchIds = mutableListOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = ApiClient(this)
        setContentView(R.layout.activity_parent_lineage)
        branchSpinner = findViewById(R.id.lineageBranch)
        keywordEt = findViewById(R.id.lineageKeyword)
        searchBtn = findViewById(R.id.lineageSearchBtn)
        listHost = findViewById(R.id.lineageList)
        emptyView = findViewById(R.id.lineageEmpty)
        errorView = findViewById(R.id.lineageError)
        introCard = findViewById(R.id.lineageIntro)
        introText = findViewById(R.id.lineageIntroText)
        sectionTitle = findViewById(R.id.lineageSectionTitle)
        findViewById<View>(R.id.lineageBack).setOnClickListener { finish() }
        searchBtn.setOnClickListener { doSearch() }
        // Returning true consumes the search action; other editor actions fall through to the
        // default handling.
        keywordEt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Like the button, the keyboard starts no search while one is in flight.
                if (searchBtn.isEnabled) doSearch()
                true
            } else false
        }
        // Choosing a branch only refreshes the intro card; the list changes on the next search.
        branchSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                bindIntro(pos)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        loadBranches()
    }

    /**
     * If this fails, the spinner never gets an adapter and reports position -1, which doSearch
     * clamps to 0 so that no branch filter is applied.
     */
    private fun loadBranches() {
        Thread {
            try {
                branches = api.lineageBranches()
                runOnUiThread {
                    // Rebuilt together with labels on the UI thread so that the two lists keep the
                    // same length and order.
                    branchIds = mutableListOf("")
                    val labels = mutableListOf<CharSequence>("全部分支")
                    for (i in 0 until branches.length()) {
                        val b = branches.getJSONObject(i)
                        branchIds.add(b.optString("id"))
                        val name = b.optString("name").ifBlank { "未命名分支" }
                        labels.add(name)
                    }
                    branchSpinner.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        labels,
                    )
                    // Runs the first unfiltered search as soon as the spinner is filled; without
                    // it the list stays empty until the user searches.
                    doSearch()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    showError(UserFacingError.of(e, "谱系暂未开放"))
                }
            }
        }.start()
    }

    private fun bindIntro(pos: Int) {
        val idx = pos.coerceAtLeast(0)
        // Position 0 and invalid positions give an empty intro, so the card is hidden; position 2
        // reads branches[1].styleIntro.
        val intro = if (idx <= 0) "" else branches.optJSONObject(idx - 1)?.optString("styleIntro").orEmpty()
        if (intro.isNotBlank()) {
            introCard.visibility = View.VISIBLE
            introText.text = intro
        } else {
            introCard.visibility = View.GONE
        }
    }

    /**
     * Null or blank hides the error line, which is how doSearch clears old errors before a new
     * request.
     */
    private fun showError(msg: String?) {
        if (msg.isNullOrBlank()) {
            errorView.visibility = View.GONE
        } else {
            errorView.visibility = View.VISIBLE
            errorView.text = msg
        }
    }

    private fun doSearch() {
        val keyword = keywordEt.text?.toString()?.trim().orEmpty()
        // The clamped index is also passed to bindIntro, so the intro matches the branch that was
        // actually searched.
        val branchIdx = branchSpinner.selectedItemPosition.coerceAtLeast(0)
        // getOrNull returns null when branches never loaded or the position is past the end, and
        // orEmpty turns that into no branch filter.
        val branchId = branchIds.getOrNull(branchIdx).orEmpty()
        bindIntro(branchIdx)
        // Disabling the button, and the keyboard path that checks it, stops overlapping searches;
        // both result paths below enable it again.
        searchBtn.isEnabled = false
        showError(null)
        sectionTitle.text = "查阅中…"
        Thread {
            try {
                val rows = api.lineageSearch(
                    keyword.ifBlank { null },
                    branchId.ifBlank { null },
                )
                runOnUiThread {
                    searchBtn.isEnabled = true
                    renderList(rows)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    searchBtn.isEnabled = true
                    showError(UserFacingError.of(e, "查询失败"))
                    // Clears earlier results so they are not shown next to the error message.
                    listHost.removeAllViews()
                    emptyView.visibility = View.GONE
                    sectionTitle.text = "谱册"
                }
            }
        }.start()
    }

    private fun renderList(rows: JSONArray) {
        listHost.removeAllViews()
        // The count appears in the title only when there are results; an empty result shows the
        // hint text instead.
        sectionTitle.text = if (rows.length() > 0) {
            "谱册 · ${rows.length()} 人"
        } else {
            "谱册"
        }
        if (rows.length() == 0) {
            emptyView.visibility = View.VISIBLE
            emptyView.text = "暂无结果，可换分支或关键词再查阅"
            return
        }
        emptyView.visibility = View.GONE
        val inflater = layoutInflater
        for (i in 0 until rows.length()) {
            val p = rows.getJSONObject(i)
            val v = inflater.inflate(R.layout.item_lineage_person, listHost, false)
            val generation = ParentUtil.text(p, "generationText")
            val personName = p.optString("name").ifBlank { "谱员" }
            val avatar = v.findViewById<ImageView>(R.id.personAvatar)
            val seal = v.findViewById<TextView>(R.id.sealText)
            bindLineagePortrait(
                avatar,
                seal,
                ParentUtil.text(p, "avatar"),
                generation,
                personName,
            )
            v.findViewById<TextView>(R.id.personName).text = personName
            val courtesy = ParentUtil.text(p, "courtesyName")
            val home = ParentUtil.text(p, "hometown")
            // The first line joins the courtesy name and the generation with " · ". The branch
            // name, with its fallback, starts a second line only when the first line has text, and
            // the hometown is added after it.
            val meta = buildString {
                if (courtesy.isNotBlank()) append("字 $courtesy")
                if (generation.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append(generation)
                }
                val branchName = ParentUtil.text(p, "branchName", "分支待定")
                if (isNotEmpty()) append("\n")
                append(branchName)
                if (home.isNotBlank()) append(" · $home")
            }
            v.findViewById<TextView>(R.id.personMeta).text = meta
            val disciples = p.optInt("discipleCount", 0)
            v.findViewById<TextView>(R.id.personFoot).text = if (disciples > 0) {
                "入室弟子 $disciples 人"
            } else {
                "点进查看师承谱页"
            }
            // Read once per row for the click handler; a row with a blank id does nothing when
            // tapped.
            val id = p.optString("id")
            v.setOnClickListener {
                if (id.isNotBlank()) {
                    startActivity(
                        Intent(this, ParentLineagePersonActivity::class.java)
                            .putExtra("personId", id)
                    )
                }
            }
            listHost.addView(v)
        }
    }

    companion object {
        /**
         * Examples: "第十二代" captures "十二"; "第一百二十代" captures "一百二十" and is cut to "一百"; blank text
         * gives "谱".
         */
        fun sealLabel(generationText: String): String {
            val g = generationText.trim()
            if (g.isBlank()) return "谱"
            val stripped = Regex("第([一二三四五六七八九十百千零〇两\\d]+)代")
                .find(g)
                ?.groupValues?.get(1)
            if (!stripped.isNullOrBlank()) {
                return stripped.take(2)
            }
            // When the pattern does not match, "第" and "代" are removed wherever they appear and
            // the rest is cut to two characters, for example "三世祖" becomes "三世".
            val plain = g.replace("代", "").replace("第", "")
            return if (plain.length > 2) plain.take(2) else plain
        }

        fun bindLineagePortrait(
            avatarView: ImageView,
            sealView: TextView,
            avatarRaw: String?,
            generationText: String,
            name: String,
        ) {
            // The seal is shown first and the avatar is hidden, so a blank or unresolvable avatar
            // leaves only the seal.
            sealView.text = sealLabel(generationText)
            sealView.visibility = View.VISIBLE
            avatarView.visibility = View.GONE
            val url = ParentMedia.absoluteUrl(avatarView.context, avatarRaw)
            if (url.isBlank()) return
            // The avatar is clipped to its background outline so that the image follows the
            // background's shape.
            avatarView.outlineProvider = ViewOutlineProvider.BACKGROUND
            avatarView.clipToOutline = true
            // The fallback text is the first character of the name, or the seal label when the
            // name is blank.
            ParentMedia.bindCircularAvatar(
                avatarView,
                sealView,
                url,
                name.take(1).ifBlank { sealLabel(generationText) },
            )
        }
    }
}
