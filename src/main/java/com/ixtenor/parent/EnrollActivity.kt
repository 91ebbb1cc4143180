/*
 * Lets a logged-in user submit an enrollment request for a student. onCreate sends a logged-out
 * user to LoginActivity; otherwise it wires the back and submit buttons and fetches the campus
 * list on a background thread. The fetched array is kept in campuses so that the spinner position
 * picked later maps back to a campus id in doEnroll. Network calls run on plain threads, and every
 * view change is posted back with runOnUiThread. Errors from either call go to the shared
 * enrollError view.
 */
package com.ixtenor.parent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray

class EnrollActivity : AppCompatActivity() {
    private lateinit var session: SessionManager
    private lateinit var api: ApiClient
    /**
     * Starts empty, so a submit made before the campus load finishes fails the length check in
     * doEnroll and sends a null campus id.
     */
    private var campuses = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        api = ApiClient(this)
        // The check runs before setContentView, so a logged-out user never inflates this layout;
        // the return stops the rest of onCreate after finish.
        if (!session.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_enroll)
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnSubmit).setOnClickListener { doEnroll() }
        loadCampuses()
    }

    private fun loadCampuses() {
        val spinner = findViewById<Spinner>(R.id.spinnerCampus)
        Thread {
            try {
                campuses = api.campuses()
                val names = mutableListOf<String>()
                // Names are added in array order, so adapter index i matches campuses index i; a
                // campus without a name shows as an empty entry.
                for (i in 0 until campuses.length()) {
                    names.add(campuses.getJSONObject(i).optString("name"))
                }
                runOnUiThread {
                    spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
                }
            } catch (e: Exception) {
                runOnUiThread { showError(UserFacingError.of(e, "校区加载失败")) }
            }
        }.start()
    }

    private fun doEnroll() {
        val name = findViewById<TextInputEditText>(R.id.inputStudentName).text?.toString()?.trim().orEmpty()
        val phone = findViewById<TextInputEditText>(R.id.inputPhone).text?.toString()?.trim().orEmpty()
        val remark = findViewById<TextInputEditText>(R.id.inputRemark).text?.toString()?.trim().orEmpty()
        val rawCourseName = findViewById<TextInputEditText>(R.id.inputCourse).text?.toString()?.trim().orEmpty()
        // Any state other than female checked, including neither button checked, is sent as MALE.
        val gender = if (findViewById<RadioButton>(R.id.genderFemale).isChecked) "FEMALE" else "MALE"
        if (name.isBlank() || phone.isBlank()) {
            showError("请填写学员姓名与联系电话"); return
        }
        val spinner = findViewById<Spinner>(R.id.spinnerCampus)
        // With three campuses and position 1, this gives the second campus's id. With no selection
        // (position -1) or an empty array, it gives null.
        val campusId = if (spinner.selectedItemPosition >= 0 && campuses.length() > spinner.selectedItemPosition)
            campuses.getJSONObject(spinner.selectedItemPosition).optString("id") else null
        val btn = findViewById<MaterialButton>(R.id.btnSubmit)
        // Disabling before the thread starts blocks repeat taps while the request is in flight;
        // both outcomes turn the button back on.
        btn.isEnabled = false; hideError()
        Thread {
            try {
                // Blank remark and course text are sent as null instead of empty strings.
                val res = api.enroll(
                    campusId, name, phone, gender, remark.takeIf { it.isNotBlank() }, rawCourseName.takeIf { it.isNotBlank() }
                )
                // The server's message is shown when present, else the default text.
                val msg = res.optString("message", "报名已提交")
                runOnUiThread {
                    val okView = findViewById<TextView>(R.id.enrollSuccess)
                    okView.text = msg
                    okView.visibility = View.VISIBLE
                    btn.isEnabled = true
                    // The label changes but the button stays enabled, so another tap submits
                    // again.
                    btn.text = "已提交"
                }
            } catch (e: Exception) {
                runOnUiThread { btn.isEnabled = true; showError(UserFacingError.of(e, "提交失败")) }
            }
        }.start()
    }

    private fun showError(msg: String) {
        findViewById<TextView>(R.id.enrollError).text = msg
        findViewById<TextView>(R.id.enrollError).visibility = View.VISIBLE
    }

    private fun hideError() {
        findViewById<TextView>(R.id.enrollError).visibility = View.GONE
    }
}
