/*
 * Shows and edits the signed-in student's profile. onCreate wires the toolbar, the avatar picker
 * and the save button, then load fetches the profile on a background thread and fills the name,
 * campus and number line, phone field and avatar on the UI thread. The avatar and the phone are
 * saved by separate update calls made off the main thread, and each success clears
 * ParentPortalCache. The gender field is shared state: load sets it from the response and
 * bindAvatar reads it to build the avatar URL, so an avatar picked before load finishes is drawn
 * with the default "MALE".
 */
package com.ixtenor.parent

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class StudentProfileActivity : AppCompatActivity() {

    private lateinit var api: ApiClient
    private lateinit var imagePicker: ParentImagePicker
    /**
     * Default until load replaces it with the server value; bindAvatar passes it to
     * ParentMedia.studentAvatarUrl.
     */
    private var gender = "MALE"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_profile)
        api = ApiClient(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        imagePicker = ParentImagePicker(this, api)
        // Set before any pick so every upload from this screen carries the "students" category.
        imagePicker.uploadCategory = "students"

        findViewById<MaterialButton>(R.id.btnAvatar).setOnClickListener {
            imagePicker.pick { url ->
                if (!url.isNullOrBlank()) {
                    // The network call runs off the main thread, and results go back through
                    // runOnUiThread because views may only be touched there.
                    Thread {
                        try {
                            // Only the avatar argument is passed here; the phone is saved
                            // separately by savePhone.
                            val res = api.updateStudentProfile(avatar = url)
                            runOnUiThread {
                                // Prefers the server's message and falls back to a fixed text when
                                // it is missing or blank.
                                Toast.makeText(
                                    this,
                                    res.optString("message").ifBlank { "头像已更新" },
                                    Toast.LENGTH_SHORT
                                ).show()
                                // Redraws from the uploaded url directly instead of reloading the
                                // whole profile.
                                bindAvatar(url)
                                ParentPortalCache.clear()
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                Toast.makeText(
                                    this,
                                    UserFacingError.of(e, "保存头像失败"),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }.start()
                }
            }
        }

        findViewById<MaterialButton>(R.id.btnSave).setOnClickListener { savePhone() }
        load()
    }

    private fun load() {
        Thread {
            try {
                val body = api.studentProfile()
                // A missing "student" object becomes an empty one, so each ParentUtil.text lookup
                // returns its default, for example the name shows "学员".
                val student = body.optJSONObject("student") ?: JSONObject()
                // Assigned on the worker thread before runOnUiThread, so the bindAvatar call below
                // already sees the new gender.
                gender = ParentUtil.text(student, "gender", "MALE")
                runOnUiThread {
                    findViewById<TextView>(R.id.nameLine).text = ParentUtil.text(student, "name", "学员")
                    // Joins campus and student number with " · ", and either side may come out
                    // empty.
                    findViewById<TextView>(R.id.metaLine).text =
                        "${ParentUtil.text(student, "campusName")} · ${ParentUtil.text(student, "studentNo")}"
                    findViewById<TextInputEditText>(R.id.inputPhone).setText(ParentUtil.text(student, "phone"))
                    // A blank avatar becomes null, so ParentMedia receives null rather than an
                    // empty path.
                    val avatarUrl = ParentUtil.text(student, "avatar").ifBlank { null }
                    bindAvatar(avatarUrl)
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, UserFacingError.of(e, "加载失败"), 
                
                
                Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    private fun bindAvatar(avatarPath: String?) {
        val img = findViewById<ImageView>(R.id.avatarView)
        val fallback = findViewById<TextView>(R.id.avatarFallback)
        // Uses whatever name is currently shown, so before load finishes it is the layout's
        // initial text.
        val name = findViewById<TextView>(R.id.nameLine).text?.toString() ?: "学员"
        val url = ParentMedia.studentAvatarUrl(this, avatarPath, gender)
        ParentMedia.bindCircularAvatar(img, fallback, url, name)
    }

    private fun savePhone() {
        val phone = findViewById<TextInputEditText>(R.id.inputPhone).text?.toString()?.trim().orEmpty()
        // Accepts exactly 11 digits starting with 1. For example, "13800138000" passes, while
        // "1380013800" and "+8613800138000" fail, and no request is sent for them.
        if (!Regex("^1\\d{10}$").matches(phone)) {
            showError("请输入正确的 11 位手机号")
            return
        }
        val btn = findViewById<MaterialButton>(R.id.btnSave)
        // Disabled so repeated taps cannot start parallel saves; both the success and failure
        // branches re-enable it.
        btn.isEnabled = false
        Thread {
            try {
                val res = api.updateStudentProfile(phone = phone)
                runOnUiThread {
                    btn.isEnabled = true
                    // Clears any earlier validation or save error once a save succeeds.
                    findViewById<TextView>(R.id.errorLine).visibility = View.GONE
                    Toast.makeText(this, res.optString("message").ifBlank { "已保存" }, Toast.LENGTH_SHORT).show()
                    ParentPortalCache.clear()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btn.isEnabled = true
                    showError(UserFacingError.of(e, "保存失败"))
                }
            }
        }.start()
    }

    private fun showError(msg: String) {
        // The message stays visible until a later successful save hides it again.
        findViewById<TextView>(R.id.errorLine).apply {
            text = msg
            visibility = View.VISIBLE
        }
    }
}
