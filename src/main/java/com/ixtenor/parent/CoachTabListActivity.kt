/*
 * Base screen for coach lists split into tabs. Subclasses supply the title, the tab keys and
 * labels, the default tab, and loadTab, which fetches the rows of one tab. onCreate adds one
 * checkable chip per tab and stores the key in its tag; changing the chip sets currentTab and
 * calls load. load asks loadTab for the current tab and shows either the rows or an empty hint on
 * the UI thread. Subclasses may also give per-row action pairs through actionProvider and handle
 * the chosen action in onItemAction.
 */
package com.ixtenor.parent

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONArray
import org.json.JSONObject

abstract class CoachTabListActivity : AppCompatActivity() {
    protected lateinit var api: CoachApi
    protected lateinit var adapter: TabItemAdapter
    /**
     * Key of the selected tab, matched against the first element of each pair from tabs().
     */
    protected var currentTab: String = defaultTab()

    abstract fun titleText(): String
    abstract fun defaultTab(): String
    abstract fun tabs(): List<Pair<String, String>>
    /**
     * The callbacks may run on any thread, because load posts both of them to the UI thread.
     */
    abstract fun loadTab(tab: String, callback: (JSONArray) -> Unit, onError: (String) -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_tab_list)
        CoachPage.bindHeader(this, titleText())

        adapter = TabItemAdapter(::onItemAction)
        val list = findViewById<RecyclerView>(R.id.listView)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        val chips = findViewById<ChipGroup>(R.id.tabChips)
        chips.isSingleSelection = true
        // With single selection required, tapping the checked chip leaves it checked, so the
        // listener normally sees exactly one id.
        chips.isSelectionRequired = true
        tabs().forEach { (key, label) ->
            val chip = Chip(this).apply {
                text = label
                isCheckable = true
                isChecked = key == currentTab
                tag = key
            }
            chips.addView(chip)
        }
        chips.setOnCheckedStateChangeListener { group, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            val chip = group.findViewById<Chip>(checkedIds[0]) ?: return@setOnCheckedStateChangeListener
            val key = chip.tag as? String ?: return@setOnCheckedStateChangeListener
            // Re-selecting the current tab does not trigger a reload.
            if (key == currentTab) return@setOnCheckedStateChangeListener
            currentTab = key
            load()
        }
        load()
    }

    protected fun load() {
        val list = findViewById<RecyclerView>(R.id.listView)
        val emptyView = findViewById<TextView>(R.id.emptyList)
        // Captured now so the callback can compare the requested tab with the tab selected when
        // the reply arrives.
        val tab = currentTab
        loadTab(
            tab = tab,
            callback = { items ->
                runOnUiThread {
                    // Rows of a tab that is no longer selected are dropped.
                    if (tab != currentTab) return@runOnUiThread
                    adapter.submit(items, actionProvider())
                    val isEmpty = items.length() == 0
                    list.visibility = if (isEmpty) View.GONE else View.VISIBLE
                    emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
                    emptyView.text = emptyHint()
                }
            },
            onError = { message ->
                runOnUiThread {
                    // Errors only show a toast, and the list keeps whatever it showed before.
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            },
        )
    }

    /**
     * The default gives each row an empty action list.
     */
    protected open fun actionProvider(): (JSONObject) -> List<Pair<String, String>> = { emptyList() }
    protected open fun onItemAction(action: String, item: JSONObject) = Unit
    protected open fun emptyHint(): String = "暂无记录"
}
