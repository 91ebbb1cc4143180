/*
 * Lists the coach's homework assignments with a pending count for each, and opens the submissions
 * screen for the tapped one with its id and title. The data comes from api.homeworks() on a
 * background thread and is applied on the UI thread. load runs from onCreate, from every onResume
 * and from pull-to-refresh, so on first start it runs twice.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONArray
import org.json.JSONObject

class CoachHomeworkGradeActivity : AppCompatActivity() {

    private lateinit var api: CoachApi
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        setContentView(R.layout.activity_coach_list_with_search)
        CoachPage.bindHeader(this, CoachFeature.HOMEWORK_GRADE.title)
        // The shared list layout has a search bar, which this screen hides.
        findViewById<View>(R.id.searchBar).visibility = View.GONE
        list = findViewById(R.id.listView)
        empty = findViewById(R.id.emptyList)
        list.layoutManager = LinearLayoutManager(this)
        val swipe = findViewById<SwipeRefreshLayout>(R.id.listSwipe)
        swipe.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        swipe.setOnRefreshListener { load(fromSwipe = true) }
        load()
    }

    override fun onResume() {
        super.onResume()
        // Fetches again each time the screen returns to the foreground, such as on coming back
        // from the submissions screen.
        if (::api.isInitialized) load()
    }

    private fun load(fromSwipe: Boolean = false) {
        val swipe = findViewById<SwipeRefreshLayout>(R.id.listSwipe)
        // A swipe refresh keeps the current list visible under the spinner. Other loads replace
        // the list with a loading placeholder.
        if (!fromSwipe) {
            empty.visibility = View.VISIBLE
            empty.text = "正在加载…"
            list.visibility = View.GONE
        }
        Thread {
            try {
                val items = api.homeworks().optJSONArray("items") ?: JSONArray()
                runOnUiThread {
                    // Cleared on both paths so the spinner never stays on. For non-swipe loads it
                    // was not showing, so clearing it changes nothing.
                    swipe.isRefreshing = false
                    val isEmpty = items.length() == 0
                    list.visibility = if (isEmpty) View.GONE else View.VISIBLE
                    empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
                    empty.text = "暂无作业可批改\n下拉可刷新"
                    // A new adapter is built on every load, replacing the old rows entirely.
                    list.adapter = HwAdapter(items) { hwId, title ->
                        startActivity(
                            Intent(this, CoachHomeworkSubmissionsActivity::class.java)
                                .putExtra("homeworkId", hwId)
                                .putExtra("homeworkTitle", title),
                        )
                    }
                }
            } catch (e: Exception) {
                // Errors show a toast, put the error text in the placeholder and hide the list, so
                // a failed refresh leaves no stale rows.
                runOnUiThread {
                    swipe.isRefreshing = false
                    Toast.makeText(this, UserFacingError.of(e, "加载失败"), Toast.LENGTH_SHORT).show()
                    empty.visibility = View.VISIBLE
                    empty.text = UserFacingError.of(e, "加载失败，下拉可重试")
                    list.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * Reads rows directly from the fetched JSONArray. onOpen receives a homework's id and title.
     */
    private class HwAdapter(
        private val items: JSONArray,
        private val onOpen: (String, String) -> Unit,
    ) : RecyclerView.Adapter<HwAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_coach_simple_row, parent, false)
            return Holder(v)
        }

        override fun getItemCount(): Int = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items.getJSONObject(position), onOpen)
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(o: JSONObject, onOpen: (String, String) -> Unit) {
                val title = o.optString("title")
                itemView.findViewById<TextView>(R.id.itemTitle).text = title
                // A missing pendingCount reads as 0, and a blank className falls back to a fixed
                // label. For example, className "" with pendingCount 3 gives that label followed
                // by "· 待批 3 · 点进批改".
                val pending = o.optInt("pendingCount", 0)
                itemView.findViewById<TextView>(R.id.itemMeta).text =
                    "${o.optString("className").ifBlank { "全班" }} · 待批 $pending" + " · 点进批改"
                // Set on every bind so a recycled row opens the homework it currently shows.
                itemView.setOnClickListener { onOpen(o.optString("id"), title) }
            }
        }
    }
}
