// Backend stand-in: a replacement for the real server, for tests and local runs only. Not part of the app.
package com.ixtenor.backend

import org.json.JSONArray
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/**
 * The /coach/app/... endpoints (the coach upload is served with the parent one in ParentRoutes); every answer is computed
 * from Backend.store, and every action writes to the shared tables the parent side reads. Coach-only tables (leads,
 * trials, assistTasks, assessmentTypes, handoffs) are seeded in CoachSeed.kt.
 */
object CoachRoutes {
    const val THRESHOLD = 4
    private val closedLead = setOf("POOL", "CONVERTED", "CLOSED", "LOST")
    private val inactiveReg = setOf("WITHDRAWN", "CANCELLED", "REJECTED")
    private val phases = mapOf("ACKED" to "已知晓", "ARRIVED" to "已到场", "DONE" to "已完成")

    private fun items(list: Iterable<Any?>, vararg more: Pair<String, Any?>) = obj("items" to arr(list), *more)
    private fun newest(list: List<JSONObject>, key: String = "createdAt") = list.sortedByDescending { it.str(key) }
    private fun num(d: Double): Number = if (d % 1.0 == 0.0) d.toLong() else d
    private fun now() = iso(Instant.now())
    private fun today() = LocalDate.now(zone)
    private fun day(s: String) = instant(s)?.atZone(zone)?.toLocalDate()
    private fun hit(keyword: String, vararg texts: String) = keyword.isBlank() || texts.any { it.contains(keyword.trim()) }
    private fun list(o: JSONObject, key: String) = o.optJSONArray(key) ?: JSONArray().also { o.put(key, it) }
    private fun one(table: String, id: String, what: String, mine: (JSONObject) -> Boolean) =
        db().get(table, id, what).also { if (!mine(it)) notFound("${what}不存在") }

    // ── the coach's scope: classes he teaches and their students ──
    private fun myClasses(c: JSONObject) = classesOfCoach(c.str("id"))
    private fun myStudents(c: JSONObject) = myClasses(c).flatMap { studentsOf(it) }.distinctBy { it.str("id") }
    private fun myStudent(c: JSONObject, id: String) = myStudents(c).firstOrNull { it.str("id") == id } ?: notFound("学员不存在")
    private fun myClass(c: JSONObject, id: String) = one("classes", id, "班级") { cl -> myClasses(c).any { it.str("id") == cl.str("id") } }
    private fun mySessions(c: JSONObject) = myClasses(c).flatMap { db().rows("sessions", "classId", it.str("id")) }.sortedBy { it.str("startAt") }
    private fun mySession(c: JSONObject, id: String) = one("sessions", id, "课次") { s -> myClasses(c).any { it.str("id") == s.str("classId") } }
    private fun mine(c: JSONObject) = { row: JSONObject -> row.str("coachId") == c.str("id") }

    /** Lessons left on the student's (limited) lesson cards. */
    private fun remain(sid: String) = db().rows("assets", "studentId", sid).filter { !it.optBoolean("unlimited") }.sumOf { it.optDouble("remainLessons", 0.0) }
    private fun studentRow(st: JSONObject) = remain(st.str("id")).let { r ->
        obj("id" to st.str("id"), "studentId" to st.str("id"), "name" to st.str("name"), "studentNo" to st.str("studentNo"), "phone" to st.str("phone"),
            "remainingLessons" to num(r), "remainLessons" to num(r), "lowLessonsWarn" to (r <= THRESHOLD))
    }

    /** Roll-call state: the mark, else LEAVE under an approved leave, else UNMARKED. */
    private fun mark(se: JSONObject, sid: String): String {
        db().rows("attendance", "sessionId", se.str("id")).firstOrNull { it.str("studentId") == sid }?.let { return it.str("status") }
        val t = instant(se.str("startAt")) ?: return "UNMARKED"
        val onLeave = db().rows("leaves", "studentId", sid).any {
            it.str("status") == "APPROVED" && instant(it.str("startAt"))?.isAfter(t) == false && instant(it.str("endAt"))?.isBefore(t) == false
        }
        return if (onLeave) "LEAVE" else "UNMARKED"
    }
    private fun sessionRow(se: JSONObject) = sessionView(se).let { it.put("total", it.optInt("rosterCount")).put("marked", it.optInt("attendanceCount")) }

