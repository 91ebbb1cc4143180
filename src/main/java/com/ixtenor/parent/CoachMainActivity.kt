/*
 * Hosts the staff side's five tab screens under a bottom navigation bar, keeping all five
 * fragments attached and switching between them by hide/show so each keeps its state. onCreate
 * sends the user to CoachLoginActivity when there is no staff session. Otherwise it adds the
 * fragments on first start, or rebinds the fields to the instances FragmentManager restored, and
 * tracks the visible one in active. The bar's listener is the single place that performs a switch;
 * switchTab and the EXTRA_TAB launch both reach it by setting selectedItemId.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/** 员工端主 Shell：5 tab + Fragment hide/show。 */
class CoachMainActivity : AppCompatActivity() {

    // 5 个 Fragment 常驻；tab 切换只做 hide/show（重建后改指向 FragmentManager 恢复的实例）
    private var todayFrag = CoachTodayFragment()
    private var studentsFrag = CoachStudentsFragment()
    private var businessFrag = CoachBusinessFragment()
    private var mineFrag = CoachMineFragment()
    private var appsFrag = CoachAppsFragment()

    /**
     * Must point at the fragment currently shown, because the listener hides it before showing the
     * target.
     */
    private var active: Fragment = todayFrag

    // Android 13+ 申请 POST_NOTIFICATIONS；授权结果不做处理
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = SessionManager(this)
        if (!session.isCoachLoggedIn()) {
            startActivity(Intent(this, CoachLoginActivity::class.java))
            // Returns before setContentView and the fragment setup, so nothing below runs without
            // a session.
            finish()
            return
        }
        setContentView(R.layout.activity_coach_shell)

        if (savedInstanceState == null) {
            // 首次入场：5 个 Fragment 一次性 add，仅 todayFrag 可见，其余 hide，做 hide/show 切换而非 replace
            supportFragmentManager.beginTransaction()
                .add(R.id.coachFragmentHost, mineFrag, "mine").hide(mineFrag)
                .add(R.id.coachFragmentHost, appsFrag, "apps").hide(appsFrag)
                .add(R.id.coachFragmentHost, businessFrag, "business").hide(businessFrag)
                .add(R.id.coachFragmentHost, studentsFrag, "students").hide(studentsFrag)
                .add(R.id.coachFragmentHost, todayFrag, "today")
                .commit()
            active = todayFrag
        } else {
            // 重建时按 tag 取回已恢复的 5 个 Fragment，未隐藏的那个作为 active
            todayFrag = supportFragmentManager.findFragmentByTag("today") as CoachTodayFragment
            studentsFrag = supportFragmentManager.findFragmentByTag("students") as CoachStudentsFragment
            businessFrag = supportFragmentManager.findFragmentByTag("business") as CoachBusinessFragment
            mineFrag = supportFragmentManager.findFragmentByTag("mine") as CoachMineFragment
            appsFrag = supportFragmentManager.findFragmentByTag("apps") as CoachAppsFragment
            active = listOf(todayFrag, studentsFrag, businessFrag, mineFrag, appsFrag).firstOrNull { !it.isHidden } ?: todayFrag
        }

        val bottomNav = findViewById<BottomNavigationView>(R.id.coachBottomNav)
        bottomNav.setOnItemSelectedListener { item ->
            val target: Fragment = when (item.itemId) {
                R.id.coach_nav_today -> todayFrag
                R.id.coach_nav_students -> studentsFrag
                R.id.coach_nav_campus -> businessFrag
                R.id.coach_nav_apps -> appsFrag
                else -> mineFrag
            }
            // Reselecting the tab already shown commits no transaction.
            if (target !== active) {
                supportFragmentManager.beginTransaction().hide(active).show(target).commit()
                active = target
            }
            // Returning true lets the bar mark the item as selected.
            true
        }
        // 通过 EXTRA_TAB 启动时直接切到指定 tab
        val requestedTab = intent.getIntExtra(EXTRA_TAB, R.id.coach_nav_today)
        // Setting selectedItemId fires the listener above, which performs the hide/show. After
        // recreation the bar restores its own tab, the one the visible fragment belongs to.
        if (savedInstanceState == null) bottomNav.selectedItemId = requestedTab
        if (requestedTab != R.id.coach_nav_today && savedInstanceState == null) {
            // Routes the id through the bar once more; if the listener fires again, its identity
            // check skips the transaction because that tab is already active.
            switchTab(requestedTab)
        }
        // Runs on every creation, recreation included.
        UpdateChecker.check(this, ApiClient(this))

        // Android 13+ 动态申请通知权限
        requestNotificationPermission()
        AppNotify.pollNow(this)
    }

    override fun onResume() {
        super.onResume()
        // Polls on each return to the foreground; on first start this follows the poll in
        // onCreate.
        AppNotify.pollNow(this)
    }

    // Android 13+ 未授权时动态申请通知权限
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** 切换底部导航 tab。 */
    fun switchTab(tabId: Int) {
        findViewById<BottomNavigationView>(R.id.coachBottomNav).selectedItemId = tabId
    }

    companion object {
        const val EXTRA_TAB = "coach_tab"
    }
}
