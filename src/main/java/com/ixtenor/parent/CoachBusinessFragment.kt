/*
 * Builds the coach's business hub: a scrolling column of titled cards, each holding a four-column
 * grid of shortcut cells that open other screens, some showing a count badge. onCreateView
 * inflates the layout and fills the header. onResume refreshes the header and starts a background
 * fetch of four counts from CoachApi into fields. It then clears and rebuilds every section on the
 * UI thread, so the badge lambdas read the new counts. Sections are added only by that rebuild,
 * and any failed request counts as zero.
 */
package com.ixtenor.parent

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import org.json.JSONArray
import org.json.JSONObject

class CoachBusinessFragment : Fragment() {
    /**
     * Assigned in onCreateView; refreshBadges runs only from onResume or the header button, both
     * after view creation, so it is set before use.
     */
    private lateinit var api: CoachApi
    /**
     * The four counts are written on the worker thread before the rebuild is posted, and read by
     * the GridItem badge lambdas during that rebuild.
     */
    private var badgeLeave = 0
    private var badgeBook = 0
    private var badgeHomework = 0
    private var badgeLeads = 0

    /**
     * badge is a lambda, so it reads the current field when the cell is built rather than when the
     * list is made; the default of 0 hides the badge. enabled false dims the cell to 0.45 alpha
     * and ignores clicks.
     */
    private data class GridItem(
        val label: String,
        val iconRes: Int,
        val badge: () -> Int = { 0 },
        val enabled: Boolean = true,
        val open: () -> Unit
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        api = CoachApi(requireContext())
        val root = inflater.inflate(R.layout.fragment_coach_hub, container, false) as NestedScrollView
        root.findViewById<TextView>(R.id.hubTitle).text = "业务中心"
        root.findViewById<TextView>(R.id.hubSubtitle).text = "家校、评估、赛事与招生"
        bindWorkbenchHeader(root)
        return root
    }

    override fun onResume() {
        super.onResume()
        // view can be null here; bindWorkbenchHeader returns early in that case.
        bindWorkbenchHeader(view)
        refreshBadges()
    }

    private fun bindWorkbenchHeader(host: View?) {
        if (host == null) return
        val session = SessionManager(requireContext())
        host.findViewById<TextView>(R.id.workbenchCampus)?.text =
            session.coachCampusName.ifBlank { "当前校区" }
        host.findViewById<TextView>(R.id.workbenchDate)?.text = CoachUtil.todayLabel()
        // The hub shows only today, so the date-stepping arrows are hidden.
        host.findViewById<View>(R.id.btnDatePrev)?.visibility = View.GONE
        host.findViewById<View>(R.id.btnDateNext)?.visibility = View.GONE
        host.findViewById<View>(R.id.btnWorkbenchRefresh)?.setOnClickListener {
            refreshBadges()
        }
    }

    // Loads badge counts off the main thread, then rebuilds the sections on the UI thread.
    private fun refreshBadges() {
        // Returns without fetching if there is no view or it is not a NestedScrollView.
        val hub = view as? NestedScrollView ?: return
        val root = hub.findViewById<LinearLayout>(R.id.hubRoot)
        // Each call starts a new thread, and the four requests run one after another on it.
        Thread {
            badgeLeave = countPending { api.leaves("PENDING") }
            badgeBook = countPending { api.bookings("BOOKED") }
            badgeHomework = countHomeworkPending()
            badgeLeads = countLeadDue()
            activity?.runOnUiThread {
                // The fragment may have been detached by the time the requests finish; if activity
                // is already null, nothing is posted at all.
                if (!isAdded) return@runOnUiThread
                // Clearing first keeps repeated refreshes from stacking duplicate sections.
                root.removeAllViews()
                renderSections(root)
            }
        }.start()
    }

    /**
     * Counts the entries of the response's "items" array; for example, three entries give 3. A
     * missing array gives 0, and any exception from the request or parsing also gives 0.
     */
    private fun countPending(loader: () -> JSONObject): Int = try {
        loader().optJSONArray("items")?.length() ?: 0
    } catch (_: Exception) {
        0
    }

    private fun countHomeworkPending(): Int = try {
        val items = api.homeworks().optJSONArray("items") ?: JSONArray()
        var n = 0
        for (i in 0 until items.length()) {
            // Sums pendingCount across homeworks: values 2, 0 and 5 give 7, and entries without
            // the field add 0. A non-object entry throws, which makes the whole count 0.
            n += items.getJSONObject(i).optInt("pendingCount", 0)
        }
        n
    } catch (_: Exception) {
        0
    }

    private fun countLeadDue(): Int = try {
        // Counts only leads the server returns for due = "overdue".
        api.leads(due = "overdue").optJSONArray("items")?.length() ?: 0
    } catch (_: Exception) {
        0
    }

