/*
 * Shows the submissions for one homework, lets the coach filter them by status and grades a chosen
 * submission. onCreate reads the homework id and swaps the hidden search bar for status chips.
 * load then fetches submissions on a background thread into allItems. renderFiltered filters that
 * cache by filterTab and rebuilds SubAdapter. Tapping a row opens showGradeDialog, which posts the
 * grade and calls load again, so the graded row moves out of the pending tab.
 */
package com.ixtenor.parent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONArray
import org.json.JSONObject

class CoachHomeworkSubmissionsActivity : AppCompatActivity() {
  private lateinit var api: CoachApi
  /**
   * Stays empty when the "homeworkId" extra is missing, and onCreate then finishes before any
   * load.
   */
  private var hwId = ""
  /**
   * Full unfiltered cache from the last successful load. A failed load never assigns it, so
   * switching chips afterwards re-renders the older data.
   */
  private var allItems = JSONArray()

  // 局部状态筛选（PENDING / GRADED / ALL）：仅按内存缓存过滤，不重新请求后端
  private var filterTab = "PENDING"
  /**
   * Assigned in onCreate only after setupFilterChips, so nothing may call renderFiltered before
   * that point.
   */
  private lateinit var list: RecyclerView
  private lateinit var empty: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    api = CoachApi(this)
    hwId = intent.getStringExtra("homeworkId").orEmpty()
    setContentView(R.layout.activity_coach_list_with_search)
    val title = intent.getStringExtra("homeworkTitle") ?: "作业批改"
    CoachPage.bindHeader(this, title)

    // 隐藏搜索栏
    findViewById<View>(R.id.searchBar).visibility = View.GONE
    // 插入 ChipGroup 作为状态筛选（待批改 / 已批改 / 全部）
    setupFilterChips()

