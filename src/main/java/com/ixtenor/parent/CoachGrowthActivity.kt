/*
 * Lets a coach write a growth entry for one student, with an optional image, and submit it. The
 * student comes either from the launching intent's extras or from a list loaded in pickStudent.
 * Both paths fill the studentId and studentName fields that publish reads later. Calls to CoachApi
 * run on plain background threads, and every UI change goes back through runOnUiThread.
 */
package com.ixtenor.parent

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray

class CoachGrowthActivity : AppCompatActivity() {

    private lateinit var api: CoachApi
    /**
     * Null or blank means no student has been chosen yet, and publish refuses to send in that
     * state.
     */
    private var studentId: String? = null
    private var studentName: String? = null
    private lateinit var imageField: CoachImageField

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        studentId = intent.getStringExtra("studentId")
        studentName = intent.getStringExtra("studentName")
        setContentView(R.layout.activity_coach_growth_form)
        CoachPage.bindHeader(this, CoachFeature.GROWTH.title)

        // publish reads only this field's uploadedUrl, taking whatever value it holds when the
        // button is tapped.
        imageField = CoachImageField(
            findViewById(R.id.imageField),
            this,
            api,
            "growth",
            "配图（相册/拍照，勿传证件照）"
        )

        val btnPick = findViewById<MaterialButton>(R.id.btnPickStudent)
        val label = findViewById<TextView>(R.id.growthStudentLabel)

        // A student passed in by the caller locks the choice: the picker button is never shown, so
        // the student cannot be changed on this screen.
        if (!studentId.isNullOrBlank()) {
            btnPick.visibility = View.GONE
            label.visibility = View.VISIBLE
            label.text = "学员：${studentName ?: "—"}"
        } else {
            btnPick.visibility = View.VISIBLE
            btnPick.setOnClickListener { pickStudent() }
        }

        val content = findViewById<TextInputEditText>(R.id.inputContent)
        val countLabel = findViewById<TextView>(R.id.contentCount)
        content.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Shows the current length against 500, so 37 characters gives "37/500". It only
                // updates the label.
                countLabel.text = "${s?.length ?: 0}/500"
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        findViewById<MaterialButton>(R.id.btnPublish).setOnClickListener { publish() }
    }

    private fun pickStudent() {
        Thread {
            try {
                val o = api.students()
                // A missing items array counts as empty, which ends in a toast instead of a
                // dialog.
                val items = o.optJSONArray("items") ?: JSONArray()
                if (items.length() == 0) {
                    runOnUiThread { Toast.makeText(this, "暂无学员", Toast.LENGTH_SHORT).show() }
                    return@Thread
                }
                // names and ids are parallel arrays built from the same items in the same order,
                // so the index the dialog returns for names[i] selects ids[i].
                val names = Array(items.length()) { items.getJSONObject(it).optString("name") }
                val ids = Array(items.length()) { items.getJSONObject(it).optString("id") }
                runOnUiThread {
                    // A choice replaces any earlier one and hides the picker, giving the same
                    // layout as a student taken from the intent.
                    CoachUi.pickFromList(this, "选择学员", names) { i ->
                        studentId = ids[i]
                        studentName = names[i]
                        val label = findViewById<TextView>(R.id.growthStudentLabel)
                        label.visibility = View.VISIBLE
                        label.text = "学员：${studentName}"
                        findViewById<MaterialButton>(R.id.btnPickStudent).visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    private fun publish() {
        // Copied into a local so the worker thread sends the value checked here.
        val sid = studentId
        if (sid.isNullOrBlank()) {
            Toast.makeText(this, "请先选择学员", Toast.LENGTH_SHORT).show()
            return
        }
        // Text is trimmed before the blank check, so spaces alone are rejected, and the trimmed
        // text is what gets sent.
        val content = findViewById<TextInputEditText>(R.id.inputContent).text?.toString()?.trim().orEmpty()
        if (content.isBlank()) {
            Toast.makeText(this, "请填写成长内容", Toast.LENGTH_SHORT).show()
            return
        }
        val imageUrl = imageField.uploadedUrl
        val btn = findViewById<MaterialButton>(R.id.btnPublish)
        // Disabled before the thread starts so repeated taps cannot send the entry twice. Only the
        // failure path turns it back on, because success finishes the activity.
        btn.isEnabled = false
        Thread {
            try {
                api.createGrowth(sid, content, "教练速记", imageUrl)
                runOnUiThread {
                    Toast.makeText(this, "已写入成长档案", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btn.isEnabled = true
                    Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
