/*
 * Hosts the parent portal: it sends the user to login or student setup when needed, then shows
 * four tabs in one container under a pull-to-refresh layout. A refresh loads the account's student
 * bindings, then the portal data into ParentPortalCache, and then tells each added tab to redraw
 * from that cache. The student chip opens a picker, and switching students swaps the session
 * token, clears the cache and reloads. Network calls run on plain threads and post their results
 * back with runOnUiThread. After UpdateChecker calls back, device registration and a one-off
 * notification poll start.
 */
package com.ixtenor.parent

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private lateinit var api: ApiClient
    private lateinit var studentChip: Chip
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var bottomNav: BottomNavigationView

    /**
     * These are vars because after recreation they are replaced by the instances the fragment
     * manager restored.
     */
    private var homeFrag = ParentHomeFragment()
    private var scheduleFrag = ParentScheduleFragment()
    private var growthFrag = ParentGrowthFragment()
    private var mineFrag = ParentMineFragment()
    /**
     * The visible tab, or null until showTab or state restore sets it.
     */
    private var activeFrag: Fragment? = null

    /**
     * Registered as the activity is constructed, since a launcher must exist before the activity
     * starts; the grant result is ignored.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        api = ApiClient(this)
        // Both gates finish and return before setContentView, so the lateinit views are never set
        // on these paths.
        if (!session.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        if (!session.hasBoundStudent()) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_parent_shell)
        requestNotificationPermission()

        studentChip = findViewById(R.id.studentChip)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        bottomNav = findViewById(R.id.bottomNav)

        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        swipeRefresh.setOnRefreshListener { refreshPortal(showError = true, fromSwipe = true) }
        // Pull-to-refresh only starts when the active tab's scrollable content is at its top.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            activeFrag?.view?.let { root ->
                findScrollable(root)?.let { scrollable ->
                    return@setOnChildScrollUpCallback scrollable.canScrollVertically(-1)
                }
            }
            // With no active tab, or no scrollable view in it, this reports that it cannot scroll
            // up, so pulling always starts a refresh.
            false
        }

        setupStudentChip()
        setupBottomNav(savedInstanceState)
        refreshPortal(showError = true)

        // Device registration and the notification poll run only when UpdateChecker invokes this
        // callback.
        UpdateChecker.check(this, api) {
            registerDeviceAsync()
            pollNotificationsNow()
        }
    }

    override fun onResume() {
        super.onResume()
        updateStudentChip()
        refreshPortal(showError = false)
    }

    private fun setupBottomNav(savedInstanceState: Bundle?) {
        bottomNav.setOnItemSelectedListener { item ->
            val target = when (item.itemId) {
                R.id.nav_home -> homeFrag
                R.id.nav_schedule -> scheduleFrag
                R.id.nav_growth -> growthFrag
                else -> mineFrag
            }
            showTab(target)
            true
        }
        if (savedInstanceState == null) {
            // Setting the selected item fires the listener above, which adds the home tab through
            // showTab.
            bottomNav.selectedItemId = R.id.nav_home
        } else {
            // After recreation the selection listener does not fire. The host has restored the
            // tabs it held under their class names, so the fields take those, and the active tab
            // is the one not hidden.
            val fm = supportFragmentManager
            homeFrag = fm.findFragmentByTag(ParentHomeFragment::class.java.simpleName) as? ParentHomeFragment ?: homeFrag
            scheduleFrag = fm.findFragmentByTag(ParentScheduleFragment::class.java.simpleName) as? ParentScheduleFragment ?: scheduleFrag
            growthFrag = fm.findFragmentByTag(ParentGrowthFragment::class.java.simpleName) as? ParentGrowthFragment ?: growthFrag
            mineFrag = fm.findFragmentByTag(ParentMineFragment::class.java.simpleName) as? ParentMineFragment ?: mineFrag
            activeFrag = listOf(homeFrag, scheduleFrag, growthFrag, mineFrag).firstOrNull { it.isAdded && !it.isHidden }
        }
    }

    private fun showTab(target: Fragment) {
        // Reselecting the current tab does nothing, so it is neither hidden nor added twice.
        if (activeFrag === target) return
        val tx = supportFragmentManager.beginTransaction()
        activeFrag?.let { tx.hide(it) }
        if (!target.isAdded) {
            // The tag is the class simple name, which is what setupBottomNav looks up when
            // restoring.
            tx.add(R.id.parentFragmentHost, target, target.javaClass.simpleName)
        } else {
            tx.show(target)
        }
        // Committing now makes isAdded true at once for notifyFragmentsRefresh, and allowing state
        // loss avoids an exception if this runs after state is saved.
        tx.commitNowAllowingStateLoss()
        activeFrag = target
        swipeRefresh.isEnabled = true
    }

    fun selectTab(itemId: Int) {
        bottomNav.selectedItemId = itemId
    }

    /**
     * Searches depth-first and returns the first match in child order, so for a RecyclerView
     * inside a NestedScrollView the NestedScrollView is returned.
     */
    private fun findScrollable(root: View): View? {
        if (root is NestedScrollView || root is ScrollView || root is RecyclerView) {
            return root
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                findScrollable(root.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    private fun setupStudentChip() {
        updateStudentChip()
        studentChip.setOnClickListener { showStudentPicker() }
    }

    private fun updateStudentChip() {
        // A blank stored name shows a fallback label instead of an empty chip.
        val name = session.studentName.ifBlank { "学员" }
        studentChip.text = "▾ $name"
        studentChip.isClickable = true
        studentChip.alpha = 1f
    }

    fun showStudentPicker() {
        // Refreshes the bindings from the server first; if that call fails, the picker still opens
        // with the bindings already in the session.
        thread {
            try {
                val me = api.me()
                val arr = me.optJSONArray("bindings")
                if (arr != null) {
                    session.bindingsJson = arr.toString()
                    val sid = session.studentId
                    if (sid.isNotBlank()) {
                        // The shown name is only updated when the current student is still among
                        // the fresh bindings.
                        session.bindings().find { it.id == sid }?.let {
                            session.studentName = it.name
                        }
                    }
                }
            } catch (_: Exception) {
            }
            runOnUiThread { presentStudentPicker(session.bindings()) }
        }
    }

    private fun presentStudentPicker(bindings: List<StudentItem>) {
        // No bindings leads to the bind screen, and exactly one binding shows a hint instead of a
        // one-item dialog.
        if (bindings.isEmpty()) {
            startActivity(Intent(this, BindStudentActivity::class.java))
            return
        }
        if (bindings.size == 1) {
            Toast.makeText(
                this,
                "当前仅绑定「${bindings[0].name}」。若有兄弟姐妹共用手机号，下拉刷新或到「我的」重新绑定档案手机号即可同步",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        val names = bindings.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("当前学员：${session.studentName}")
            .setItems(names) { _, which ->
                val picked = bindings[which]
                // Picking the current student is ignored, so no switch request is sent.
                if (picked.id != session.studentId) {
                    switchStudent(picked.id)
                }
            }
            .show()
    }

    private fun switchStudent(studentId: String) {
        thread {
            try {
                val json = api.switchStudent(studentId)
                // optString yields an empty string when the response lacks accessToken, and that
                // value is still passed to applySwitch.
                session.applySwitch(json.optString("accessToken"), studentId)
                runOnUiThread {
                    // The cache is cleared first, so tabs render with null until the refresh below
                    // fills it, and the old student's data is not shown.
                    ParentPortalCache.portal = null
                    updateStudentChip()
                    notifyFragmentsRefresh()
                    refreshPortal(showError = true)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(
                        this,
                        UserFacingError.of(e, "切换失败"),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }

    private fun refreshPortal(showError: Boolean, fromSwipe: Boolean = false) {
        // The spinner is set only for swipes; onResume refreshes in the background and shows
        // nothing.
        if (fromSwipe && ::swipeRefresh.isInitialized) {
            swipeRefresh.isRefreshing = true
        }
        thread {
            try {
                // A failure here is swallowed so the portal load below still runs with the stored
                // bindings.
                val me = api.me()
                val arr = me.optJSONArray("bindings")
                if (arr != null) {
                    session.bindingsJson = arr.toString()
                    session.studentId.takeIf { it.isNotBlank() }?.let { sid ->
                        session.bindings().find { it.id == sid }?.let {
                            session.studentName = it.name
                        }
                    }
                }
            } catch (_: Exception) {
            }
            try {
                val portal = api.portal()
                // The cache is filled on the worker thread before the UI update, so the tabs read
                // the new data when they render.
                ParentPortalCache.apply(portal)
                runOnUiThread {
                    updateStudentChip()
                    notifyFragmentsRefresh()
                    if (::swipeRefresh.isInitialized) swipeRefresh.isRefreshing = false
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // The spinner is stopped on both paths, but a toast appears only when
                    // showError is true, so resume refreshes fail silently.
                    if (::swipeRefresh.isInitialized) swipeRefresh.isRefreshing = false
                    if (showError) {
                        Toast.makeText(
                            this,
                            UserFacingError.of(e, "加载失败"),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        }
    }

    private fun notifyFragmentsRefresh() {
        // Only tabs already added are told to redraw; the mine tab refreshes its summary instead
        // of taking the portal.
        if (homeFrag.isAdded) homeFrag.render(ParentPortalCache.portal)
        if (scheduleFrag.isAdded) scheduleFrag.render(ParentPortalCache.portal)
        if (growthFrag.isAdded) growthFrag.render(ParentPortalCache.portal)
        if (mineFrag.isAdded) mineFrag.refreshSummary()
    }

    private fun requestNotificationPermission() {
        // The notification permission is a runtime permission only from API 33 (Tiramisu), so
        // older devices skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun pollNotificationsNow() {
        // Queues a single poll right away instead of waiting for any scheduled run.
        val work = OneTimeWorkRequest.Builder(NotificationPollWorker::class.java).build()
        WorkManager.getInstance(this).enqueue(work)
    }

    private fun registerDeviceAsync() {
        thread {
            try {
                // A failed registration is dropped without a retry here.
                api.registerDevice()
            } catch (_: Exception) {
            }
        }
    }
}