    /** A copy of a row with its student's name and phone. */
    private fun withStudent(row: JSONObject) = (db().find("students", row.str("studentId")) ?: JSONObject()).let { st ->
        row.copy().put("studentName", st.str("name")).put("phone", st.str("phone"))
    }
    private fun leaveRow(lv: JSONObject): JSONObject {
        val cls = classesOf(lv.str("studentId")).firstOrNull() ?: JSONObject()
        val course = db().find("assets", lv.str("assetId"))?.str("courseId") ?: cls.str("courseId")
        return withStudent(lv).put("courseName", courseName(course)).put("className", cls.str("name")).put("classroom", cls.str("classroom"))
    }
    private fun bookingRow(b: JSONObject) = withStudent(b).put("courseName", courseName(b.str("courseId")).ifBlank { "私教" })
    private fun tail(req: Req) = req.str("remark").let { if (it.isBlank()) "" else "：$it" }
    private fun classRow(cl: JSONObject) = obj("id" to cl.str("id"), "name" to cl.str("name"), "courseName" to courseName(cl.str("courseId")),
        "classroom" to cl.str("classroom"), "scheduleText" to cl.str("scheduleText"), "memberCount" to studentsOf(cl).size)
    private fun myHomework(c: JSONObject, id: String) =
        one("homeworks", id, "作业") { hw -> hw.str("coachId") == c.str("id") || myClasses(c).any { it.str("id") == hw.str("classId") } }

    private fun leadRow(l: JSONObject): JSONObject {
        val d = day(l.str("nextFollowAt"))
        val open = l.str("status") !in closedLead
        return l.copy().put("followDue", open && d == today()).put("followOverdue", open && d != null && d < today())
    }
    private fun myLead(c: JSONObject, id: String) = one("leads", id, "意向") { it.str("ownerId") == c.str("id") }
    private fun trialRow(t: JSONObject) = (db().find("leads", t.str("leadId")) ?: JSONObject()).let { l ->
        t.copy().put("leadName", l.str("name")).put("phone", l.str("phone"))
    }

    private fun teamRegs(c: JSONObject, ev: JSONObject): List<JSONObject> {
        val ids = myStudents(c).map { it.str("id") }
        return db().rows("regs", "eventId", ev.str("id")).filter { it.str("studentId") in ids && it.str("status") !in inactiveReg }.map { regView(it) }
    }
    private fun unpaid(v: JSONObject) = v.optDouble("remainAmount") > 0.01 && v.str("payStatus") != "PAID"
    private fun event(id: String) = db().get("competitions", id, "赛事")

    /** Adds a photo to an event and to the event album of the tagged (else registered) students, so parents see it. */
    private fun eventPhoto(c: JSONObject, ev: JSONObject, req: Req) {
        val url = req.need("url", "图片")
        val tagged = req.body.optJSONArray("studentIds").strs().onEach { myStudent(c, it) }
        list(ev, "photos").put(obj("url" to url, "caption" to req.str("caption"), "studentIds" to arr(tagged), "coachId" to c.str("id"), "createdAt" to now()))
        val al = db().find("albums", "al-" + ev.str("id")) ?: db().add("albums", obj("id" to "al-" + ev.str("id"), "title" to ev.str("name")))
        val ids = list(al, "studentIds")
        tagged.ifEmpty { teamRegs(c, ev).map { it.str("studentId") } }.filter { it !in ids.strs() }.forEach { ids.put(it) }
        list(al, "photos").put(obj("url" to url, "caption" to req.str("caption")))
    }

    /** The assist task of an event for a coach (made on first use: a roster opens the detail with the event id). */
    fun competitionTask(ev: JSONObject, coachId: String) = db().add("assistTasks", obj("id" to ev.str("id"), "coachId" to coachId, "kind" to "competition",
        "name" to ev.str("name"), "type" to "赛事带队", "startAt" to ev.str("startAt"), "place" to ev.str("placeName"), "eventId" to ev.str("id"),
        "assistNote" to ev.str("notice"), "roles" to arr(listOf("领队", "后勤", "摄影")), "checklist" to arr(listOf(
            obj("id" to "k1", "label" to "核对参赛名单"), obj("id" to "k2", "label" to "确认保险与证件"), obj("id" to "k3", "label" to "集合点名"))),
        "phase" to ""))
    private fun task(c: JSONObject, req: Req): JSONObject {
        val id = req.param("id")
        return db().table("assistTasks").firstOrNull { it.str("id") == id && it.str("coachId") == c.str("id") }
            ?: if (req.q("kind").ifBlank { req.str("kind") } == "competition") competitionTask(event(id), c.str("id")) else notFound("协助任务不存在")
    }
    private fun taskView(t: JSONObject): JSONObject {
        val photos = if (t.str("eventId").isNotBlank()) db().find("competitions", t.str("eventId"))?.optJSONArray("photos") else t.optJSONArray("photos")
        val phase = t.str("phase")
        val label = phases[phase] ?: "待协助"
        return t.copy().put("phaseLabel", label).put("status", label).put("done", phase == "DONE").put("photos", photos ?: JSONArray())
            .put("photoCount", photos?.length() ?: 0).put("taskProgress", t.optJSONArray("checklist").objs().count { it.optBoolean("done") })
            .put("progress", obj("role" to t.str("role"), "counts" to t.optJSONObject("counts"), "summary" to t.str("summary")))
            .put("actions", obj("canComplete" to (phase != "DONE")))
    }
    private fun check(t: JSONObject, req: Req) {
        val ids = req.body.optJSONArray("checkedTaskIds") ?: return
        val rows = t.optJSONArray("checklist").objs()
        ids.strs().forEach { id -> if (rows.none { it.str("id") == id }) bad("待办不存在") }
        rows.forEach { it.put("done", it.str("id") in ids.strs()) }
    }
    private fun role(t: JSONObject, req: Req) = t.apply { if (req.str("role").isNotBlank()) put("role", req.str("role")) }

