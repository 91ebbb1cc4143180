/*
 * Lets a coach write and publish a comment about one student, optionally tied to a session id and
 * an image. onCreate reads the intent extras and closes at once when studentId is blank. Otherwise
 * it wires up the image field, the quick-phrase chips and the publish button. Publishing checks
 * the text, then sends it with the star rating and the uploaded image URL through CoachApi on a
 * background thread. Success returns RESULT_OK and closes the screen; failure re-enables the
 * button and shows a toast.
 */
package com.ixtenor.parent

import android.os.Bundle
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText

class CoachCommentActivity : AppCompatActivity() {
    private lateinit var api: CoachApi

    /**
     * This field is set only after the blank-id check passes, and publish reads it only from the
     * button wired after that.
     */
    private lateinit var imageField: CoachImageField
    private var studentId = ""
    /**
     * The value stays null when the intent carries no sessionId and is passed to createComment as
     * is.
     */
    private var sessionId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = CoachApi(this)
        studentId = intent.getStringExtra("studentId") ?: ""
        sessionId = intent.getStringExtra("sessionId")
        val studentName = intent.getStringExtra("studentName") ?: "学员"

        setContentView(R.layout.activity_coach_comment)
        CoachPage.bindHeader(this, "课堂点评")
        if (studentId.isBlank()) {
            finish()
            return
        }

        findViewById<TextView>(R.id.commentStudent).text = studentName
        // The image field shares this activity's CoachApi instance.
        imageField = CoachImageField(findViewById<View>(R.id.imageField), this, api, "growth", "配图（可选）")
        setupPhrases()

        findViewById<MaterialButton>(R.id.btnPublish).setOnClickListener { publish() }
    }

    private fun setupPhrases() {
        val input = findViewById<TextInputEditText>(R.id.inputComment)
        val group = findViewById<ChipGroup>(R.id.phraseChips)
        val phrases = listOf("进步明显", "动作规范", "需加强基本功", "表现积极", "协调性待提升")
        phrases.forEach { phrase ->
            val chip = Chip(this).apply {
                text = phrase
                // The chips are not checkable, so they act as plain buttons.
                isCheckable = false
                // Appends the tapped phrase to the existing comment text
                setOnClickListener {
                    val current = input.text?.toString().orEmpty()
                    // Taps append with a Chinese comma, so "表现积极" plus a tap on "进步明显" gives
                    // "表现积极，进步明显".
                    input.setText(if (current.isBlank()) phrase else "$current，$phrase")
                }
            }
            group.addView(chip)
        }
    }

    private fun publish() {
        // Trimming makes whitespace-only input fail the blank check.
        val content = findViewById<TextInputEditText>(R.id.inputComment).text?.toString()?.trim().orEmpty()
        if (content.isBlank()) {
            Toast.makeText(this, "请填写点评内容", Toast.LENGTH_SHORT).show()
            return
        }
        // The float rating is truncated, so 3.5 stars is sent as 3.
        val rating = findViewById<RatingBar>(R.id.ratingBar).rating.toInt()
        val imageUrl = imageField.uploadedUrl
        // The button is disabled so repeated taps cannot send duplicates while the request runs.
        // It is re-enabled only on failure, because success closes the screen.
        findViewById<MaterialButton>(R.id.btnPublish).isEnabled = false
        Thread {
            try {
                api.createComment(studentId, sessionId, content, rating, imageUrl)
                runOnUiThread {
                    Toast.makeText(this, "点评已发布，家长可见", Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<MaterialButton>(R.id.btnPublish).isEnabled = true
                    Toast.makeText(this, UserFacingError.of(e, "发布失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
