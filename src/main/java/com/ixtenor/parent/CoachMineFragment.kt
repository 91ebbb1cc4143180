/*
 * Shows the coach's profile page, with name, account and campus read from SessionManager when the
 * view is built and this month's statistics fetched again on every resume. The statistics request
 * runs on a plain background thread and hands its result to the activity's UI thread, where it is
 * dropped if the fragment is no longer added. The buttons open messages, run an update check, or
 * go back to role selection; logout also clears the coach session first.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton

class CoachMineFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val v = inflater.inflate(R.layout.fragment_coach_mine, container, false)
        val ctx = requireContext()
        val session = SessionManager(ctx)

        val name = session.coachName
        v.findViewById<TextView>(R.id.coachName).text = name.ifBlank { "教练" }
        val campus = session.coachCampusName
        v.findViewById<TextView>(R.id.coachMeta).text = buildString {
            append("账号 ${session.coachUsername}")
            if (campus.isNotBlank()) append(" · $campus")
        }
        // The avatar shows only the first character of the name, or "教" when the name is blank.
        v.findViewById<TextView>(R.id.coachAvatar).text = name.ifBlank { "教" }.take(1)
        v.findViewById<TextView>(R.id.appVersionLine).text =
            "当前版本 v1.6.72（82）"

        v.findViewById<MaterialButton>(R.id.btnMessages).setOnClickListener {
            startActivity(Intent(requireContext(), CoachMessagesActivity::class.java))
        }
        v.findViewById<MaterialButton>(R.id.btnCheckUpdate).setOnClickListener {
            UpdateChecker.check(requireActivity(), ApiClient(requireContext()), true)
        }
        v.findViewById<MaterialButton>(R.id.btnSwitchRole).setOnClickListener {
            startActivity(Intent(requireContext(), RoleSelectActivity::class.java))
            requireActivity().finish()
        }
        v.findViewById<MaterialButton>(R.id.btnLogout).setOnClickListener {
            session.clearCoach()
            startActivity(Intent(requireContext(), RoleSelectActivity::class.java))
            // Unlike switching role, which finishes only this activity, logout finishes every
            // activity in the task through finishAffinity.
            requireActivity().finishAffinity()
        }
        return v
    }

    override fun onResume() {
        super.onResume()
        loadMonthStats()
    }

    private fun loadMonthStats() {
        // Returns without loading while no view exists; the views are captured here so the worker
        // thread never has to look them up.
        val hoursView = view?.findViewById<TextView>(R.id.monthHours) ?: return
        val presentView = view?.findViewById<TextView>(R.id.monthPresent) ?: return
        hoursView.text = "…"
        presentView.text = "…"
        Thread {
            try {
                val dash = CoachApi(requireContext()).dashboard("month")
                val stats = dash.optJSONObject("stats")
                // A missing "stats" object or field counts as zero.
                val present = stats?.optInt("present", 0) ?: 0
                val hours = stats?.optDouble("hours", 0.0) ?: 0.0
                // Whole hours print without decimals and others with one, so 12.0 shows "12" and
                // 7.5 shows "7.5".
                val hoursText = if (hours % 1.0 == 0.0) hours.toInt().toString()
                    else "%.1f".format(hours)
                // The fragment may have been detached while the request was running
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    hoursView.text = hoursText
                    presentView.text = present.toString()
                }
            } catch (_: Exception) {
                // Any exception from the request or parsing shows dashes instead of leaving the
                // placeholders.
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    hoursView.text = "—"
                    presentView.text = "—"
                }
            }
        }.start()
    }
}
