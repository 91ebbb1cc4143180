/*
 * Lets a coach attach one already-uploaded image to an event, with an optional caption and tagged
 * students. onCreate reads the event id, sets up the header and image field, then fetches the
 * event's students on a background thread. The students are rendered as checkable chips, and each
 * chip's tag carries the student id. upload gathers the image URL, the caption and the checked
 * chip tags, and posts them off the main thread. On success it returns RESULT_OK and closes; all
 * UI changes go back through runOnUiThread.
 */
package com.ixtenor.parent

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray

/** 上传比赛相册/拍照 —— 一张图片 + 描述 + 可标注上镜的参赛队员 */
class CoachCompetitionPhotoActivity : AppCompatActivity() {
    private lateinit var api: CoachApi
    private lateinit var imageField: CoachImageField
    private var eventId = ""
    /**
     * Replaced by the fetched list; an empty array means no chips are shown.
     */
    private var students = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this); eventId = intent.getStringExtra("eventId") ?: ""
        setContentView(R.layout.activity_coach_competition_photo)
        CoachPage.bindHeader(this, "赛照 · " + (intent.getStringExtra("eventName") ?: "赛事"))

        imageField = CoachImageField(findViewById(R.id.imageField), this, api, "competition/photos", "赛照（相册/拍照）")

        findViewById<MaterialButton>(R.id.btnUpload).setOnClickListener { upload() }

        // A blank event id closes the screen before any request is made.
        if (eventId.isBlank()) { finish(); return }
        loadStudents()
    }

    private fun loadStudents() {
        Thread {
            try {
                val d = api.competitionDetail(eventId)
                // A missing "students" key becomes an empty array, so the chip group ends up empty
                // rather than failing.
                students = d.optJSONArray("students") ?: JSONArray()
                runOnUiThread { renderStudentChips() }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, UserFacingError.of(e, "学员加载失败"), Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    private fun renderStudentChips() {
        val g = findViewById<ChipGroup>(R.id.studentChips); g.removeAllViews()
        for (i in 0 until students.length()) {
            val s = students.getJSONObject(i); val sid = s.optString("id")
            g.addView(Chip(this).apply {
                // The tag holds the student id that upload later reads back as a String.
                text = s.optString("name"); isCheckable = true; tag = sid
            })
        }
    }

    private fun upload() {
        val url = imageField.uploadedUrl
        // The image field must already report an uploaded URL; picking an image alone is not
        // enough.
        if (url.isNullOrBlank()) { Toast.makeText(this, "请先添加图片", Toast.LENGTH_SHORT).show(); return }
        val caption = findViewById<TextInputEditText>(R.id.inputCaption).text?.toString()?.trim()
        val g = findViewById<ChipGroup>(R.id.studentChips)
        val ids = JSONArray()
        for (i in 0 until g.childCount) {
            // The safe cast skips any child that is not a Chip.
            val c = g.getChildAt(i) as? Chip ?: continue
            if (c.isChecked) ids.put(c.tag as String)
        }
        // Disabled so the request cannot be sent twice while it runs; only the failure path
        // enables it again.
        findViewById<MaterialButton>(R.id.btnUpload).isEnabled = false
        Thread {
            try {
                // No checked chips sends null instead of an empty array; the caption may be null
                // or empty.
                api.competitionAddPhoto(eventId, url, caption, ids.takeIf { it.length() > 0 })
                runOnUiThread {
                    Toast.makeText(this, "上传成功", Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK); finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<MaterialButton>(R.id.btnUpload).isEnabled = true
                    Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