    private fun renderSections(root: LinearLayout) {
        // Only the homework, leave, booking and lead cells carry badges; the others use the
        // default of 0.
        addSection(root, "家校互动", listOf(
            GridItem("课堂点评", R.drawable.ic_shortcut_comment) {
                (activity as? CoachMainActivity)?.switchTab(R.id.coach_nav_today)
            },
            GridItem("课后作业", R.drawable.ic_shortcut_contract, badge = { badgeHomework }) {
                // Homework opens the generic list screen through openFeature rather than its own
                // activity.
                openFeature(CoachFeature.HOMEWORK)
            },
            GridItem("请假审批", R.drawable.ic_shortcut_leave, badge = { badgeLeave }) {
                startActivity(Intent(requireContext(), CoachLeavesActivity::class.java))
            },
            GridItem("约课确认", R.drawable.ic_shortcut_booking, badge = { badgeBook }) {
                startActivity(Intent(requireContext(), CoachBookingsActivity::class.java))
            }
        ))
        addSection(root, "教学评估", listOf(
            GridItem("体测测评", R.drawable.ic_shortcut_assess) {
                startActivity(Intent(requireContext(), CoachAssessmentActivity::class.java))
            },
            GridItem("成长速记", R.drawable.ic_shortcut_points) {
                startActivity(Intent(requireContext(), CoachGrowthActivity::class.java))
            }
        ))
        addSection(root, "赛事活动", listOf(
            GridItem("带队赛事", R.drawable.ic_shortcut_competition) {
                startActivity(Intent(requireContext(), CoachCompetitionsActivity::class.java))
            },
            GridItem("活动协助", R.drawable.ic_shortcut_campaign) {
                startActivity(Intent(requireContext(), CoachAssistActivity::class.java))
            }
        ))
        addSection(root, "招生转化", listOf(
            GridItem("意向学员", R.drawable.ic_shortcut_referral, badge = { badgeLeads }) {
                startActivity(Intent(requireContext(), CoachLeadsActivity::class.java))
            },
            GridItem("试听记录", R.drawable.ic_shortcut_booking) {
                startActivity(Intent(requireContext(), CoachTrialsActivity::class.java))
            },
            GridItem("续费提醒", R.drawable.ic_shortcut_renew) {
                startActivity(Intent(requireContext(), CoachRenewalsActivity::class.java))
            }
        ))
    }

    private fun openFeature(feature: CoachFeature) {
        // The enum's name travels as a String extra under "feature".
        startActivity(
            Intent(requireContext(), CoachDataListActivity::class.java)
                .putExtra("feature", feature.name)
        )
    }

    private fun addSection(root: LinearLayout, title: String, items: List<GridItem>) {
        val ctx: Context = requireContext()
        // 12 dp in pixels, for example 24 px at density 2.0; the card's bottom padding uses half
        // of it and cell margins a quarter.
        val pad = (12 * resources.displayMetrics.density).toInt()
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            elevation = 1f
            setPadding(pad, pad, pad, pad / 2)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = pad }
            layoutParams = lp
        }
        card.addView(TextView(ctx).apply {
            text = title
            setTextColor(resources.getColor(R.color.text_secondary, null))
            textSize = 12f
            setPadding(0, 0, 0, pad / 2)
        })
        val grid = GridLayout(ctx).apply {
            columnCount = 4
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val inflater = LayoutInflater.from(ctx)
        val iconTint: ColorStateList? = ContextCompat.getColorStateList(ctx, R.color.icon_tint)
        for (item in items) {
            val cell = inflater.inflate(R.layout.item_coach_grid_cell, grid, false)
            val icon = cell.findViewById<ImageView>(R.id.gridIcon)
            icon.setImageResource(item.iconRes)
            icon.imageTintList = iconTint
            cell.findViewById<TextView>(R.id.gridLabel).text = item.label
            val badgeView = cell.findViewById<TextView>(R.id.gridBadge)
            val badge = item.badge()
            if (badge > 0) {
                badgeView.visibility = View.VISIBLE
                // Counts above 99 are capped at the text "99+".
                badgeView.text = if (badge > 99) "99+" else "$badge"
            } else {
                badgeView.visibility = View.GONE
            }
            cell.alpha = if (item.enabled) 1f else 0.45f
            cell.setOnClickListener {
                // The enabled check repeats here because the listener is attached even to dimmed
                // cells.
                if (item.enabled) item.open()
            }
            val lp = GridLayout.LayoutParams().apply {
                // Width 0 with a column weight of 1f makes the cells share the row's width instead
                // of sizing to their content.
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                val m = pad / 4
                setMargins(m, m, m, m)
            }
            cell.layoutParams = lp
            grid.addView(cell)
        }
        card.addView(grid)
        root.addView(card)
    }
}
