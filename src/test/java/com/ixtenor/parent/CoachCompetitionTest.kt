/*
 * Exercises the coach's competition screens: the event list with its summary, one event's roster,
 * and the photo and registration pages the roster starts for a result. Each child page is started
 * by hand from the intent the roster recorded. Its result is then fed back to the roster with
 * receiveResult, after which the roster reloads. Stored rows in competitions and regs are checked
 * after each save. Other cases cover the form's own checks, a refusal outside the sign-up period,
 * an upload with no image, and an event roster linking to its assist task.
 */
package com.ixtenor.parent

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.Chip
import com.ixtenor.backend.Backend
import com.ixtenor.parent.CoachSteps.allText
import com.ixtenor.parent.CoachSteps.choose
import com.ixtenor.parent.CoachSteps.descendants
import com.ixtenor.parent.CoachSteps.dialog
import com.ixtenor.parent.CoachSteps.labelled
import com.ixtenor.parent.CoachSteps.pickPicture
import com.ixtenor.parent.CoachSteps.rowWith
import com.ixtenor.parent.CoachSteps.tap
import com.ixtenor.parent.CoachSteps.textOf
import com.ixtenor.parent.CoachSteps.toast
import com.ixtenor.parent.CoachSteps.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Team competitions → roster → a tagged photo and a registration on a parent's behalf, both for a result. */
class CoachCompetitionTest : AppTest() {
    /** Starts what the roster launched for a result and returns it with the launching intent. */
    private fun launched(roster: Activity) = shadowOf(roster).nextStartedActivityForResult.intent.let { it to start(Class.forName(it.component!!.className) as Class<Activity>, it) }
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.listView)
    /**
     * Opens the registration page straight for an event id, without the event list or roster.
     */
    private fun register(event: String) = start(CoachCompetitionRegisterActivity::class.java,
        Intent(app, CoachCompetitionRegisterActivity::class.java).putExtra("eventId", event))

    @Test
    fun rosterOfAnEventTakesATaggedPhotoAndARegistration() {
        loginCoach()
        val events = start(CoachCompetitionsActivity::class.java)
        waitUntil("events") { rows(events).adapter?.itemCount == 3 }
        // The summary counts three events and three unpaid students; only its beginning is
        // compared.
        assertTrue(events.textOf(R.id.compSummary).startsWith("本队相关赛事 3 场 · 未缴 3 人"))
        rows(events).rowWith("春季武术锦标赛").performClick()
        val roster = startNext()
        waitUntil("roster") { rows(roster).adapter?.itemCount == 2 }
        // The row text ends with the item count, payment status, amount due and owed, options and
        // a dialing hint. 440 is both due and owed because nothing has been paid.
        allText(rows(roster).rowWith("李小虎")).let { assertTrue(it, it.endsWith("1 个项目 · 缴费 未缴费 · 应收¥440 · 欠¥440 · 跟车/跟餐 · 长按拨号")) }

        roster.tap(R.id.btnPhoto)
        // The roster started the photo page for a result. launched starts it from that same intent
        // so the pair can return a result afterwards.
        val (photoIntent, photo) = launched(roster)
        // Team member chips appear only once the team has loaded, so tagging waits for one of
        // them.
        waitUntil("team chips") { photo.window.decorView.descendants().any { it is Chip && it.text == "张小明" } }
        pickPicture(photo) { photo.tap(R.id.btnPickGallery) }
        waitUntil("upload") { allText(photo.findViewById(R.id.imageField)).contains("已上传") }
        photo.window.decorView.labelled<Chip>("张小明").performClick()
        photo.type(R.id.inputCaption, "赛前合影")
        photo.tap(R.id.btnUpload)
        waitUntil("photo saved") { photo.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(photo).resultCode)
        Backend.store.find("competitions", "ev1")!!.getJSONArray("photos").getJSONObject(0)
            .let { assertEquals("赛前合影 [\"st1\"]", "${it["caption"]} ${it["studentIds"]}") }
        // The photo page's result is handed to the roster as if returned, before the registration
        // flow starts.
        shadowOf(roster).receiveResult(photoIntent, Activity.RESULT_OK, null)

        roster.tap(R.id.btnRegister)
        val (regIntent, reg) = launched(roster)
        // The fee schedule shows once the event's fees load, and the preview below is computed
        // from them.
        waitUntil("fees") { reg.textOf(R.id.feeSchedule).startsWith("本场费用标准：\n报名费 ¥100") }
        reg.tap(R.id.btnPickStudent)
        dialog().choose(0)
        reg.window.decorView.labelled<MaterialCheckBox>("长拳 · 报项费¥200").performClick()
        // Worked total with only 长拳 checked: 100 + 200 + 80 + 20 + 60 − 50 = 410.
        assertEquals("预计应收（集体/对练已按人数平摊）：¥410\n报名费¥100 + 长拳(报项)¥200 + 路费¥80 + 车费¥20 + 伙食¥60 + 补贴-¥50",
            reg.textOf(R.id.feePreview))
        reg.tap(R.id.btnSubmit)
        // Submitting without the safety checkbox is refused at once with a toast.
        assertEquals("请勾选安全承诺与费用确认", toast())
        reg.tap(R.id.checkSafety)
        reg.tap(R.id.btnSubmit)
        waitUntil("registered") { reg.isFinishing }
        assertEquals("已为张小明提交报名", toast())
        // The registration stores one item id, TEAM travel and meals, SELF lodging, and createdBy
        // coach, marking a sign-up made on a parent's behalf.
        Backend.store.table("regs").last().let { assertEquals("st1 [\"it1\"] TEAM TEAM SELF coach",
            "${it["studentId"]} ${it["itemIds"]} ${it["travelMode"]} ${it["mealMode"]} ${it["lodgingMode"]} ${it["createdBy"]}") }
        shadowOf(roster).receiveResult(regIntent, Activity.RESULT_OK, null)
        // After the result is fed back, the roster reloads and the new registrant makes a third
        // row.
        waitUntil("roster reload") { rows(roster).adapter?.itemCount == 3 }
    }

    @Test
    fun registrationRulesAndTheServersRefusal() {
        loginCoach()
        val reg = register("ev3")
        // Event ev3 offers one item. Checks run in order: student, then at least one item, then
        // the safety box, and only then the server.
        waitUntil("items") { reg.findViewById<android.view.ViewGroup>(R.id.itemsContainer).childCount == 1 }
        reg.tap(R.id.btnSubmit)
        assertEquals("请选择学员", toast())
        reg.tap(R.id.btnPickStudent)
        dialog().choose(0)
        reg.tap(R.id.btnSubmit)
        assertEquals("请至少选择一个项目", toast())
        reg.window.decorView.labelled<MaterialCheckBox>("南拳 · 报项费¥200").performClick()
        reg.tap(R.id.checkSafety)
        reg.tap(R.id.btnSubmit)
        // The server's refusal leaves the page open with submit enabled for another try.
        waitUntil("refusal") { toast() == "当前不在报名期" }
        assertTrue(reg.findViewById<View>(R.id.btnSubmit).isEnabled && !reg.isFinishing)

        val photo = start(CoachCompetitionPhotoActivity::class.java, Intent(app, CoachCompetitionPhotoActivity::class.java).putExtra("eventId", "ev1"))
        photo.tap(R.id.btnUpload)
        // The photo page refuses to upload before an image is picked.
        assertEquals("请先添加图片", toast())
    }

    @Test
    fun showEventRosterLeadsToItsAssistTask() {
        loginCoach()
        val roster = start(CoachCompetitionRosterActivity::class.java, Intent(app, CoachCompetitionRosterActivity::class.java)
            .putExtra("eventId", "ev2").putExtra("eventName", "少儿武术汇演"))
        waitUntil("roster") { rows(roster).adapter?.itemCount == 1 }
        roster.tap(R.id.btnOpenAssist)
        val task = startNext()
        // The assist page counts as loaded once its trial button shows the label that leads back
        // to the event roster. Its title is the event name passed in.
        waitUntil("assist task") { task.textOf(R.id.btnAssistTrial) == "打开带队赛事名单" }
        assertEquals("少儿武术汇演", task.textOf(R.id.assistDetailTitle))
    }
}
