/*
 * Creates, lists and revokes family invite codes. onCreate wires the toolbar, the create and copy
 * buttons, then loads the list. createInvite calls the API on a worker thread, fills the code
 * panel, stores shareText for the copy button and reloads the list. loadList rebuilds the
 * inviteList container from scratch with views built in code, and attaches a confirm dialog to
 * rows that are still active. That dialog calls revoke, which reloads the list on success.
 */
package com.ixtenor.parent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class FamilyInviteActivity : AppCompatActivity() {
    private lateinit var api: ApiClient
    /**
     * Stays empty until an invite is created; the copy handler does nothing while it is blank.
     */
    private var shareText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family_invite)
        api = ApiClient(this)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { finish() }
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        }
        findViewById<MaterialButton>(R.id.btnCreate).setOnClickListener { createInvite() }
        findViewById<MaterialButton>(R.id.btnCopy).setOnClickListener {
            if (shareText.isBlank()) return@setOnClickListener
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("invite", shareText))
            Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
        }
        loadList()
    }

    private fun createInvite() {
        val relation = findViewById<TextInputEditText>(R.id.inputRelation).text?.toString()?.trim().orEmpty()
        val btn = findViewById<MaterialButton>(R.id.btnCreate)
        btn.isEnabled = false
        Thread {
            try {
                // A blank relation is sent as null.
                val res = api.createFamilyInvite(relation = relation.ifBlank { null })
                // A missing invite object becomes an empty JSONObject, so the optString calls
                // below give empty strings instead of throwing.
                val inv = res.optJSONObject("invite") ?: JSONObject()
                // Written on the worker thread before the UI post; the copy button only becomes
                // visible after that post runs.
                shareText = res.optString("shareText", "")
                runOnUiThread {
                    btn.isEnabled = true
                    findViewById<View>(R.id.codePanel).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.codeLine).text = inv.optString("code")
                    val students = inv.optJSONArray("students")
                    // The separator goes before every name but the first, so students A and B give
                    // "A、B" and no students give an empty string.
                    var studentNames = ""
                    if (students != null) {
                        for (i in 0 until students.length()) {
                            if (i > 0) studentNames += "、"
                            studentNames += students.getJSONObject(i).optString("name")
                        }
                    }
                    findViewById<TextView>(R.id.metaLine).text =
                        "有效至 ${inv.optString("expiresAt").take(10)} · $studentNames"
                    findViewById<MaterialButton>(R.id.btnCopy).visibility = View.VISIBLE
                    Toast.makeText(
                        this,
                        res.optString("message").ifBlank { "已生成" },
                        Toast.LENGTH_LONG
                    ).show()
                    // Reloading here makes the new invite appear in the list below.
                    loadList()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btn.isEnabled = true
                    // The button is re-enabled on failure; the toast text comes from
                    // UserFacingError.of with the fallback message.
                    Toast.makeText(this, UserFacingError.of(e, "生成失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun loadList() {
        Thread {
            try {
                val res = api.listFamilyInvites()
                val items = res.optJSONArray("items")
                runOnUiThread {
                    val box = findViewById<LinearLayout>(R.id.inviteList)
                    // Clearing first stops repeated loads (after create or revoke) from stacking
                    // duplicate rows.
                    box.removeAllViews()
                    // A missing or empty items array shows one placeholder card; the return leaves
                    // only this UI lambda.
                    if (items == null || items.length() == 0) {
                        box.addView(TextView(this).apply {
                            text = "暂无邀请记录\n生成后会出现在这里，点击有效邀请可取消"
                            setTextColor(getColor(R.color.text_secondary))
                            textSize = 13f
                            gravity = Gravity.CENTER
                            setBackgroundResource(R.drawable.bg_card)
                            // These paddings are raw pixels, unlike the row paddings below that
                            // scale by density.
                            setPadding(32, 40, 32, 40)
                        })
                        return@runOnUiThread
                    }
                    // Converts dp to pixels: at density 3.0, 14 dp becomes 42 px.
                    val dp = resources.displayMetrics.density
                    for (i in 0 until items.length()) {
                        val invite = items.getJSONObject(i)
                        // REVOKED is checked first, so an invite that is both revoked and expired
                        // shows as cancelled.
                        val status = when {
                            invite.optString("status") == "REVOKED" -> "已取消"
                            invite.optBoolean("expired") -> "已失效"
                            else -> "有效"
                        }
                        val row = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            setBackgroundResource(R.drawable.bg_card)
                            setPadding((14 * dp).toInt(), (14 * dp).toInt(), (14 * dp).toInt(), (14 * dp).toInt())
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply { bottomMargin = (10 * dp).toInt() }
                        }
                        val head = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                        }
                        head.addView(TextView(this).apply {
                            text = invite.optString("code")
                            setTextColor(getColor(R.color.text_primary))
                            textSize = 16f
                            setTypeface(typeface, Typeface.BOLD)
                            // Zero width with weight 1 lets the code fill the spare width and
                            // pushes the status chip to the right edge.
                            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        })
                        head.addView(TextView(this).apply {
                            text = status
                            // The colour is picked by comparing the label, so only the active
                            // label gets the primary colour.
                            setTextColor(getColor(if (status == "有效") R.color.primary else R.color.text_secondary))
                            textSize = 11f
                            setBackgroundResource(R.drawable.bg_chip_soft)
                            setPadding((10 * dp).toInt(), (4 * dp).toInt(), (10 * dp).toInt(), (4 * dp).toInt())
                        })
                        row.addView(head)
                        row.addView(TextView(this).apply {
                            // optInt gives 0 when remainUses is missing.
                            text = "剩余 ${invite.optInt("remainUses")} 次 · 点按可取消有效邀请"
                            setTextColor(getColor(R.color.text_secondary))
                            textSize = 12f
                            setPadding(0, (8 * dp).toInt(), 0, 0)
                        })
                        // Only active invites can be revoked
                        if (!invite.optBoolean("expired") && invite.optString("status") != "REVOKED") {
                            // Each listener captures its own invite, so the dialog revokes that
                            // row's id; rows that fail the check get no listener and ignore taps.
                            row.setOnClickListener {
                                AlertDialog.Builder(this)
                                    .setTitle("取消邀请 ${invite.optString("code")}？")
                                    .setNegativeButton("返回", null)
                                    .setPositiveButton("取消邀请") { _, _ -> revoke(invite.optString("id")) }
                                    .show()
                            }
                        }
                        box.addView(row)
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * Calls the API on a worker thread; on success the list is rebuilt so the row shows its new
     * status, and on failure a toast appears and the list is left as it was.
     */
    private fun revoke(id: String) {
        Thread {
            try {
                api.revokeFamilyInvite(id)
                // Posted to the UI thread, though loadList starts its own worker thread for the
                // fetch.
                runOnUiThread { loadList() }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, UserFacingError.of(e, "取消失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
