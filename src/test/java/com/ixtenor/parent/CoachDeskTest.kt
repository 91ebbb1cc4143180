/*
 * Checks the coach's desk lists against the seeded data for coach01, after a shared login in the
 * @Before method. The lists are leaves, bookings, renewal alerts, trials and leads. A case often
 * adds a row to Backend.store, opens the list, taps a row's action and answers the dialog through
 * CoachScreen.ok. It then checks both the toast and the stored row. Two cases hold one tab's
 * request with holdRequests while another tab is chosen and awaited, showing that an earlier tab's
 * late answer does not replace the selected list. The last case changes stored rows behind the
 * screen so the server's refusal text is shown.
 */
package com.ixtenor.parent

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ixtenor.backend.Backend
import com.ixtenor.backend.at
import com.ixtenor.backend.obj
import com.ixtenor.parent.CoachScreen.all
import com.ixtenor.parent.CoachScreen.tap
import com.ixtenor.parent.CoachScreen.toast
import com.ixtenor.parent.CoachScreen.ok
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Leaves, bookings, renewal alerts, trials and leads, against the stand-in's seed for coach01. */
@Config(qualifiers = "h2000dp")
class CoachDeskTest : AppTest() {
    /**
     * Every case runs logged in through loginCoach with no argument.
     */
    @Before
    fun coach() = loginCoach()

