/*
 * Builds a staff home tab of app-style entries grouped into sections. The fixed sections list
 * drives onCreateView, which adds one card per section to the scroll view's content column. Each
 * card holds a title and a three-column grid of tiles. Tapping a tile calls openFeature, which
 * opens a dedicated screen for some features and a generic list screen, keyed by the feature name,
 * for the rest.
 */
package com.ixtenor.parent

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

/** 管理端「应用」式 Tab：入口网格 + 通用列表页 */
class CoachAppsFragment : Fragment() {
    /**
     * One grid tile: the feature it opens and the single character shown as its icon.
     */
    private data class AppItem(val feature: CoachFeature, val glyph: String)

    /**
     * Section order and item order here are the on-screen order; adding a tile means adding an
     * AppItem to a section.
     */
    private val sections: List<Pair<String, List<AppItem>>> = listOf(
        "教务管理" to listOf(
            AppItem(CoachFeature.STUDENTS, "生"),
            AppItem(CoachFeature.CLASSES, "班"),
            AppItem(CoachFeature.SCHEDULE, "课"),
            AppItem(CoachFeature.ATTENDANCE, "勤"),
            AppItem(CoachFeature.RENEWAL, "续"),
            AppItem(CoachFeature.COMPETITIONS, "赛")
        ),
        "招生中心" to listOf(
            AppItem(CoachFeature.LEADS, "招"),
            AppItem(CoachFeature.TRIALS, "试")
        ),
        "家校互动" to listOf(
            AppItem(CoachFeature.HOMEWORK, "作"),
            AppItem(CoachFeature.HOMEWORK_GRADE, "批"),
            AppItem(CoachFeature.DASHBOARD, "览"),
            AppItem(CoachFeature.LEAVES, "假"),
            AppItem(CoachFeature.BOOKINGS, "约")
        )
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        /**
         * Assumes the layout's root is a NestedScrollView whose first child is a LinearLayout; a
         * different layout would fail these casts.
         */
        val root = inflater.inflate(R.layout.fragment_coach_apps, container, false) as NestedScrollView
        val content = root.getChildAt(0) as LinearLayout
        val ctx = requireContext()
        /**
         * 12 dp in pixels, truncated; at density 2.0 this is 24 px, giving a half padding of 12 px
         * and tile margins of 6 px.
         */
        val pad = (12 * resources.displayMetrics.density).toInt()

        sections.forEach { (title, items) ->
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                elevation = 1f
                setPadding(pad, pad, pad, pad / 2)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = pad }
            }
            val titleTv = TextView(ctx).apply {
                text = title
                setTextColor(resources.getColor(R.color.text_primary, null))
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 0, 0, pad / 2)
            }
            card.addView(titleTv)

            val grid = GridLayout(ctx).apply {
                // Tiles fill rows left to right, so a six-item section takes two full rows and a
                // two-item section leaves its third cell empty.
                columnCount = 3
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            items.forEach { app ->
                val cell = LayoutInflater.from(ctx).inflate(R.layout.item_coach_app, grid, false) as LinearLayout
                cell.findViewById<TextView>(R.id.appIcon).text = app.glyph
                cell.findViewById<TextView>(R.id.appName).text = app.feature.title
                cell.setOnClickListener { openFeature(app.feature) }
                val lp = GridLayout.LayoutParams().apply {
                    // Zero width plus a column weight of 1 makes the grid split its width equally
                    // among the three columns.
                    width = 0
                    height = GridLayout.LayoutParams.WRAP_CONTENT
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(pad / 4, pad / 4, pad / 4, pad / 4)
                }
                cell.layoutParams = lp
                grid.addView(cell)
            }
            card.addView(grid)
            content.addView(card)
        }
        return root
    }

    private fun openFeature(feature: CoachFeature) {
        // Features with their own screens are matched explicitly; every other feature falls to the
        // else branch, which opens the generic list screen with the enum constant's name in the
        // "feature" extra.
        when (feature) {
            CoachFeature.LEADS ->
                startActivity(Intent(requireContext(), CoachLeadsActivity::class.java))
            CoachFeature.LEAVES ->
                startActivity(Intent(requireContext(), CoachLeavesActivity::class.java))
            CoachFeature.BOOKINGS ->
                startActivity(Intent(requireContext(), CoachBookingsActivity::class.java))
            CoachFeature.HOMEWORK_GRADE ->
                startActivity(Intent(requireContext(), CoachHomeworkGradeActivity::class.java))
            CoachFeature.RENEWAL ->
                startActivity(Intent(requireContext(), CoachRenewalsActivity::class.java))
            CoachFeature.COMPETITIONS ->
                startActivity(Intent(requireContext(), CoachCompetitionsActivity::class.java))
            CoachFeature.ASSIST ->
                startActivity(Intent(requireContext(), CoachAssistActivity::class.java))
            else ->
                startActivity(
                    Intent(requireContext(), CoachDataListActivity::class.java)
                        .putExtra("feature", feature.name)
                )
        }
    }
}
