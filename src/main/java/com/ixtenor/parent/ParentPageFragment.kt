/*
 * Provides a base fragment that draws card sections from the cached parent portal JSON.
 * onCreateView keeps the sectionsHost container. onResume, or any outside caller of render, clears
 * it and passes the portal to the subclass's bindSections, which builds cards through addSection,
 * often with rows from mapArray. A null portal shows one hint section instead.
 */
package com.ixtenor.parent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.json.JSONArray
import org.json.JSONObject

abstract class ParentPageFragment : Fragment() {

    /**
     * It is set in onCreateView, so render and addSection work only after the view exists.
     */
    protected lateinit var sectionsHost: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_parent_page, container, false)
        sectionsHost = v.findViewById(R.id.sectionsHost)
        return v
    }

    override fun onResume() {
        super.onResume()
        // The cache is read again on every resume rather than kept from the first render.
        render(ParentPortalCache.portal)
    }

    fun render(portal: JSONObject?) {
        // Rendering is skipped while the fragment is detached, since addSection calls
        // requireContext, which throws then.
        if (!isAdded) return
        sectionsHost.removeAllViews()
        if (portal == null) {
            addSection("提示", emptyList(), "暂无数据，请下拉刷新")
            return
        }
        bindSections(portal)
    }

    protected abstract fun bindSections(portal: JSONObject)

    /**
     * tagFor and onRowClick receive the row's index in rows, so callers can look up the source
     * item by the same position.
     */
    protected fun addSection(
        title: String,
        rows: List<Pair<String, String>>,
        emptyText: String = "暂无",
        tagFor: ((Int) -> String?)? = null,
        onRowClick: ((Int) -> Unit)? = null
    ) {
        val inflater = LayoutInflater.from(requireContext())
        val card = inflater.inflate(R.layout.item_parent_section, sectionsHost, false)
        card.findViewById<TextView>(R.id.sectionTitle).text = title
        val body = card.findViewById<LinearLayout>(R.id.sectionBody)
        val empty = card.findViewById<TextView>(R.id.sectionEmpty)

        if (rows.isEmpty()) {
            empty.visibility = View.VISIBLE
            empty.text = emptyText
        } else {
            empty.visibility = View.GONE
            rows.forEachIndexed { index, (main, sub) ->
                if (index > 0) body.addView(ParentUi.divider(requireContext()))
                val row = inflater.inflate(R.layout.item_parent_row, body, false)
                row.findViewById<TextView>(R.id.rowTitle).text = main
                row.findViewById<TextView>(R.id.rowSub).text = sub
                val tag = tagFor?.invoke(index)
                // A tag shows only when tagFor returns non-blank text; otherwise rowTag keeps its
                // layout visibility.
                if (!tag.isNullOrBlank()) {
                    row.findViewById<TextView>(R.id.rowTag).apply {
                        text = tag
                        visibility = View.VISIBLE
                    }
                }
                if (onRowClick != null) {
                    row.isClickable = true
                    row.findViewById<TextView>(R.id.rowChevron).visibility = View.VISIBLE
                    row.setOnClickListener { onRowClick(index) }
                } else {
                    row.findViewById<TextView>(R.id.rowChevron).visibility = View.GONE
                }
                body.addView(row)
            }
        }
        sectionsHost.addView(card)
    }

    /**
     * Takes at most max objects from the front of the array: 30 items with the default 20 yield
     * the first 20, and null or empty input yields an empty list.
     */
    protected fun mapArray(
        arr: JSONArray?,
        max: Int = 20,
        mapper: (JSONObject) -> Pair<String, String>
    ): List<Pair<String, String>> {
        if (arr == null || arr.length() == 0) return emptyList()
        return buildList {
            for (i in 0 until minOf(arr.length(), max)) {
                // getJSONObject throws JSONException for a non-object element, which aborts the
                // whole mapping.
                add(mapper(arr.getJSONObject(i)))
            }
        }
    }
}
