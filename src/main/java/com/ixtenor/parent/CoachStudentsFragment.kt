/*
 * Shows the coach's classes in a searchable list and opens a class's detail screen when a row is
 * tapped. onCreateView wires up the list, the search box and the refresh button. The search action
 * and the button both store the trimmed text in keyword and call load, and onResume also calls
 * load, so the first fetch happens there. load fetches on a background thread and hands the rows
 * to ClassAdapter, which binds each JSON object to a row and reports taps back to showClassDetail.
 * loadSeq is shared between load calls so that only the newest request updates the screen.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import org.json.JSONObject

class CoachStudentsFragment : Fragment() {
    private lateinit var api: CoachApi
    private lateinit var adapter: ClassAdapter
    private lateinit var emptyView: TextView

    /**
     * Trimmed search text. A blank value means the unfiltered list, and it also decides which of
     * the two empty-state texts load shows.
     */
    private var keyword = ""
    /**
     * Each load increments this, and a finished request applies its result only if its number
     * still equals it. For example, searching "a" gets 1 and then searching "b" gets 2, so a late
     * reply for request 1 is dropped.
     */
    private var loadSeq = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_coach_students, container, false)
        api = CoachApi(requireContext())
        emptyView = view.findViewById(R.id.emptyClasses)
        adapter = ClassAdapter(::showClassDetail)
        view.findViewById<RecyclerView>(R.id.classList).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@CoachStudentsFragment.adapter
        }
        view.findViewById<TextInputEditText>(R.id.inputClassSearch).apply {
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = text?.toString()?.trim().orEmpty()
                    load()
                    true
                } else {
                    false
                }
            }
            // This listener is set inside the search box's apply block, so text here still reads
            // the search box.
            view.findViewById<View>(R.id.btnWorkbenchRefresh).setOnClickListener {
                keyword = text?.toString()?.trim().orEmpty()
                load()
            }
        }
        bindHeader(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // view is null when no view has been created, and bindHeader then returns at once.
        bindHeader(view)
        load()
    }

    private fun bindHeader(host: View?) {
        host ?: return
        val session = SessionManager(requireContext())
        host.findViewById<TextView?>(R.id.workbenchCampus)?.text = session.coachCampusName.ifBlank { "当前校区" }
        host.findViewById<TextView?>(R.id.workbenchDate)?.text = "我的班级"
    }

    private fun load() {
        // The api.classes call runs on a separate thread, off the main thread; results are posted
        // back with runOnUiThread, and only the latest load's result is shown.
        val query = keyword
        val seq = ++loadSeq
        Thread {
            try {
                val data = api.classes(query)
                val items = data.optJSONArray("items") ?: JSONArray()
                activity?.runOnUiThread {
                    // isAdded stops a reply that arrives after the fragment is detached from
                    // calling requireContext or touching the views.
                    if (!isAdded || seq != loadSeq) return@runOnUiThread
                    adapter.submit(items)
                    emptyView.visibility = if (items.length() == 0) View.VISIBLE else View.GONE
                    emptyView.text = if (query.isBlank()) "暂无带班班级" else "未找到相关班级"
                }
            } catch (error: Exception) {
                activity?.runOnUiThread {
                    if (!isAdded || seq != loadSeq) return@runOnUiThread
                    Toast.makeText(requireContext(), UserFacingError.of(error, "加载失败"), Toast.LENGTH_SHORT).show()
                    // Clears rows left from an earlier search, so the error text is not shown
                    // under stale results.
                    adapter.submit(JSONArray())
                    emptyView.visibility = View.VISIBLE
                    emptyView.text = UserFacingError.of(error, "加载失败")
                }
            }
        }.start()
    }

    private fun showClassDetail(item: JSONObject) {
        // A missing or blank id makes the tap do nothing.
        val classId = item.optString("id").ifBlank { return }
        startActivity(
            Intent(requireContext(), CoachClassDetailActivity::class.java)
                .putExtra("classId", classId)
                .putExtra("className", item.optString("name")),
        )
    }

    private class ClassAdapter(
        private val onClick: (JSONObject) -> Unit,
    ) : RecyclerView.Adapter<ClassAdapter.Holder>() {
        private var items = JSONArray()

        /**
         * Replaces the whole array and redraws every row, with no diffing.
         */
        fun submit(data: JSONArray) {
            items = data
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_coach_simple_row, parent, false)
            return Holder(view)
        }

        override fun getItemCount(): Int = items.length()

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items.getJSONObject(position), onClick)
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(R.id.itemTitle)
            private val meta: TextView = itemView.findViewById(R.id.itemMeta)

            fun bind(item: JSONObject, onClick: (JSONObject) -> Unit) {
                title.text = item.optString("name", "班级")
                val course = item.optString("courseName").ifBlank { "课程" }
                // A missing memberCount is shown as 0.
                val memberCount = item.optInt("memberCount", 0)
                val classroom = item.optString("classroom").ifBlank { "教室待定" }
                meta.text = "$course · $classroom · 学员 ${memberCount} 人"
                // The listener is reset on each bind, so a recycled row always reports the item it
                // currently shows.
                itemView.setOnClickListener { onClick(item) }
            }
        }
    }
}