    list = findViewById<RecyclerView>(R.id.listView)
    empty = findViewById<TextView>(R.id.emptyList)
    list.layoutManager = LinearLayoutManager(this)
    val swipe = findViewById<SwipeRefreshLayout>(R.id.listSwipe)
    swipe.setColorSchemeResources(R.color.primary, R.color.primary_dark)
    // Passes fromSwipe so the list is not swapped for the loading text, since the refresh spinner
    // already shows progress.
    swipe.setOnRefreshListener { load(fromSwipe = true) }
    // Runs after the views are wired, and the return keeps load from ever running with a blank id.
    if (hwId.isBlank()) {
      Toast.makeText(this, "作业不存在", Toast.LENGTH_SHORT).show()
      finish()
      return
    }
    load()
  }

  private fun setupFilterChips() {
    val bar = findViewById<LinearLayout>(R.id.searchBar)
    // Casts the search bar's parent to LinearLayout, which throws if the layout nests it
    // differently.
    val root = bar.parent as LinearLayout
    val chipGroup = ChipGroup(this).apply {
      isSingleSelection = true
      isSelectionRequired = true
      setPadding(0, 0, 0, 8)
    }
    val tabs = listOf(
      "PENDING" to "待批改",
      "GRADED" to "已批改",
      "ALL" to "全部",
    )
    for ((tab, label) in tabs) {
      val chip = Chip(this).apply {
        text = label
        isCheckable = true
        // The initial check is set before the listener is attached, so it does not trigger
        // renderFiltered while list and empty are still uninitialised.
        isChecked = tab == filterTab
        tag = tab
      }
      chipGroup.addView(chip)
    }
    chipGroup.setOnCheckedStateChangeListener { group, checkedIds ->
      if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
      val id = checkedIds[0]
      val tab = group.findViewById<Chip>(id)?.tag as? String
      // A chip without a String tag leaves the previous tab in place.
      filterTab = tab ?: filterTab
      // 只在内存中重排，不重新拉接口
      renderFiltered()
    }
    // 插入到搜索框下方
    root.addView(chipGroup, root.indexOfChild(findViewById<View>(R.id.searchBar)) + 1)
  }

  private fun load(fromSwipe: Boolean = false) {
    val swipe = findViewById<SwipeRefreshLayout>(R.id.listSwipe)
    // Initial loads and reloads after grading show placeholder text in place of the list.
    if (!fromSwipe) {
      empty.visibility = View.VISIBLE
      empty.text = "正在加载…"
      list.visibility = View.GONE
    }
    Thread {
      try {
        // A response without "items" becomes an empty array, which renders the empty state rather
        // than an error.
        allItems = api.homeworkSubmissions(hwId).optJSONArray("items") ?: JSONArray()
        runOnUiThread {
          swipe.isRefreshing = false
          renderFiltered()
        }
      } catch (ex: Exception) {
        runOnUiThread {
          swipe.isRefreshing = false
          // The toast and the empty text show the same error, each with its own fallback wording.
          Toast.makeText(this, UserFacingError.of(ex, "加载失败"), Toast.LENGTH_SHORT).show()
          empty.visibility = View.VISIBLE
          empty.text = UserFacingError.of(ex, "加载失败，下拉可重试")
          list.visibility = View.GONE
        }
      }
    }.start()
  }

  private fun renderFiltered() {
    // 纯内存过滤：按 status 字段截取，不重新请求后端
    val filtered = JSONArray()
    for (i in 0 until allItems.length()) {
      val item = allItems.getJSONObject(i)
      // Status is matched case-insensitively, so "submitted" counts as PENDING. A missing status
      // becomes "" and appears only under ALL.
      val status = item.optString("status").uppercase()
      val keep = when (filterTab) {
        "PENDING" -> status == "SUBMITTED"
        "GRADED" -> status == "GRADED"
        else -> true
      }
      if (keep) filtered.put(item)
    }
    val isEmpty = filtered.length() == 0
    list.visibility = if (isEmpty) View.GONE else View.VISIBLE
    empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
    // The message is set even while hidden, so it is ready whenever the filtered list is empty.
    empty.text = when (filterTab) {
      "PENDING" -> "暂无待批改提交"
      "GRADED" -> "暂无已批改记录"
      else -> "暂无学员提交"
    }
    // A new adapter is built on every render and holds only the filtered snapshot.
    list.adapter = SubAdapter(filtered) { subId, studentName, contentText, mediaUrl, grade ->
      showGradeDialog(subId, studentName, contentText, mediaUrl, grade)
    }
  }

  private fun showGradeDialog(
      subId: String,
      studentName: String,
      contentText: String,
      mediaUrl: String?,
      existingGrade: String?,
  ) {
    val ctx = this
    val feedback = EditText(ctx).apply { hint = "评语（可选）" }
    val contentLabel = android.widget.TextView(ctx).apply {
      text = if (contentText.isBlank()) "（无文字提交）" else contentText
      setPadding(0, 0, 0, 12)
    }
    // 缩略图预览：提交可能含图片 URL
    val imgPreview = android.widget.ImageView(ctx).apply {
      layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
      adjustViewBounds = true
      scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
      // 默认隐藏，有图时再展示
      visibility = android.view.View.GONE
    }
    // The preview stays hidden unless the resolved URL is non-blank.
    val mediaAbsUrl = ParentMedia.absoluteUrl(ctx, mediaUrl)
    if (mediaAbsUrl.isNotBlank()) {
      imgPreview.visibility = android.view.View.VISIBLE
      ParentMedia.loadInto(imgPreview, mediaAbsUrl)
    }
    // 评分：ChipGroup 单选（合格 / 优秀 / 不合格）
    val gradeGroup = ChipGroup(ctx).apply {
      isSingleSelection = true
      isSelectionRequired = true
    }
    val gradeOptions = listOf(
      "PASS" to "合格",
      "EXCELLENT" to "优秀",
      "FAIL" to "不合格",
    )
    // Pre-selects the existing grade when it is valid in any case. For example, "excellent"
    // becomes "EXCELLENT", while null or "B" falls back to "PASS".
    var selectedGrade = (existingGrade?.uppercase()?.takeIf { it in listOf("PASS", "EXCELLENT", "FAIL") }) ?: "PASS"
    for ((value, label) in gradeOptions) {
      val chip = Chip(ctx).apply {
        text = label
        isCheckable = true
        isChecked = value == selectedGrade
        tag = value
      }
      gradeGroup.addView(chip)
    }
    gradeGroup.setOnCheckedStateChangeListener { group, checkedIds ->
      if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
      val id = checkedIds[0]
      // A chip without a String tag keeps the previous selection.
      val tag = group.findViewById<Chip>(id)?.tag as? String ?: return@setOnCheckedStateChangeListener
      // The positive-button lambda captures this variable and reads it at click time, so it always
      // sends the latest chip choice.
      selectedGrade = tag
    }
    val layout = android.widget.LinearLayout(ctx).apply {
      orientation = android.widget.LinearLayout.VERTICAL
      setPadding(48, 24, 48, 0)
      addView(contentLabel)
      addView(imgPreview)
      val gradeLabel = android.widget.TextView(ctx).apply {
        text = "批改结果"
        setPadding(0, 8, 0, 4)
        this.textSize = 13f
      }
      addView(gradeLabel)
      addView(gradeGroup)
      addView(feedback)
    }
    AlertDialog.Builder(ctx)
      .setTitle("批改 · $studentName")
      .setView(layout)
      .setPositiveButton("提交批改") { _, _ ->
        Thread {
          try {
            // Runs off the UI thread. Blank feedback is sent as an empty string.
            api.gradeHomework(subId, selectedGrade, feedback.text?.toString())
            runOnUiThread {
              Toast.makeText(this, "已批改", Toast.LENGTH_SHORT).show()
              // Calls load without fromSwipe, so the placeholder text shows while the list is
              // re-fetched.
              load()
            }
          } catch (ex: Exception) {
            runOnUiThread {
              Toast.makeText(this, UserFacingError.of(ex, "失败"), Toast.LENGTH_SHORT).show()
            }
          }
        }.start()
      }
      .setNegativeButton("取消", null)
      .show()
  }

  private class SubAdapter(
      private val items: JSONArray,
      private val onGrade: (String, String, String, String?, String?) -> Unit,
  ) : RecyclerView.Adapter<SubAdapter.Holder>() {
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      fun bind(o: JSONObject, onGrade: (String, String, String, String?, String?) -> Unit) {
        // Falls back to "name" when "studentName" is absent, and to "" when both are missing.
        val studentName = o.optString("studentName", o.optString("name"))
        val status = o.optString("status")
        val grade = o.optString("grade") // PASS / EXCELLENT / FAIL 等
        val statusLabel = when (status.uppercase()) {
          "SUBMITTED" -> "待批改"
          "GRADED" -> CoachUtil.homeworkGradeLabel(grade).ifBlank { "已批改" }
          else -> if (status.isBlank()) "已提交" else status
        }
        // 是否含图片提交
        val mediaUrl = o.optString("mediaUrl").let { if (it.isBlank()) null else it }
        val hasImg = mediaUrl != null
        itemView.findViewById<TextView>(R.id.itemTitle).text = studentName
        // 副标题：状态 · 提交时间；含图时追加「· 含配图」
        val suffix = buildString {
          append(statusLabel)
          append(" · ")
          // Uses createdAt when submittedAt is absent.
          append(CoachUtil.formatDateTime(o.optString("submittedAt", o.optString("createdAt"))))
          if (hasImg) append(" · 含配图")
        }
        itemView.findViewById<TextView>(R.id.itemMeta).text = suffix
        // 点击弹出批改对话框；传入现有评分供预填
        itemView.setOnClickListener {
          // The id and content are read from the bound object at click time.
          val subId = o.optString("id")
          val contentText = o.optString("content")
          // A blank grade is passed as null so the dialog defaults to PASS.
          onGrade(subId, studentName, contentText, mediaUrl, grade.ifBlank { null })
        }
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
      val v = LayoutInflater.from(parent.context).inflate(R.layout.item_coach_simple_row, parent, false)
      return Holder(v)
    }

    override fun getItemCount(): Int = items.length()

    override fun onBindViewHolder(holder: Holder, position: Int) {
      // getJSONObject throws if an entry in the array is not an object.
      holder.bind(items.getJSONObject(position), onGrade)
    }
  }
}