    /**
     * The !! makes a missing row fail the test on the spot with a NullPointerException.
     */
    private fun row(table: String, id: String): JSONObject = Backend.store.find(table, id)!!
    /**
     * item casts this list to ViewGroup and scans its laid-out children only. The tall-screen
     * qualifier on the class lets every row be laid out.
     */
    private fun list(a: Activity): View = a.findViewById(R.id.listView)
    /** The shown list row whose texts hold [title]. */
    private fun item(a: Activity, title: String): View =
        (list(a) as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) }.first { texts(it).contains(title) } }
    /**
     * Taps the chip in the page's tabChips row whose text equals the label, through
     * CoachScreen.tap.
     */
    private fun chip(a: Activity, label: String) = tap(a.findViewById(R.id.tabChips), label)
    /**
     * Starts the activity and waits until its list is shown, so callers can read rows at once.
     */
    private fun <A : Activity> open(cls: Class<A>) = start(cls).also { a -> waitUntil("${cls.simpleName} list") { list(a).isShown } }

    @Test
    fun leavesApproveAndReject() {
        // A second pending leave, lv9, is added so that one leave can be approved and the other
        // rejected.
        Backend.store.add("leaves", obj("id" to "lv9", "studentId" to "st2", "assetId" to "as3", "startAt" to at(2, 0),
            "endAt" to at(2, 23, 59), "reason" to "外出比赛", "status" to "PENDING"))
        val a = open(CoachLeavesActivity::class.java)
        // A pending row ends with its reason followed by the two action labels.
        assertTrue(texts(item(a, "李小虎")).contains("原因：感冒请假\n批准\n驳回"))
        tap(item(a, "李小虎"), "批准")
        // The approve dialog's first field becomes the remark saved on lv2.
        ok("多喝水")
        // Approving removes the row from the pending tab.
        waitUntil("approved") { toast() == "已批准" && !texts(list(a)).contains("李小虎") }
        assertEquals("APPROVED 多喝水", row("leaves", "lv2").let { it.optString("status") + " " + it.optString("remark") })
        tap(item(a, "张小红"), "驳回")
        // Rejecting with an empty remark is accepted. Once both leaves are handled, the pending
        // tab shows its empty text.
        ok("")
        waitUntil("rejected") { toast() == "已驳回" && a.findViewById<TextView>(R.id.emptyList).let { it.isShown && it.text == "暂无待审批请假" } }
        assertEquals("REJECTED", row("leaves", "lv9").optString("status"))
        // The 已批准 chip lists approved leaves, where the approved student reappears with that
        // status.
        chip(a, "已批准")
        waitUntil("approved tab") { texts(list(a)).contains("李小虎\n已批准") }
    }

    @Test
    fun bookingsConfirmAndCancel() {
        // Booking bk9 is added beside the seeded bk1, so one booking can be confirmed and the
        // other cancelled.
        Backend.store.add("bookings", obj("id" to "bk9", "studentId" to "st3", "coachId" to "ch1", "assetId" to "as4", "courseId" to "co2",
            "startAt" to at(2, 15), "endAt" to at(2, 16), "status" to "BOOKED"))
        val a = open(CoachBookingsActivity::class.java)
        waitUntil("bookings") { texts(list(a)).contains("李小虎") }
        // Confirming needs no dialog, while cancelling opens one whose text becomes coachRemark.
        tap(item(a, "张小明"), "确认")
        waitUntil("confirmed") { toast() == "已确认" && !texts(list(a)).contains("张小明") }
        tap(item(a, "李小虎"), "取消")
        ok("教练出差")
        waitUntil("cancelled") { toast() == "已取消" && !texts(list(a)).contains("李小虎") }
        assertEquals("CONFIRMED", row("bookings", "bk1").optString("status"))
        assertEquals("CANCELLED 教练出差", row("bookings", "bk9").let { it.optString("status") + " " + it.optString("coachRemark") })
        chip(a, "已取消")
        // On the cancelled tab, the cancelled student's row comes first.
        waitUntil("cancelled tab") { texts(list(a)).startsWith("李小虎\n已取消") }
    }

    @Test
    fun renewalAlertsFilterAndOpenStudent() {
        val a = open(CoachRenewalsActivity::class.java)
        // The whole list text is compared: two students under the threshold, each with remaining
        // lessons and phone, the one with 2 left before the one with 3.
        waitUntil("alerts") { texts(list(a)) == "李小虎\n剩余 2 课时 · 13900000003 · 点击查看\n张小红\n剩余 3 课时 · 13800000001 · 点击查看" }
        assertTrue(a.findViewById<TextView>(R.id.renewalSummary).text.startsWith("系统阈值 ≤4 课时 · 共 2 名学员需关注"))
        // The ≤2 chip keeps only the student with two lessons left.
        tap(a.findViewById(R.id.renewalFilterChips), "≤2课时")
        waitUntil("critical") { !texts(list(a)).contains("张小红") }
        item(a, "李小虎").performClick()
        // A click opens the student page with id st3. A long click below dials the stored phone
        // through a tel: URI.
        assertEquals("st3", shadowOf(app).nextStartedActivity.getStringExtra("studentId"))
        item(a, "李小虎").performLongClick()
        assertEquals("tel:13900000003", shadowOf(app).nextStartedActivity.data.toString())
    }

    @Test
    fun trialsMarkAttendedAndAbsent() {
        // Trial tr9 joins the seeded upcoming trial so both outcomes can be recorded.
        Backend.store.add("trials", obj("id" to "tr9", "leadId" to "ld1", "coachId" to "ch1", "scheduledAt" to at(2, 10)))
        val a = open(CoachTrialsActivity::class.java)
        waitUntil("upcoming") { texts(list(a)).contains("陈小宝") && texts(list(a)).contains("孙小美") }
        // 未到 with a remark stores attended false. 已到 with no remark stores attended true and
        // result 已到.
        tap(item(a, "孙小美"), "未到")
        ok("临时有事")
        waitUntil("absent") { toast() == "已更新试听结果" && !texts(list(a)).contains("孙小美") }
        tap(item(a, "陈小宝"), "已到")
        ok("")
        waitUntil("attended") { a.findViewById<TextView>(R.id.emptyList).let { it.isShown && it.text == "暂无待试听安排" } }
        assertEquals("false 未到 临时有事", row("trials", "tr1").let { "${it.get("attended")} ${it.optString("result")} ${it.optString("remark")}" })
        assertEquals("true 已到", row("trials", "tr9").let { "${it.get("attended")} ${it.optString("result")}" })
        // The 已记录 tab shows each handled trial with its result under the name.
        chip(a, "已记录")
        waitUntil("done tab") { texts(item(a, "孙小美")).contains("孙小美\n未到") && texts(item(a, "陈小宝")).contains("陈小宝\n已到") }
    }

    @Test
    fun leadsTabsClaimSearchFollowBookAndHandOff() {
        val a = open(CoachLeadsActivity::class.java)
        // Names come only from itemTitle views, so the list order can be compared exactly.
        fun names() = all(list(a), TextView::class.java).filter { it.id == R.id.itemTitle }.map { it.text.toString() }
        // The default tab shows the coach's own five leads in this order.
        waitUntil("mine") { names() == listOf("周小乐", "陈小宝", "孙小美", "吴小飞", "冯小雷") }
        // Each of the other three tabs must show exactly one lead.
        for ((tab, shown) in listOf("到期" to "陈小宝", "逾期" to "周小乐", "公海" to "郑小安")) {
            chip(a, tab)
            waitUntil("$tab tab") { names() == listOf(shown) }
        }
        // A pool lead's last action label is 领取.
        assertEquals("领取", texts(item(a, "郑小安")).lines().last())
        tap(item(a, "郑小安"), "领取")
        ok()
        // Claiming gives ld4 to ch1 and the list then holds six names.
        waitUntil("claimed") { toast() == "已领取到私海" && names().size == 6 }
        assertEquals("ch1", row("leads", "ld4").optString("ownerId"))
        // Searching part of a name narrows the list to one lead.
        a.findViewById<EditText>(R.id.inputSearch).setText("小飞")
        a.findViewById<View>(R.id.btnSearch).performClick()
        waitUntil("search") { names() == listOf("吴小飞") }
        tap(item(a, "吴小飞"), "跟进")
        // An empty follow-up is refused with a toast. The second try is saved as the lead's second
        // follows entry, index 1.
        ok("")
        waitUntil("follow refused") { toast() == "请填写跟进内容" }
        tap(item(a, "吴小飞"), "跟进")
        ok("家长周末有空")
        waitUntil("followed") { toast() == "跟进已记录" }
        // Booking a trial adds a trials row for ld3 holding the remark, and the row then shows
        // 已约课.
        tap(item(a, "吴小飞"), "约试听")
        ok("周六班")
        waitUntil("trial booked") { toast() == "试听已预约" && texts(item(a, "吴小飞")).contains("已约课") }
        // The hand-off creates the only handoffs row, carrying the lead id and remark.
        tap(item(a, "吴小飞"), "转前台")
        ok("想报48课时")
        waitUntil("handed off") { toast() == "已提交前台待办" }
        assertEquals("家长周末有空", row("leads", "ld3").getJSONArray("follows").getJSONObject(1).optString("content"))
        assertEquals("周六班", Backend.store.table("trials").last { it.optString("leadId") == "ld3" }.optString("remark"))
        assertEquals("ld3 想报48课时", Backend.store.table("handoffs").single().let { it.optString("leadId") + " " + it.optString("remark") })
    }

    @Test
    fun anEarlierTabAnsweringLastNeverReplacesTheSelectedOne() {
        val leaves = open(CoachLeavesActivity::class.java)
        waitUntil("pending") { texts(list(leaves)).contains("李小虎") }
        // The approved tab's request is held. The pending tab is chosen and its work awaited
        // before the held request is released, so the approved answer arrives last.
        val approved = holdRequests(leaves, "status=APPROVED")
        val held = workersOf { chip(leaves, "已批准") }
        awaitWorkers(workersOf { chip(leaves, "待审批") })
        approved.countDown()
        awaitWorkers(held)
        // The pending list must still show, since 待审批 was the last tab chosen.
        assertTrue(texts(list(leaves)).contains("李小虎"))
        val leads = open(CoachLeadsActivity::class.java)
        fun names() = all(list(leads), TextView::class.java).filter { it.id == R.id.itemTitle }.map { it.text.toString() }
        waitUntil("mine") { names().size == 5 }
        // The same order for leads: 公海 is held and 逾期 answers first. The list must keep the single
        // 逾期 lead.
        val pool = holdRequests(leads, "scope=pool")
        val heldPool = workersOf { chip(leads, "公海") }
        awaitWorkers(workersOf { chip(leads, "逾期") })
        pool.countDown()
        awaitWorkers(heldPool)
        assertEquals(listOf("周小乐"), names())
    }

    @Test
    fun refusedActionsShowTheServersReason() {
        val leaves = open(CoachLeavesActivity::class.java)
        waitUntil("leave") { texts(list(leaves)).contains("李小虎") }
        // The leave is marked approved behind the screen, so the reject goes to a server that
        // refuses it, and the row stays listed.
        row("leaves", "lv2").put("status", "APPROVED")
        tap(item(leaves, "李小虎"), "驳回")
        ok("")
        waitUntil("refused") { toast() == "该请假已处理" }
        assertTrue(texts(list(leaves)).contains("李小虎"))
        val leads = open(CoachLeadsActivity::class.java)
        chip(leads, "公海")
        waitUntil("pool") { texts(list(leads)).contains("郑小安") }
        // ld4 now belongs to ch2 in the store, so the claim is refused and the owner stays
        // unchanged.
        row("leads", "ld4").put("status", "PENDING").put("ownerId", "ch2")
        tap(item(leads, "郑小安"), "领取")
        ok()
        waitUntil("claim refused") { toast() == "该意向已被领取" }
        assertEquals("ch2", row("leads", "ld4").optString("ownerId"))
    }
}
