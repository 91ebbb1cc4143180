/*
 * Shows the parent account screen: the account name and avatar, the current student, a summary of
 * lesson assets, and a menu of shortcuts grouped into sections, plus buttons for account actions.
 * onCreateView finds the views and sets the click handlers once. onResume calls refreshSummary,
 * which reads SessionManager and ParentPortalCache again and rebuilds the summary, avatar and
 * menu, so changes made on other screens appear when the user returns. Unbinding and deactivating
 * call the API on a plain background Thread, write the results into the session, clear
 * ParentPortalCache and then post back to the UI thread. Those UI callbacks check isAdded before
 * they use the context.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

class ParentMineFragment : Fragment() {

    /**
     * The refresh methods use these view references after onCreateView has returned. They are
     * nullable so that each method can return early when a view is missing.
     */
    private var assetLine: TextView? = null
    private var studentLine: TextView? = null
    private var menuHost: LinearLayout? = null
    private var accountAvatar: ImageView? = null
    private var accountAvatarFallback: TextView? = null
    private var accountName: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_parent_mine, container, false)
        // Each click handler below captures this SessionManager. The refresh methods build their
        // own SessionManager from the context each time they run.
        val session = SessionManager(requireContext())

        assetLine = v.findViewById(R.id.assetLine)
        studentLine = v.findViewById(R.id.studentLine)
        menuHost = v.findViewById(R.id.menuHost)
        accountAvatar = v.findViewById(R.id.accountAvatar)
        accountAvatarFallback = v.findViewById(R.id.accountAvatarFallback)
        accountName = v.findViewById(R.id.accountName)
        // bindStudentAvatar, called two lines below, sets this text again to the username or, if
        // that is blank, the student name. This fallback stays only when accountAvatar is null and
        // bindStudentAvatar returns early.
        accountName?.text = session.username.ifBlank { "家长" }
        // The name is shown even when it is empty. refreshSummary, run from onResume, changes this
        // line to the "not bound" text when the session has no bindings.
        studentLine?.text = "当前学员：${session.studentName}"
        bindStudentAvatar()
        v.findViewById<TextView>(R.id.appVersionLine).text =
            "当前版本 v1.6.72（82）"

        v.findViewById<MaterialButton>(R.id.btnBindStudent).setOnClickListener {
            startActivity(Intent(requireContext(), BindStudentActivity::class.java))
        }
        // The safe cast means the tap does nothing if the hosting activity is not a MainActivity.
        v.findViewById<MaterialButton>(R.id.btnSwitchStudent).setOnClickListener {
            (activity as? MainActivity)?.showStudentPicker()
        }
        v.findViewById<MaterialButton>(R.id.btnCheckUpdate).setOnClickListener {
            UpdateChecker.check(requireActivity(), ApiClient(requireContext()), true)
        }
        // The unbind and deactivate handlers share this client. The update check above builds its
        // own client on every tap.
        val api = ApiClient(requireContext())
        // The agreement and privacy buttons open the same activity. Only the "kind" extra tells
        // them apart.
        v.findViewById<MaterialButton>(R.id.btnUserAgreement).setOnClickListener {
            startActivity(Intent(requireContext(), ParentLegalActivity::class.java)
                .putExtra("kind", "agreement"))
        }
        v.findViewById<MaterialButton>(R.id.btnPrivacy).setOnClickListener {
            startActivity(Intent(requireContext(), ParentLegalActivity::class.java)
                .putExtra("kind", "privacy"))
        }
        v.findViewById<MaterialButton>(R.id.btnUnbind).setOnClickListener {
            // With no bound student the dialog never opens, so the request below always has a
            // current student to unbind.
            if (!session.hasBoundStudent()) {
                Toast.makeText(requireContext(), "当前未绑定学员", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("解除绑定？")
                .setMessage("将解除与「${session.studentName}」的绑定，不影响学员档案。")
                .setNegativeButton("取消", null)
                .setPositiveButton("解除") { _, _ ->
                    Thread {
                        try {
                            // The response can carry a fresh access token and the updated list of
                            // bindings. Either one may be missing.
                            val r = api.unbindStudent(session.studentId)
                            val newTicket = r.optString("accessToken")
                            val binds = r.optJSONArray("bindings")
                            // optString gives an empty string when the key is absent, so a missing
                            // or blank token keeps the stored ticket.
                            if (newTicket.isNotBlank()) session.accessTicket = newTicket
                            // When the response has no bindings array, the stored bindings and the
                            // current student are left as they were. The new JSON is saved first
                            // so that session.bindings() on the next line parses the updated list.
                            if (binds != null) {
                                session.bindingsJson = binds.toString()
                                // Switch to the first remaining binding, or clear the current student
                                val first = session.bindings().firstOrNull()
                                if (first != null) {
                                    session.studentId = first.id
                                    session.studentName = first.name
                                } else {
                                    session.studentId = ""
                                    session.studentName = ""
                                }
                            }
                            // The cached portal data describes the student who was just unbound,
                            // so it is cleared before any screen renders it again.
                            ParentPortalCache.clear()
                            // The fragment may have been detached while the request ran; then
                            // nothing is shown.
                            activity?.runOnUiThread {
                                // The fragment may have been detached while the request ran;
                                // requireContext would throw in that case.
                                if (!isAdded) return@runOnUiThread
                                Toast.makeText(requireContext(), "已解除绑定", Toast.LENGTH_SHORT).show()
                                // If no student is left, the user is sent to setup and this
                                // activity finishes. Otherwise the screen refreshes in place with
                                // the student chosen above.
                                if (!session.hasBoundStudent()) {
                                    startActivity(Intent(requireContext(), SetupActivity::class.java))
                                    requireActivity().finish()
                                } else refreshSummary()
                            }
                        } catch (e: Exception) {
                            // Any exception from the request or from the session writes lands
                            // here. UserFacingError.of turns it into the toast text.
                            activity?.runOnUiThread {
                                if (!isAdded) return@runOnUiThread
                                Toast.makeText(requireContext(), UserFacingError.of(e), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }.start()
                }
                .show()
        }
        v.findViewById<MaterialButton>(R.id.btnDeactivate).setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("注销账号？")
                .setMessage("将删除本账号及其学员绑定，之后无法再用该账号登录。此操作不可恢复。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认注销") { _, _ ->
                    Thread {
                        try {
                            // The session and the cache are cleared only after this call returns
                            // without throwing. A failed request leaves the user logged in.
                            api.deactivateAccount()
                            session.clear()
                            ParentPortalCache.clear()
                            activity?.runOnUiThread {
                                if (!isAdded) return@runOnUiThread
                                Toast.makeText(requireContext(), "账号已注销", Toast.LENGTH_SHORT).show()
                                startActivity(Intent(requireContext(), RoleSelectActivity::class.java))
                                // finishAffinity closes every activity in this task's affinity, so
                                // Back cannot return to the parent screens after the account is
                                // gone.
                                requireActivity().finishAffinity()
                            }
                        } catch (e: Exception) {
                            activity?.runOnUiThread {
                                if (!isAdded) return@runOnUiThread
                                Toast.makeText(requireContext(), UserFacingError.of(e), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }.start()
                }
                .show()
        }
        // Unlike logout, switching role keeps the session and finishes only the current activity.
        v.findViewById<MaterialButton>(R.id.btnSwitchRole).setOnClickListener {
            startActivity(Intent(requireContext(), RoleSelectActivity::class.java))
            requireActivity().finish()
        }
        v.findViewById<MaterialButton>(R.id.btnLogout).setOnClickListener {
            // Logout clears local state only; no request is sent to the server.
            session.clear()
            ParentPortalCache.clear()
            startActivity(Intent(requireContext(), RoleSelectActivity::class.java))
            requireActivity().finishAffinity()
        }
        return v
    }

    /**
     * onResume calls this, and so does the unbind callback when students remain. It re-reads all
     * its inputs, so it can run any number of times. The isAdded guard stops requireContext from
     * throwing when it is called after detach.
     */
    fun refreshSummary() {
        if (!isAdded) return
        val session = SessionManager(requireContext())
        val binds = session.bindings()
        assetLine?.text = buildAssetSummary(ParentPortalCache.portal)
        studentLine?.text = if (binds.isEmpty()) "尚未绑定学员" else "当前学员：${session.studentName}"
        // The bindings hint is hidden on every refresh, whatever the number of bindings.
        view?.findViewById<TextView>(R.id.bindingsHint)?.visibility = View.GONE
        // The switch button needs at least two bindings. For example, one binding leaves it
        // disabled, because there is nothing to switch to.
        view?.findViewById<MaterialButton>(R.id.btnSwitchStudent)?.isEnabled = binds.size > 1
        view?.findViewById<MaterialButton>(R.id.btnUnbind)?.isEnabled = session.hasBoundStudent()
        bindStudentAvatar()
        bindMenu()
    }

    /**
     * The name falls back in three steps: the portal's student name, then the session's student
     * name, then "学员". A blank avatar value is passed on as null, and a missing gender defaults to
     * "MALE".
     */
    private fun bindStudentAvatar() {
        val avatarView = accountAvatar ?: return
        val data = ParentPortalCache.portal
        val student = data?.optJSONObject("student")
        val name = ParentUtil.text(student, "name")
            .ifBlank { SessionManager(requireContext()).studentName.ifBlank { "学员" } }
        // The account name prefers the session username and uses the resolved student name only
        // when the username is blank.
        accountName?.text = SessionManager(requireContext()).username.ifBlank { name }
        val url = ParentMedia.studentAvatarUrl(
            requireContext(),
            ParentUtil.text(student, "avatar").ifBlank { null },
            ParentUtil.text(student, "gender", "MALE")
        )
        ParentMedia.bindCircularAvatar(avatarView, accountAvatarFallback, url, name)
    }

    /**
     * Rebuilds the whole menu from a fixed list on every refresh. removeAllViews runs first, so
     * repeated onResume calls do not stack up duplicate sections.
     */
    private fun bindMenu() {
        // A null key means the item is always shown. A non-null key ties the item to a feature
        // flag in ParentPortalCache.
        data class Item(
            val title: String,
            val iconRes: Int,
            val key: String?,
            val clazz: Class<*>
        )

        data class Section(val title: String, val items: List<Item>)

        val host = menuHost ?: return
        host.removeAllViews()
        // Payment and renewal share the key "orders", so one feature flag shows or hides both.
        val sections = listOf(
            Section("学习服务", listOf(
                Item("课时资产", R.drawable.ic_shortcut_assets, "schedule", ParentAssetsActivity::class.java),
                Item("请假", R.drawable.ic_shortcut_leave, "leave", ParentLeaveActivity::class.java),
                Item("约课", R.drawable.ic_shortcut_booking, "booking", ParentBookingActivity::class.java),
                Item("考勤记录", R.drawable.ic_shortcut_attendance, "attendance", ParentAttendanceActivity::class.java),
                Item("转校调班", R.drawable.ic_shortcut_transfer, "transfer", ParentTransferActivity::class.java)
            )),
            Section("费用与合同", listOf(
                Item("缴费", R.drawable.ic_shortcut_pay, "orders", ParentPayActivity::class.java),
                Item("续费", R.drawable.ic_shortcut_renew, "orders", ParentRenewActivity::class.java),
                Item("优惠券", R.drawable.ic_shortcut_coupon, "coupons", ParentCouponsActivity::class.java),
                Item("合同", R.drawable.ic_shortcut_contract, "contracts", ParentContractsActivity::class.java)
            )),
            Section("活动与成长", listOf(
                Item("赛事", R.drawable.ic_shortcut_competition, "competition", ParentCompetitionsActivity::class.java),
                Item("活动", R.drawable.ic_shortcut_campaign, "campaign", ParentCampaignsActivity::class.java),
                Item("积分", R.drawable.ic_shortcut_points, "points", ParentPointsActivity::class.java),
                Item("转介绍", R.drawable.ic_shortcut_referral, "referral", ParentReferralActivity::class.java),
                Item("谱系", R.drawable.ic_shortcut_lineage, "lineage", ParentLineageActivity::class.java)
            )),
            Section("家庭与消息", listOf(
                Item("消息", R.drawable.ic_shortcut_message, "messages", ParentMessagesActivity::class.java),
                Item("待办", R.drawable.ic_shortcut_todo, null, ParentTodosActivity::class.java),
                Item("邀请家人", R.drawable.ic_shortcut_family, null, FamilyInviteActivity::class.java),
                Item("邀请码加入", R.drawable.ic_shortcut_referral, null, FamilyJoinActivity::class.java),
                Item("学员资料", R.drawable.ic_shortcut_profile, null, StudentProfileActivity::class.java)
            ))
        )
        val inflater = LayoutInflater.from(requireContext())
        val tint = ContextCompat.getColorStateList(requireContext(), R.color.icon_tint)
        for (sec in sections) {
            // Items tied to a feature key are shown only while that feature is enabled
            val visible = sec.items.filter { it.key == null || ParentPortalCache.featureOn(it.key) }
            // A section with no visible items gets no label and no card.
            if (visible.isEmpty()) continue
            val label = inflater.inflate(R.layout.item_parent_section_label, host, false) as TextView
            label.text = sec.title
            host.addView(label)
            val card = LinearLayout(requireContext())
            card.orientation = LinearLayout.VERTICAL
            card.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_card)
            val cardLp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The gap sits below each card, so the section gap separates one card from the next
            // section label.
            cardLp.bottomMargin = card.resources.getDimensionPixelSize(R.dimen.section_gap)
            card.layoutParams = cardLp
            for (i in visible.indices) {
                val item = visible[i]
                val row = inflater.inflate(R.layout.item_parent_menu_row, card, false)
                val icon = row.findViewById<ImageView>(R.id.menuIcon)
                icon.setImageResource(item.iconRes)
                icon.imageTintList = tint
                row.findViewById<TextView>(R.id.menuTitle).text = item.title
                row.setOnClickListener {
                    startActivity(Intent(requireContext(), item.clazz))
                }
                card.addView(row)
                // Dividers go only between rows. For example, three visible rows get two dividers
                // and the last row gets none.
                if (i < visible.lastIndex) {
                    // Hairline divider, indented past the row icon
                    val div = View(requireContext())
                    // The density is truncated and then raised to at least 1. For example, a
                    // density of 2.75 gives 2 px and a density of 0.75 gives 1 px.
                    val hairlinePx = div.resources.displayMetrics.density.toInt().coerceAtLeast(1)
                    val dlp = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        hairlinePx
                    )
                    // The indent is the icon width, plus 12 dp converted to pixels, plus half the
                    // page padding. For example, at density 3 the middle term is 36 px.
                    dlp.marginStart = div.resources.getDimensionPixelSize(R.dimen.menu_icon) +
                        (12 * div.resources.displayMetrics.density).toInt() +
                        div.resources.getDimensionPixelSize(R.dimen.page_padding) / 2
                    div.layoutParams = dlp
                    div.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.divider))
                    card.addView(div)
                }
            }
            host.addView(card)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here picks up any binding or portal changes made while another screen was in
        // front.
        refreshSummary()
    }

    /**
     * Returns an empty string when there is no portal data or no assets array. Unlimited assets
     * are left out of the lesson total. For example, assets with 5 and 3 remaining lessons plus
     * one unlimited asset, 2 coupons and arrears of 120.5 give "剩余课时约 8 · 优惠券 2 张 · 欠费 ¥120.5".
     */
    private fun buildAssetSummary(data: JSONObject?): String {
        data ?: return ""
        val assets = data.optJSONArray("assets") ?: return ""
        var remain = 0
        for (i in 0 until assets.length()) {
            val a = assets.getJSONObject(i)
            if (!ParentUtil.isUnlimitedAsset(a)) remain += a.optInt("remainLessons", 0)
        }
        val couponCount = data.optJSONArray("coupons")?.length() ?: 0
        // A missing arrears object or amount counts as 0.0, and only a positive amount adds the
        // arrears part. The Double is printed as it is, so 100 shows as "100.0".
        val arrears = data.optJSONObject("arrears")?.optDouble("remainAmount", 0.0) ?: 0.0
        return "剩余课时约 $remain · 优惠券 $couponCount 张" +
            if (arrears > 0) " · 欠费 ¥$arrears" else ""
    }
}
