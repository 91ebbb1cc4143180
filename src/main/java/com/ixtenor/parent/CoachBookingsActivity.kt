/*
 * Shows a coach's bookings in three status tabs and fetches each tab's list from the API on a
 * worker thread. Only bookings awaiting confirmation offer actions: confirm, and cancel, which
 * first asks for a reason in a dialog. Each action calls the API off the main thread, then shows a
 * toast and calls load() on the UI thread.
 */
package com.ixtenor.parent

import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject

class CoachBookingsActivity : CoachTabListActivity() {
    override fun titleText(): String = CoachFeature.BOOKINGS.title
    /**
     * Each pair maps a status key sent to the API to its tab label, and actionProvider and
     * emptyHint branch on the same keys.
     */
    override fun tabs(): List<Pair<String, String>> =
        listOf("BOOKED" to "待确认", "CONFIRMED" to "已确认", "CANCELLED" to "已取消")

    override fun defaultTab(): String = "BOOKED"

    /**
     * callback and onError are called on the worker thread itself and are not posted to the UI
     * thread.
     */
    override fun loadTab(tab: String, callback: (JSONArray) -> Unit, onError: (String) -> Unit) {
        Thread {
            try {
                val resp = api.bookings(tab)
                // A response with no items array gives an empty list, not an error.
                val items = resp.optJSONArray("items") ?: JSONArray()
                callback(items)
            } catch (e: Exception) {
                onError(UserFacingError.of(e, "加载失败"))
            }
        }.start()
    }

    /**
     * The item is ignored, so actions depend only on the current tab.
     */
    override fun actionProvider(): ((JSONObject) -> List<Pair<String, String>>) = { item ->
        when {
            currentTab == "BOOKED" -> listOf("confirm" to "确认", "cancel" to "取消")
            else -> emptyList()
        }
    }

    override fun onItemAction(action: String, item: JSONObject) {
        val bookingId = item.optString("id")
        when (action) {
            "confirm" -> {
                Thread {
                    try {
                        api.confirmBooking(bookingId)
                        runOnUiThread {
                            Toast.makeText(this, "已确认", Toast.LENGTH_SHORT).show()
                            // On success the list is reloaded, and on failure it is left
                            // unchanged.
                            load()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            "cancel" -> {
                val input = EditText(this)
                AlertDialog.Builder(this)
                    .setTitle("取消约课")
                    .setView(input)
                    .setPositiveButton("确定") { _, _ ->
                        Thread {
                            try {
                                // The reason is read when the positive button is pressed, so the
                                // text typed at that moment is sent.
                                api.cancelBooking(bookingId, input.text?.toString())
                                runOnUiThread {
                                    Toast.makeText(this, "已取消", Toast.LENGTH_SHORT).show()
                                    load()
                                }
                            } catch (e: Exception) {
                                runOnUiThread {
                                    Toast.makeText(this, UserFacingError.of(e, "失败"), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }.start()
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
        }
    }

    /**
     * The else branch covers CANCELLED and any other tab value.
     */
    override fun emptyHint(): String = when (currentTab) {
        "BOOKED" -> "暂无待确认约课"
        "CONFIRMED" -> "暂无已确认约课"
        else -> "暂无已取消约课"
    }
}