    /** Lesson price of a course from its first plan ("48课时" at 2880 → 60). */
    private fun unitPrice(courseId: String) = db().rows("plans", "courseId", courseId).firstOrNull()?.let { p ->
        Regex("\\d+").find(p.str("name"))?.value?.toDouble()?.let { p.optDouble("price", 0.0) / it }
    } ?: 0.0

    fun install() {
        route("POST", "/coach/app/auth/login") { req ->
            val c = db().table("coaches").firstOrNull { it.str("username") == req.need("username", "账号") }
            if (c == null || c.str("password") != req.body.str("password")) bad("账号或密码错误")
            obj("accessToken" to issueToken("coach", c.str("id")), "coach" to obj("id" to c.str("id"), "userId" to c.str("userId"),
                "username" to c.str("username"), "realName" to c.str("realName"), "campusName" to campusName(c.str("campusId"))))
        }
        route("GET", "/coach/app/today") { req -> arr(mySessions(req.coach()).filter { day(it.str("startAt")) == today() }.map { sessionView(it) }) }
        for (p in listOf("dashboard", "stats")) route("GET", "/coach/app/$p") { req ->
            val c = req.coach()
            val start = when (req.q("period")) { "month" -> today().withDayOfMonth(1); "week" -> today().with(DayOfWeek.MONDAY); else -> today() }
            val end = when (req.q("period")) { "month" -> start.plusMonths(1); "week" -> start.plusWeeks(1); else -> start.plusDays(1) }
            val held = mySessions(c).filter { s -> day(s.str("startAt"))?.let { it >= start && it < end } == true && sessionView(s).optInt("attendanceCount") > 0 }
            val marks = held.flatMap { s -> db().rows("attendance", "sessionId", s.str("id")).map { s to it } }
            val hours = held.sumOf { s -> Duration.between(instant(s.str("startAt"))!!, instant(s.str("endAt"))!!).toMinutes() / 60.0 }
            val amount = marks.sumOf { (s, a) -> a.optDouble("consumed", 0.0) * unitPrice(db().find("classes", s.str("classId"))?.str("courseId").orEmpty()) }
            obj("stats" to obj("sessionCount" to held.size, "present" to marks.count { it.second.str("status") in setOf("PRESENT", "LATE") },
                "hours" to num(hours), "amount" to num(amount)),
                "overview" to obj("studentCount" to myStudents(c).size, "classCount" to myClasses(c).size,
                    "leadCount" to db().table("leads").count { it.str("ownerId") == c.str("id") && it.str("status") !in closedLead },
                    "renewalCount" to myStudents(c).count { remain(it.str("id")) <= THRESHOLD }))
        }
        // ── students, classes, sessions, roll call ──
        route("GET", "/coach/app/students") { req -> items(myStudents(req.coach()).filter { hit(req.q("keyword"), it.str("name"), it.str("studentNo"), it.str("phone")) }.map { studentRow(it) }) }
        route("GET", "/coach/app/students/{id}") { req ->
            val st = myStudent(req.coach(), req.param("id"))
            val sid = st.str("id")
            val parents = db().rows("bindings", "studentId", sid).mapNotNull { db().find("accounts", it.str("accountId")) }
            val attendance = db().rows("attendance", "studentId", sid).mapNotNull { a ->
                db().find("sessions", a.str("sessionId"))?.let { obj("status" to a.str("status"), "className" to className(it.str("classId")), "startAt" to it.str("startAt")) }
            }
            studentRow(st).put("campusName", campusName(st.str("campusId"))).put("wxBound", parents.isNotEmpty())
                .put("parents", arr(parents.map { obj("name" to it.str("displayName"), "phone" to it.str("username")) }))
                .put("recentAttendance", arr(newest(attendance, "startAt").take(10)))
                .put("assets", arr(db().rows("assets", "studentId", sid).map { assetView(it) }))
                .put("classes", arr(classesOf(sid).map { obj("id" to it.str("id"), "name" to it.str("name")) }))
                .put("recentComments", arr(newest(db().rows("comments", "studentId", sid)).take(5)))
                .put("recentGrowth", arr(newest(db().rows("growth", "studentId", sid), "recordedAt").take(5)))
        }
        route("GET", "/coach/app/classes") { req ->
            items(myClasses(req.coach()).map { classRow(it) }.filter { hit(req.q("keyword"), it.str("name"), it.str("courseName")) })
        }
        route("GET", "/coach/app/classes/{id}") { req ->
            val cls = myClass(req.coach(), req.param("id"))
            val members = studentsOf(cls).map { studentRow(it) }
            val upcoming = db().rows("sessions", "classId", cls.str("id")).filter { instant(it.str("endAt"))?.isAfter(Instant.now()) == true && it.str("status") != "CANCELLED" }
            classRow(cls).put("campusName", campusName(cls.str("campusId"))).put("lowLessonCount", members.count { it.optBoolean("lowLessonsWarn") })
                .put("coachNames", cls.optJSONArray("coachIds").strs().joinToString("、") { coachName(it) }).put("members", arr(members))
                .put("upcomingSessions", arr(upcoming.sortedBy { it.str("startAt") }.take(3).map { sessionView(it) }))
        }
        route("GET", "/coach/app/sessions") { req ->
            val from = instant(req.q("from")) ?: today().minusDays(3).atStartOfDay(zone).toInstant()
            val to = instant(req.q("to")) ?: from.plus(Duration.ofDays(10))
            items(mySessions(req.coach()).filter { s -> instant(s.str("startAt"))?.let { !it.isBefore(from) && !it.isAfter(to) } == true }.map { sessionRow(it) })
        }
        route("GET", "/coach/app/sessions/{id}") { req ->
            val se = mySession(req.coach(), req.param("id"))
            val cls = db().get("classes", se.str("classId"), "班级")
            sessionView(se).put("roster", arr(studentsOf(cls).map { obj("studentId" to it.str("id"), "name" to it.str("name"), "status" to mark(se, it.str("id"))) }))
        }
        route("POST", "/coach/app/sessions/{id}/rollcall") { req ->
            val c = req.coach()
            val se = mySession(c, req.param("id"))
            if (se.str("status") == "CANCELLED") bad("课次已取消")
            val cls = db().get("classes", se.str("classId"), "班级")
            val marks = req.body.optJSONArray("items").objs().ifEmpty { bad("请至少标记一名学员") }
            for (m in marks) {
                if (m.str("studentId") !in cls.optJSONArray("studentIds").strs()) bad("学员不在本班")
                if (m.str("status") !in setOf("PRESENT", "LATE", "ABSENT", "LEAVE")) bad("点名状态不正确")
            }
            for (m in marks) {
                val sid = m.str("studentId")
                val row = db().rows("attendance", "sessionId", se.str("id")).firstOrNull { it.str("studentId") == sid }
                    ?: db().add("attendance", obj("sessionId" to se.str("id"), "studentId" to sid))
                // Lessons are consumed for PRESENT/LATE from the card of the class's course; a re-mark gives the old ones back.
                db().find("assets", row.str("assetId"))?.let { it.put("remainLessons", num(it.optDouble("remainLessons") + row.optDouble("consumed", 0.0))) }
                val asset = db().rows("assets", "studentId", sid).firstOrNull { it.str("courseId") == cls.str("courseId") }
                val used = if (m.str("status") in setOf("PRESENT", "LATE") && asset != null) asset.optDouble("consumePerSign", 1.0) else 0.0
                if (asset != null && !asset.optBoolean("unlimited")) asset.put("remainLessons", num(asset.optDouble("remainLessons") - used))
                row.put("status", m.str("status")).put("consumed", num(used)).put("assetId", asset?.str("id").orEmpty()).put("coachId", c.str("id"))
            }
            sessionRow(se)
        }
        route("GET", "/coach/app/attendance") { req ->
            val rows = mySessions(req.coach()).flatMap { s -> db().rows("attendance", "sessionId", s.str("id")).map { a ->
                withStudent(obj("sessionId" to s.str("id"), "studentId" to a.str("studentId"), "className" to className(s.str("classId")),
                    "startAt" to s.str("startAt"), "endAt" to s.str("endAt"), "status" to a.str("status")))
            } }
            items(newest(rows.filter { hit(req.q("keyword"), it.str("studentName"), it.str("className")) }, "startAt"))
        }
        // ── leads and trials ──
        route("GET", "/coach/app/leads") { req ->
            val c = req.coach()
            // mine=1|0, due=1 (today) | overdue, scope=pool.
            val pool = req.q("scope") == "pool" || req.q("mine") == "0"
            val due = req.q("due")
            val rows = db().table("leads").filter { if (pool) it.str("status") == "POOL" else it.str("ownerId") == c.str("id") }
                .filter { hit(req.q("keyword"), it.str("name"), it.str("phone")) }.map { leadRow(it) }
            items(rows.filter { when (due) { "" -> true; "1" -> it.optBoolean("followDue"); "overdue" -> it.optBoolean("followOverdue"); else -> bad("筛选条件不正确") } }
                .sortedBy { it.str("nextFollowAt").ifBlank { "~" } })
        }
        route("POST", "/coach/app/leads") { req ->
            val c = req.coach()
            val name = req.need("name", "姓名")
            val phone = req.need("phone", "手机号")
            if (!Regex("^1\\d{10}$").matches(phone)) bad("手机号格式不正确")
            db().table("leads").firstOrNull { it.str("phone") == phone }?.let {
                return@route obj("message" to "该手机号已是意向学员（${it.str("name")}）", "duplicated" to true, "id" to it.str("id"))
            }
            val taskId = req.str("assistTaskId")
            val source = if (taskId.isNotBlank()) "活动协助·" + req.str("assistName").ifBlank { db().find("assistTasks", taskId)?.str("name").orEmpty() } else req.str("source").ifBlank { "教练录入" }
            val lead = db().add("leads", obj("name" to name, "phone" to phone, "remark" to req.str("remark"), "source" to source, "assistTaskId" to taskId,
                "ownerId" to c.str("id"), "campusId" to c.str("campusId"), "status" to "PENDING"), "ld")
            obj("message" to "已登记到我的意向", "duplicated" to false, "id" to lead.str("id"))
        }
        route("POST", "/coach/app/leads/{id}/claim") { req ->
            val c = req.coach()
            val lead = db().get("leads", req.param("id"), "意向")
            if (lead.str("status") != "POOL") bad("该意向已被领取")
            lead.put("ownerId", c.str("id")).put("status", "PENDING").put("claimedAt", now())
            leadRow(lead)
        }
        route("POST", "/coach/app/leads/{id}/handoff") { req ->
            val c = req.coach()
            val lead = myLead(c, req.param("id"))
            db().add("handoffs", obj("leadId" to lead.str("id"), "coachId" to c.str("id"), "remark" to req.str("remark"), "status" to "PENDING"))
            lead.put("handedOff", true)
            obj("message" to "已转交前台跟进成交")
        }
        route("POST", "/coach/app/leads/{id}/follow") { req ->
            val c = req.coach()
            val lead = myLead(c, req.param("id"))
            val content = req.need("content", "跟进内容")
            val next = req.str("nextFollowAt").let { if (it.isBlank()) "" else iso(instant(it) ?: bad("下次跟进时间不正确")) }
            list(lead, "follows").put(obj("content" to content, "coachId" to c.str("id"), "createdAt" to now()))
            lead.put("nextFollowAt", next).put("lastFollowAt", now())
            if (lead.str("status") == "PENDING") lead.put("status", "FOLLOWING")
            leadRow(lead)
        }
        route("POST", "/coach/app/leads/{id}/trial") { req ->
            val c = req.coach()
            val lead = myLead(c, req.param("id"))
            val at = instant(req.need("scheduledAt", "试听时间")) ?: bad("试听时间不正确")
            if (req.str("classId").isNotBlank()) db().get("classes", req.str("classId"), "班级")
            lead.put("status", "TRIAL_BOOKED")
            trialRow(db().add("trials", obj("leadId" to lead.str("id"), "coachId" to c.str("id"), "scheduledAt" to iso(at), "classId" to req.str("classId"),
                "remark" to req.str("remark"))))
        }
        route("GET", "/coach/app/trials") { req -> items(newest(db().table("trials").filter(mine(req.coach())), "scheduledAt").map { trialRow(it) }) }
        route("PATCH", "/coach/app/trials/{id}") { req ->
            val c = req.coach()
            val t = one("trials", req.param("id"), "试听", mine(c))
            if (listOf("attended", "result", "remark").none { req.body.has(it) }) bad("请选择试听结果")
            if (req.body.has("attended")) t.put("attended", req.body.optBoolean("attended"))
            for (k in listOf("result", "remark")) if (req.body.has(k)) t.put(k, req.str(k))
            trialRow(t.put("updatedAt", now()))
        }
        route("GET", "/coach/app/renewal/alerts") { req ->
            items(myStudents(req.coach()).map { studentRow(it) }.filter { it.optDouble("remainLessons") <= THRESHOLD }.sortedBy { it.optDouble("remainLessons") },
                "threshold" to THRESHOLD)
        }
        // ── leaves and bookings ──
        route("GET", "/coach/app/leaves") { req ->
            val c = req.coach()
            items(newest(db().table("leaves").filter { c.str("id") in coachIdsOf(it.str("studentId")) && (req.q("status").isBlank() || it.str("status") == req.q("status")) }).map { leaveRow(it) })
        }
        for ((act, status) in listOf("approve" to "APPROVED", "reject" to "REJECTED")) route("POST", "/coach/app/leaves/{id}/$act") { req ->
            val c = req.coach()
            val lv = one("leaves", req.param("id"), "请假") { c.str("id") in coachIdsOf(it.str("studentId")) }
            if (lv.str("status") != "PENDING") bad("该请假已处理")
            lv.put("status", status).put("remark", req.str("remark")).put("reviewedBy", c.str("id")).put("reviewedAt", now())
            if (status == "REJECTED") db().find("assets", lv.str("assetId"))?.let { it.put("leaveUsed", Math.max(0, it.optInt("leaveUsed") - 1)) }
            val what = if (status == "APPROVED") "已批准" else "被驳回"
            notify("parent", lv.str("studentId"), "leave", "请假$what", "${day(lv.str("startAt"))} 的请假$what" + tail(req))
            leaveRow(lv)
        }
        route("GET", "/coach/app/bookings") { req ->
            items(db().table("bookings").filter(mine(req.coach())).filter { req.q("status").isBlank() || it.str("status") == req.q("status") }
                .sortedBy { it.str("startAt") }.map { bookingRow(it) })
        }
        for ((act, status) in listOf("confirm" to "CONFIRMED", "cancel" to "CANCELLED")) route("POST", "/coach/app/bookings/{id}/$act") { req ->
            val c = req.coach()
            val b = one("bookings", req.param("id"), "预约", mine(c))
            if (b.str("status") != "BOOKED" && !(status == "CANCELLED" && b.str("status") == "CONFIRMED")) bad("当前状态不可操作")
            b.put("status", status).put("coachRemark", req.str("remark"))
            val what = if (status == "CONFIRMED") "已确认" else "已被教练取消"
            notify("parent", b.str("studentId"), "booking", "私教预约$what", "${day(b.str("startAt"))} 的私教预约$what" + tail(req))
            bookingRow(b)
        }
        // ── homework ──
        route("GET", "/coach/app/homeworks") { req ->
            val c = req.coach()
            val mineIds = myClasses(c).map { it.str("id") }
            items(newest(db().table("homeworks").filter { it.str("coachId") == c.str("id") || it.str("classId") in mineIds }).map { hw ->
                val subs = db().rows("submissions", "homeworkId", hw.str("id"))
                hw.copy().put("className", className(hw.str("classId"))).put("pendingCount", subs.count { it.str("status") == "SUBMITTED" }).put("submittedCount", subs.size)
            })
        }
        route("POST", "/coach/app/homeworks") { req ->
            val c = req.coach()
            val title = req.need("title", "作业标题")
            val content = req.need("content", "作业内容")
            val cls = myClass(c, req.need("classId", "班级"))
            val due = req.str("dueAt").let { if (it.isBlank()) null else iso(instant(it) ?: bad("截止时间不正确")) }
            val hw = db().add("homeworks", obj("classId" to cls.str("id"), "coachId" to c.str("id"), "title" to title, "content" to content, "dueAt" to due), "hw")
            studentsOf(cls).forEach { notify("parent", it.str("id"), "homework", "新作业：$title", content) }
            hw
        }
        route("GET", "/coach/app/homeworks/{id}/submissions") { req ->
            val hw = myHomework(req.coach(), req.param("id"))
            items(newest(db().rows("submissions", "homeworkId", hw.str("id")), "submittedAt").map { withStudent(it) })
        }
        route("POST", "/coach/app/homeworks/submissions/{subId}/grade") { req ->
            val c = req.coach()
            val sub = db().get("submissions", req.param("subId"), "提交")
            val hw = myHomework(c, sub.str("homeworkId"))
            val grade = req.need("grade", "评分")
            if (grade !in setOf("PASS", "EXCELLENT", "FAIL")) bad("评分不正确")
            if (sub.str("status") !in setOf("SUBMITTED", "GRADED")) bad("作业尚未提交")
            sub.put("status", "GRADED").put("grade", grade).put("remark", req.str("remark")).put("gradedAt", now()).put("gradedBy", c.str("id"))
            notify("parent", sub.str("studentId"), "homework", "作业已批改", "${hw.str("title")}：${mapOf("PASS" to "合格", "EXCELLENT" to "优秀", "FAIL" to "不合格")[grade]}")
            sub
        }
        // ── competitions ──
        route("GET", "/coach/app/competitions/events") { req ->
            val c = req.coach()
            val events = db().table("competitions").map { ev ->
                val regs = teamRegs(c, ev)
                obj("id" to ev.str("id"), "name" to ev.str("name"), "status" to ev.str("status"), "nature" to ev.str("nature"),
                    "statusLabel" to (mapOf("OPEN" to "报名中", "ONGOING" to "进行中", "CLOSED" to "已截止", "DONE" to "已结束")[ev.str("status")] ?: ev.str("status")),
                    "natureLabel" to (mapOf("MATCH" to "比赛", "SHOW" to "汇演", "SELECT" to "选拔", "OTHER" to "活动")[ev.str("nature")] ?: ev.str("nature")),
                    "canAssist" to (ev.str("nature") != "MATCH"), "startAt" to ev.str("startAt"), "endAt" to ev.str("endAt"), "placeName" to ev.str("placeName"),
                    "teamCount" to regs.size, "unpaidCount" to regs.count { unpaid(it) })
            }
            obj("events" to arr(events), "summary" to obj("unpaidTotal" to events.sumOf { it.optInt("unpaidCount") }))
        }
        route("GET", "/coach/app/competitions/events/{id}") { req ->
            val c = req.coach()
            val ev = event(req.param("id"))
            obj("event" to ev, "fees" to ev, "items" to ev.optJSONArray("items"), "safetyNotice" to ev.str("safetyNotice"),
                "students" to arr(myStudents(c).map { obj("id" to it.str("id"), "name" to it.str("name")) }))
        }
        route("GET", "/coach/app/competitions/events/{id}/roster") { req ->
            val ev = event(req.param("id"))
            val roster = teamRegs(req.coach(), ev).map { it.put("insuranceOk", it.optBoolean("insuranceOk")).put("resultDisplay", it.str("result")) }
            obj("roster" to arr(roster), "stats" to obj("total" to roster.size, "unpaidCount" to roster.count { unpaid(it) }, "paidCount" to roster.count { it.str("payStatus") == "PAID" }),
                "event" to obj("id" to ev.str("id"), "name" to ev.str("name"), "nature" to ev.str("nature"), "placeName" to ev.str("placeName"),
                    "resultsPublished" to ev.optBoolean("resultsPublished")))
        }
        route("POST", "/coach/app/competitions/events/{id}/register") { req ->
            val c = req.coach()
            val ev = event(req.param("id"))
            val st = myStudent(c, req.need("studentId", "学员"))
            if (ev.optBoolean("signupNotStarted") || ev.str("status") != "OPEN") bad("当前不在报名期")
            if (!req.body.optBoolean("safetyAccepted")) bad("请确认家长已知晓安全承诺")
            if (teamRegs(c, ev).any { it.str("studentId") == st.str("id") }) bad("该学员已报名此赛事")
            val reg = obj("eventId" to ev.str("id"), "studentId" to st.str("id"), "status" to "PENDING", "remark" to req.str("remark"), "createdBy" to "coach")
            ParentRoutes.applyChoice(reg, ev, req)
            db().add("regs", reg, "rg")
            notify("parent", st.str("id"), "competition", "教练代报名", "${c.str("realName")} 已为${st.str("name")}报名「${ev.str("name")}」，请查看费用")
            obj("message" to "已为${st.str("name")}提交报名", "reg" to regView(reg))
        }
        route("POST", "/coach/app/competitions/events/{id}/photos") { req ->
            val c = req.coach()
            eventPhoto(c, event(req.param("id")), req)
            obj("message" to "照片已上传")
        }
        // ── assessments, growth, comments ──
        route("GET", "/coach/app/assessments/types") { req -> req.coach(); items(db().table("assessmentTypes")) }
        route("GET", "/coach/app/assessments") { req ->
            val c = req.coach()
            val ids = if (req.q("studentId").isBlank()) myStudents(c).map { it.str("id") } else listOf(myStudent(c, req.q("studentId")).str("id"))
            items(newest(db().table("assessments").filter { it.str("studentId") in ids }, "assessedAt").map { withStudent(it) })
        }
        route("POST", "/coach/app/assessments") { req ->
            val c = req.coach()
            val st = myStudent(c, req.need("studentId", "学员"))
            val type = db().table("assessmentTypes").firstOrNull { it.str("code") == req.need("type", "测评类型") } ?: bad("测评类型不存在")
            val score = req.body.opt("score")?.takeIf { it != JSONObject.NULL }?.let { it.toString().toDoubleOrNull() ?: bad("分数不正确") }
            if (req.str("result").isNotBlank() && req.str("result") !in setOf("优秀", "良好", "合格", "待提高")) bad("测评结果不正确")
            db().add("assessments", obj("studentId" to st.str("id"), "coachId" to c.str("id"), "type" to type.str("code"), "typeLabel" to type.str("label"),
                "title" to req.need("title", "测评标题"), "score" to score?.let { num(it) }, "level" to req.str("level"), "result" to req.str("result"),
                "remark" to req.str("remark"), "metrics" to req.body.optJSONObject("metrics"), "assessedAt" to now()))
        }
        route("POST", "/coach/app/growth") { req ->
            val c = req.coach()
            val st = myStudent(c, req.need("studentId", "学员"))
            db().add("growth", obj("studentId" to st.str("id"), "coachId" to c.str("id"), "title" to req.str("title").ifBlank { "教练速记" },
                "content" to req.need("content", "内容"), "mediaUrl" to req.str("mediaUrl"), "recordedAt" to now()))
        }
        route("POST", "/coach/app/comments") { req ->
            val c = req.coach()
            val st = myStudent(c, req.need("studentId", "学员"))
            val rating = req.body.optInt("rating", 0)
            if (rating !in 1..5) bad("请选择1-5星评分")
            if (req.str("sessionId").isNotBlank()) mySession(c, req.str("sessionId"))
            db().add("comments", obj("studentId" to st.str("id"), "coachId" to c.str("id"), "sessionId" to req.str("sessionId"), "rating" to rating,
                "content" to req.need("content", "点评内容"), "mediaUrl" to req.str("mediaUrl")))
        }
        // ── notifications, assist tasks ──
        route("GET", "/coach/app/notifications") { req ->
            val id = req.coach().str("id")
            items(newest(db().table("notifications").filter { it.str("audience") == "coach" && it.str("targetId") == id }).map { it.copy().apply { remove("deliveredTo") } })
        }
        route("GET", "/coach/app/assist/tasks") { req -> items(newest(db().table("assistTasks").filter(mine(req.coach())), "startAt").map { taskView(it) }) }
        route("GET", "/coach/app/assist/tasks/{id}") { req -> taskView(task(req.coach(), req)) }
        // CoachApi.assistAck posts to the task itself: the acknowledgement.
        route("POST", "/coach/app/assist/tasks/{id}") { req ->
            val t = role(task(req.coach(), req), req)
            if (t.str("phase").isBlank()) t.put("phase", "ACKED").put("ackedAt", now())
            taskView(t)
        }
        route("POST", "/coach/app/assist/tasks/{id}/checkin") { req ->
            val t = role(task(req.coach(), req), req)
            if (t.str("phase") != "DONE") t.put("phase", "ARRIVED")
            taskView(t.put("arrivedAt", now()).put("checkinNote", req.str("note")))
        }
        route("POST", "/coach/app/assist/tasks/{id}/tasks") { req -> taskView(task(req.coach(), req).also { check(it, req) }) }
        route("POST", "/coach/app/assist/tasks/{id}/complete") { req ->
            val t = role(task(req.coach(), req), req)
            val counts = req.body.optJSONObject("counts") ?: JSONObject()
            val n = listOf("parents", "trials", "intents").associateWith { counts.optInt(it, 0).also { v -> if (v < 0) bad("人数不能为负") } }
            check(t, req)
            t.put("counts", JSONObject(n)).put("summary", req.str("summary")).put("phase", "DONE").put("doneAt", now())
            taskView(t)
        }
        route("POST", "/coach/app/assist/tasks/{id}/photos") { req ->
            val c = req.coach()
            val t = task(c, req)
            if (t.str("eventId").isNotBlank()) eventPhoto(c, event(t.str("eventId")), req)
            else list(t, "photos").put(obj("url" to req.need("url", "图片"), "caption" to req.str("caption"), "createdAt" to now()))
            taskView(t)
        }
    }

    /** Adds the coach-only tables to a freshly seeded store; called by every Backend.reset(). */
    fun seed(s: Store) = seedCoach(s)
}
