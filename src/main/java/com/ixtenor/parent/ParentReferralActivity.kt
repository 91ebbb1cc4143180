/*
 * Lets a parent submit a friend's name and phone number as a referral and lists earlier referrals.
 * setupForm builds the two inputs and loads the list. onSubmit validates the input, posts it on a
 * background thread, then on the UI thread clears the inputs and reloads the list. The submit
 * button is disabled while the request runs and is re-enabled on success or failure.
 */
package com.ixtenor.parent

import android.widget.EditText
import android.widget.Toast
import org.json.JSONArray

/** 家长端转介绍。 */
class ParentReferralActivity : ParentFormActivity() {
    private var nameEt: EditText? = null
    private var phoneEt: EditText? = null

    override fun pageTitle(): String = "转介绍"

    override fun pageHint(): String = "填写好友信息，入学后可获奖励"

    override fun setupForm() {
        addLabel("被推荐人姓名")
        nameEt = addEdit("姓名")
        addLabel("被推荐人手机")
        phoneEt = addEdit("手机号")
        loadList()
    }

    override fun onSubmit() {
        val name = nameEt?.text?.toString()?.trim().orEmpty()
        val phone = phoneEt?.text?.toString()?.trim().orEmpty()
        // Both values are already trimmed, so whitespace-only input fails here without a network
        // request.
        if (name.isBlank() || phone.isBlank()) {
            showError("请填写姓名与手机号")
            return
        }
        // Disabling the button blocks duplicate submissions while the request thread is running.
        btnSubmit.isEnabled = false
        Thread {
            try {
                api.createReferral(name, phone)
                runOnUiThread {
                    Toast.makeText(this, "已提交转介绍", Toast.LENGTH_SHORT).show()
                    btnSubmit.isEnabled = true
                    nameEt?.setText("")
                    phoneEt?.setText("")
                    // Passing null clears any earlier validation or network error message.
                    showError(null)
                    loadList()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnSubmit.isEnabled = true
                    showError(UserFacingError.of(e))
                }
            }
        }.start()
    }

    override fun loadList() {
        Thread {
            try {
                val arr = api.referrals().optJSONArray("items") ?: JSONArray()
                runOnUiThread {
                    formList.removeAllViews()
                    setListTitle("我的转介绍")
                    // An empty array shows one placeholder card, and the loop below then runs zero
                    // times.
                    if (arr.length() == 0) addSectionCard("我的转介绍", "暂无记录")
                    for (i in 0 until arr.length()) {
                        val r = arr.getJSONObject(i)
                        val title = r.optString("refereeName").ifBlank { "好友" }
                        addSectionCard(
                            title,
                            ParentUtil.referralStatusLabel(r.optString("status")) + " · " + r.optString("refereePhone")
                        )
                    }
                }
            } catch (e: Exception) {
                // A failed list load only toasts and leaves the previously shown list in place.
                runOnUiThread { Toast.makeText(this, UserFacingError.of(e, "加载失败"), Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }
}
