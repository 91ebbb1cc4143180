/*
 * Runs the family invite flow against the test backend: one parent creates, copies and revokes a
 * code in FamilyInviteActivity, and a second parent login previews it, accepts it or is refused in
 * FamilyJoinActivity. The join tests create invites directly through ApiClient before switching
 * login, so the join screen sees codes made by the first account. Every asynchronous result is
 * awaited on visible text, and shown treats a hidden view as empty so a stale message cannot
 * satisfy a wait.
 */
package com.ixtenor.parent

import android.content.ClipboardManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Family invites (create, copy, list, revoke) and joining by code (preview, accept). */
class FamilyTest : AppTest() {
    /**
     * Returns "" for a view that is not VISIBLE, so checks compare only what the user can see.
     */
    private fun TextView.shown() = if (visibility == View.VISIBLE) text.toString() else ""

    @Test
    fun inviteCreateCopyListRevoke() {
        loginParent()
        val page = start(FamilyInviteActivity::class.java)
        val list = page.findViewById<LinearLayout>(R.id.inviteList)
        // startsWith allows further lines after the first entry of the list text.
        waitUntil("empty list") { texts(list).startsWith("暂无邀请记录") }
        page.findViewById<TextView>(R.id.inputRelation).text = "妈妈"
        page.findViewById<View>(R.id.btnCreate).performClick()
        val code = page.findViewById<TextView>(R.id.codeLine)
        // A code of six characters appears only once creation has succeeded.
        waitUntil("code shown") { code.shown().length == 6 }
        assertTrue(page.findViewById<TextView>(R.id.metaLine).text.endsWith("· 张小明"))
        page.findViewById<View>(R.id.btnCopy).performClick()
        val clip = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        // The copied text must contain the code shown on the page.
        assertTrue(clip.contains("邀请码 ${code.text}"))
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
        // A new invite is listed with its code, its valid status and 3 remaining uses.
        waitUntil("listed") { texts(list).startsWith("${code.text}\n有效\n剩余 3 次") }
        // Tapping the row opens a confirmation dialog, and its positive button revokes the invite.
        list.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("revoked") { texts(list).startsWith("${code.text}\n已取消") }
    }

    @Test
    fun joinByCodePreviewsThenOpensShell() {
        loginParent()
        val code = ApiClient(app).createFamilyInvite().getJSONObject("invite").getString("code")
        loginParent("13800000002")
        val join = start(FamilyJoinActivity::class.java)
        // The code is sent lowercased and padded with spaces, so the preview succeeding shows the
        // input is trimmed and its case normalised.
        join.findViewById<TextView>(R.id.inputCode).text = " ${code.lowercase()} "
        join.findViewById<View>(R.id.btnPreview).performClick()
        waitUntil("preview") { join.findViewById<TextView>(R.id.previewLine).shown() == "将可查看：张小明" }
        join.findViewById<View>(R.id.btnAccept).performClick()
        // peek leaves the intent queued, so the wait does not consume it.
        waitUntil("parent shell") { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        assertEquals("已加入", ShadowToast.getTextOfLatestToast())
        // Accepting records the linked student in the session.
        assertEquals("张小明", SessionManager(app).studentName)
    }

    @Test
    fun joinRules() {
        loginParent()
        val api = ApiClient(app)
        val invite = api.createFamilyInvite().getJSONObject("invite")
        api.revokeFamilyInvite(invite.getString("id"))
        loginParent("13800000002")
        val join = start(FamilyJoinActivity::class.java)
        val input = join.findViewById<TextView>(R.id.inputCode)
        val error = join.findViewById<TextView>(R.id.errorLine)
        input.text = "AB7"
        join.findViewById<View>(R.id.btnPreview).performClick()
        // Three characters are refused at once with the empty-code message, with no wait.
        assertEquals("请输入邀请码", error.shown())
        input.text = "ZZZZ99"
        join.findViewById<View>(R.id.btnPreview).performClick()
        // A well-formed but unknown code is checked by the server, so this result arrives
        // asynchronously.
        waitUntil("unknown code") { error.shown() == "邀请码不存在" }
        input.text = invite.getString("code")
        // Accept is tapped without a preview; the revoked code must still be refused.
        join.findViewById<View>(R.id.btnAccept).performClick()
        waitUntil("revoked code") { error.shown() == "邀请码已失效" }
        // After the refusal the button stays usable and the session still has no linked student.
        assertTrue(join.findViewById<View>(R.id.btnAccept).isEnabled && !SessionManager(app).hasBoundStudent())
    }
}
