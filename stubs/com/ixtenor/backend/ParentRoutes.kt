// Backend stand-in: a replacement for the real server, for tests and local runs only. Not part of the app.
package com.ixtenor.backend

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64

/** The /parent/app/..., /public/... and /wx/public/... endpoints; every answer is computed from Backend.store. */
object ParentRoutes {
    private val features = listOf("leave", "booking", "orders", "homework", "transfer", "contracts", "competition", "campaign",
        "messages", "schedule", "attendance", "coupons", "points", "referral", "lineage")
    private val signable = setOf("DRAFT", "PENDING", "UNSIGNED")
    private val phoneRe = Regex("^1\\d{10}$")

    private fun items(list: Iterable<Any?>) = obj("items" to arr(list))
    private fun newest(list: List<JSONObject>, key: String = "createdAt") = list.sortedByDescending { it.str(key) }
    private fun money(v: Double) = if (v == Math.floor(v)) v.toLong().toString() else String.format("%.2f", v)
    private fun mmdd(s: String) = instant(s)?.atZone(zone)?.format(DateTimeFormatter.ofPattern("MM-dd HH:mm")).orEmpty()

    /** A row of [table] that belongs to the student, or 404. */
    private fun own(table: String, id: String, st: JSONObject, what: String) =
        db().get(table, id, what).also { if (it.str("studentId") != st.str("id")) notFound("${what}不存在") }

    private fun authAnswer(acc: JSONObject, studentId: String, message: String? = null) = obj(
        "accessToken" to issueToken("parent", acc.str("id"), studentId),
        "account" to obj("id" to acc.str("id"), "username" to acc.str("username"), "displayName" to acc.str("displayName")),
        "studentId" to studentId, "bindings" to bindingsOf(acc), "message" to message
    )

    private fun arrearRemain(a: JSONObject) = a.optDouble("amount", 0.0) - paidFor(a.str("id"))
    private fun arrearsOf(st: JSONObject) = db().rows("arrears", "studentId", st.str("id")).filter { arrearRemain(it) > 0.01 }
    private fun homeworksOf(st: JSONObject) = newest(classesOf(st.str("id")).flatMap { db().rows("homeworks", "classId", it.str("id")) })
    private fun submission(hwId: String, stId: String) = db().rows("submissions", "homeworkId", hwId).firstOrNull { it.str("studentId") == stId }
    private fun payable(v: JSONObject) = v.optDouble("remain") > 0.01 && v.str("payStatus") !in setOf("PAID", "REFUNDED") &&
        v.str("status") in setOf("APPROVED", "OFFERED", "DONE")
    private fun regsOf(st: JSONObject) = newest(db().rows("regs", "studentId", st.str("id"))).map { regView(it) }
    private fun invite(code: String): JSONObject {
        val inv = db().table("invites").firstOrNull { it.str("code") == code.trim().uppercase() } ?: notFound("邀请码不存在")
        if (inv.str("status") == "REVOKED" || instant(inv.str("expiresAt"))!!.isBefore(Instant.now()) || inv.optInt("remainUses") <= 0)
            bad("邀请码已失效")
        return inv
    }
    private fun inviteStudents(inv: JSONObject) = arr(inv.optJSONArray("studentIds").strs().mapNotNull { db().find("students", it) }
        .map { obj("id" to it.str("id"), "name" to it.str("name")) })
    private fun personView(p: JSONObject) = p.copy().put("branchName", db().find("lineageBranches", p.str("branchId"))?.str("name").orEmpty())
        .put("discipleCount", db().rows("lineagePersons", "parentId", p.str("id")).size)
    private fun qrDataUrl(text: String) = "data:image/png;base64," + Base64.getEncoder().encodeToString(
        Backend.png(84) { x, y -> if (((x / 4) * 7 + (y / 4) * 13 + text.hashCode()) % 3 == 0) 0 else 0xFFFFFF })

    private fun newPayment(st: JSONObject, kind: String, refId: String, amount: Double, channel: String): JSONObject {
        if (channel != "wechat-pay") bad("该支付方式未开通")
        val p = db().add("payments", obj("id" to db().nextId("PAY"), "kind" to kind, "refId" to refId, "studentId" to st.str("id"),
            "amount" to amount, "channel" to channel, "status" to "UNPAID"))
        return obj("payNo" to p.str("id"), "status" to "UNPAID", "mock" to false, "amount" to amount,
            "qrImageUrl" to "${Backend.baseUrl}/media/qr/${p.str("id")}.png", "hint" to "请用微信扫码支付 ¥${money(amount)}，完成后点「我已支付，刷新状态」")
    }

    private fun stats(st: JSONObject, from: Instant?): JSONObject {
        val rows = db().rows("attendance", "studentId", st.str("id")).filter { a ->
            val t = db().find("sessions", a.str("sessionId"))?.let { instant(it.str("startAt")) }
            t != null && (from == null || !t.isBefore(from)) && a.str("status") != "UNMARKED"
        }
        fun n(s: String) = rows.count { it.str("status") == s }
        val attended = n("PRESENT") + n("LATE")
        val rate = if (rows.isEmpty()) 0.0 else Math.round(attended * 1000.0 / rows.size) / 10.0
        return obj("attended" to attended, "present" to n("PRESENT"), "late" to n("LATE"), "leave" to n("LEAVE"), "absent" to n("ABSENT"),
            "rate" to rate, "consumed" to rows.sumOf { it.optDouble("consumed", 0.0) }, "total" to rows.size, "recordCount" to rows.size)
    }

    private fun portal(st: JSONObject): JSONObject {
        val sid = st.str("id")
        val classes = classesOf(sid)
        val assets = db().rows("assets", "studentId", sid).map { assetView(it) }
        val arrears = arrearsOf(st).map { a ->
            obj("id" to a.str("id"), "title" to a.str("title"), "orderNo" to a.str("orderNo"), "remark" to a.str("remark"),
                "amount" to a.optDouble("amount"), "remainAmount" to arrearRemain(a))
        }
        val homeworks = homeworksOf(st).map { hw ->
            val sub = submission(hw.str("id"), sid)
            hw.copy().put("className", className(hw.str("classId"))).apply {
                if (sub != null) put("submissionStatus", sub.str("status")).put("submissionGrade", sub.str("grade"))
                    .put("submissionContent", sub.str("content")).put("submittedAt", sub.str("submittedAt"))
                    .put("submissionMediaUrl", sub.str("mediaUrl")).put("submissionGradeRemark", sub.str("remark"))
            }
        }
        val contracts = newest(db().rows("contracts", "studentId", sid)).map { c ->
            obj("id" to c.str("id"), "title" to c.str("title"), "status" to c.str("status"), "signerName" to c.str("signerName"), "signedAt" to c.str("signedAt"))
        }
        val regs = regsOf(st)
        val todos = arrears.map { obj("action" to "pay", "title" to "待缴：${it.str("title")}", "subtitle" to "¥${money(it.optDouble("remainAmount"))}", "refId" to it.str("id")) } +
            homeworks.filter { it.str("submissionStatus").isBlank() }.map { obj("action" to "homework", "title" to it.str("title"), "subtitle" to "截止 ${mmdd(it.str("dueAt"))}", "refId" to it.str("id")) } +
            contracts.filter { it.str("status") in signable }.map { obj("action" to "contract", "title" to "待签署：${it.str("title")}", "subtitle" to "请阅读后签署", "refId" to it.str("id")) } +
            regs.filter { payable(it) }.map { obj("action" to "competition", "title" to "赛事缴费：${it.str("eventName")}", "subtitle" to "¥${money(it.optDouble("remain"))}", "refId" to it.str("id")) }
        val today = LocalDate.now(zone).atStartOfDay(zone)
        val attendance = newest(db().rows("attendance", "studentId", sid).mapNotNull { a ->
            db().find("sessions", a.str("sessionId"))?.let { se -> sessionView(se).let { v ->
                obj("sessionId" to v.str("id"), "className" to v.str("className"), "courseName" to v.str("courseName"), "startAt" to v.str("startAt"),
                    "status" to a.str("status"), "consumed" to a.optDouble("consumed", 0.0))
            } }
        }, "startAt").take(30)
        val total = stats(st, null)
        return obj(
            "student" to studentView(st),
            "assets" to arr(assets),
            "points" to obj("balance" to st.optInt("points")),
            "messages" to arr(newest(parentNotices(st)).take(20)),
            "arrears" to obj("remainAmount" to arrears.sumOf { it.optDouble("remainAmount") }, "count" to arrears.size, "items" to arr(arrears)),
            "merchantPay" to obj("wechatOn" to true, "alipayOn" to false, "mock" to false, "hint" to "在线支付暂未开通，请扫收款码"),
            "paymentQrs" to arr(db().rows("paymentQrs", "campusId", st.str("campusId")).map { it.copy().put("imageUrl", Backend.baseUrl + it.str("imageUrl")) }),
            "classes" to arr(classes.map { c ->
                obj("id" to c.str("id"), "name" to c.str("name"), "courseName" to courseName(c.str("courseId")), "scheduleText" to c.str("scheduleText"),
                    "classroom" to c.str("classroom"), "coachNames" to arr(c.optJSONArray("coachIds").strs().map { coachName(it) }))
            }),
            "todos" to arr(todos),
            "upcomingSessions" to arr(classes.flatMap { db().rows("sessions", "classId", it.str("id")) }
                .filter { instant(it.str("startAt"))?.isBefore(today.toInstant()) == false && it.str("status") != "CANCELLED" }
                .sortedBy { it.str("startAt") }.take(10).map { sessionView(it) }),
            "bookings" to arr(bookingsOf(st).filter { it.str("status") != "CANCELLED" }),
            "leaves" to arr(newest(db().rows("leaves", "studentId", sid))),
            "recentAttendance" to arr(attendance),
            "attendanceStats" to obj("monthLabel" to "本月", "yearLabel" to "本年", "totalLabel" to "累计合计",
                "month" to stats(st, today.withDayOfMonth(1).toInstant()), "year" to stats(st, today.withDayOfYear(1).toInstant()),
                "total" to total, "summary" to total),
            "comments" to arr(newest(db().rows("comments", "studentId", sid))),
            "homeworks" to arr(homeworks),
            "assessments" to arr(newest(db().rows("assessments", "studentId", sid), "assessedAt").map { it.copy().put("comment", it.str("remark")) }),
            "growth" to arr(newest(db().rows("growth", "studentId", sid), "recordedAt")),
            "albums" to arr(db().table("albums").filter { sid in it.optJSONArray("studentIds").strs() }.map { al ->
                al.copy().put("photos", arr(al.optJSONArray("photos").objs().map { p -> p.copy().put("url", absolute(p.str("url"))) }))
            }),
            "coupons" to arr(newest(db().rows("coupons", "studentId", sid))),
            "renewables" to obj("assets" to arr(assets.map { a -> a.copy().put("plans", arr(db().rows("plans", "courseId", a.str("courseId")))) })),
            "transferRequests" to arr(newest(db().rows("transfers", "studentId", sid))),
            "contracts" to arr(contracts)
        )
    }

    private fun absolute(url: String) = if (url.startsWith("/")) Backend.baseUrl + url else url
    private fun parentNotices(st: JSONObject) = db().table("notifications").filter { it.str("audience") == "parent" && it.str("targetId") == st.str("id") }
    private fun bookingsOf(st: JSONObject) = newest(db().rows("bookings", "studentId", st.str("id")), "startAt").map { b ->
        b.copy().put("courseName", courseName(b.str("courseId")).ifBlank { "私教" }).put("coachName", coachName(b.str("coachId")))
    }

    fun install() {
        // ── account ──
        route("POST", "/parent/app/auth/register") { req ->
            val username = req.need("username", "账号")
            val password = req.body.str("password")
            if (password.length < 6) bad("密码至少6位")
            if (db().table("accounts").any { it.str("username") == username }) bad("该账号已注册")
            val acc = db().add("accounts", obj("username" to username, "password" to password,
                "displayName" to req.str("displayName").ifBlank { username }), "pa")
            authAnswer(acc, "", "注册成功")
        }
        route("POST", "/parent/app/auth/login") { req ->
            val acc = db().table("accounts").firstOrNull { it.str("username") == req.str("username") }
            if (acc == null || acc.str("password") != req.body.str("password")) bad("账号或密码错误")
            if (acc.optBoolean("deactivated")) bad("账号已注销")
            if (req.str("deviceId").isNotBlank()) saveDevice(req.str("deviceId"), acc, req.str("appVersion"))
            authAnswer(acc, boundIds(acc).firstOrNull().orEmpty())
        }
        route("GET", "/parent/app/auth/me") { req ->
            val acc = req.parent()
            obj("account" to obj("id" to acc.str("id"), "username" to acc.str("username"), "displayName" to acc.str("displayName")),
                "studentId" to req.session!!.str("studentId"), "bindings" to bindingsOf(acc),
                "enrollments" to arr(newest(db().rows("enrollments", "accountId", acc.str("id")))))
        }
        route("GET", "/parent/app/campuses") { arr(db().table("campuses").map { obj("id" to it.str("id"), "name" to it.str("name"), "address" to it.str("address")) }) }
        route("POST", "/parent/app/auth/bind") { req ->
            val acc = req.parent()
            val phone = req.need("phone", "手机号")
            val found = db().table("students").filter { it.str("phone") == phone && (req.str("studentName").isBlank() || it.str("name") == req.str("studentName")) }
            if (found.isEmpty()) bad("手机号未找到对应学员档案")
            val bound = boundIds(acc)
            found.filter { it.str("id") !in bound }.forEach {
                db().add("bindings", obj("accountId" to acc.str("id"), "studentId" to it.str("id"), "relation" to req.str("relation")))
            }
            authAnswer(acc, found.first().str("id"), "已绑定 ${found.joinToString("、") { it.str("name") }}")
        }
        route("POST", "/parent/app/auth/switch-student") { req ->
            val acc = req.parent()
            val id = req.need("studentId", "学员")
            if (id !in boundIds(acc)) bad("该学员未绑定")
            obj("accessToken" to issueToken("parent", acc.str("id"), id), "studentId" to id)
        }
        route("POST", "/parent/app/auth/unbind") { req ->
            val acc = req.parent()
            val id = req.need("studentId", "学员")
            if (!db().table("bindings").removeAll { it.str("accountId") == acc.str("id") && it.str("studentId") == id }) bad("该学员未绑定")
            authAnswer(acc, boundIds(acc).firstOrNull().orEmpty(), "已解除绑定")
        }
        route("POST", "/parent/app/auth/deactivate") { req ->
            val acc = req.parent().put("deactivated", true)
            db().table("tokens").removeAll { it.str("role") == "parent" && it.str("accountId") == acc.str("id") }
            obj("message" to "账号已注销")
        }
        route("POST", "/parent/app/auth/enroll") { req ->
            val acc = req.parent()
            val name = req.need("studentName", "学员姓名")
            val phone = req.need("phone", "联系电话")
            if (!phoneRe.matches(phone)) bad("手机号格式不正确")
            val campusId = req.str("campusId")
            if (campusId.isNotBlank()) db().get("campuses", campusId, "校区")
            db().add("enrollments", obj("accountId" to acc.str("id"), "name" to name, "phone" to phone, "gender" to req.str("gender").ifBlank { "MALE" },
                "campusId" to campusId, "campusName" to campusName(campusId), "remark" to req.str("remark"),
                "courseInterest" to req.str("courseInterest"), "status" to "PENDING"), "en")
            obj("message" to "报名已提交，前台将尽快与您联系")
        }
        // ── family invites ──
        route("POST", "/parent/app/auth/family-invite") { req ->
            val acc = req.parent()
            val bound = boundIds(acc)
            val ids = req.body.optJSONArray("studentIds").strs().ifEmpty { bound }
            if (ids.isEmpty()) bad("请先绑定学员")
            if (ids.any { it !in bound }) bad("只能邀请查看已绑定的学员")
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            var code: String
            do { code = (1..6).map { chars.random() }.joinToString("") } while (db().table("invites").any { it.str("code") == code })
            val inv = db().add("invites", obj("code" to code, "accountId" to acc.str("id"), "studentIds" to arr(ids), "relation" to req.str("relation"),
                "status" to "ACTIVE", "remainUses" to 3, "expiresAt" to iso(Instant.now().plusSeconds(7 * 86400))), "fi")
            val view = inv.copy().put("students", inviteStudents(inv))
            obj("invite" to view, "message" to "已生成",
                "shareText" to "邀请你一起关注${view.getJSONArray("students").objs().joinToString("、") { it.str("name") }}的学习情况，打开家长端输入邀请码 $code 即可加入（7天内有效）")
        }
        route("GET", "/parent/app/auth/family-invites") { req ->
            val acc = req.parent()
            items(newest(db().rows("invites", "accountId", acc.str("id"))).map {
                it.copy().put("students", inviteStudents(it)).put("expired", instant(it.str("expiresAt"))!!.isBefore(Instant.now()))
            })
        }
        route("POST", "/parent/app/auth/family-invite/revoke") { req ->
            val acc = req.parent()
            val inv = db().get("invites", req.need("inviteId", "邀请"), "邀请")
            if (inv.str("accountId") != acc.str("id")) notFound("邀请不存在")
            inv.put("status", "REVOKED")
            obj("message" to "已取消")
        }
        route("GET", "/parent/app/auth/family-invite/preview") { req ->
            val inv = invite(req.q("code"))
            obj("students" to inviteStudents(inv), "relation" to inv.str("relation"), "remainUses" to inv.optInt("remainUses"))
        }
        route("POST", "/parent/app/auth/family-invite/accept") { req ->
            val acc = req.parent()
            val inv = invite(req.need("code", "邀请码"))
            val bound = boundIds(acc)
            val ids = inv.optJSONArray("studentIds").strs()
            ids.filter { it !in bound }.forEach { db().add("bindings", obj("accountId" to acc.str("id"), "studentId" to it, "relation" to req.str("relation"))) }
            inv.put("remainUses", inv.optInt("remainUses") - 1)
            authAnswer(acc, ids.first(), "已加入")
        }
        // ── home, device, notices ──
        route("GET", "/parent/app/portal") { req ->
            val st = req.student()
            obj("portal" to portal(st), "bindings" to bindingsOf(req.parent()), "features" to JSONObject().apply { features.forEach { put(it, true) } })
        }
        route("GET", "/parent/app/version") { req ->
            val code = req.q("versionCode").toIntOrNull() ?: bad("缺少版本号")
            obj("latestVersionCode" to Backend.LATEST_VERSION_CODE, "latestVersionName" to "1.6.72", "hasUpdate" to (code < Backend.LATEST_VERSION_CODE),
                "downloadUrl" to "${Backend.baseUrl}/downloads/app-1.6.72.apk", "notes" to if (code < Backend.LATEST_VERSION_CODE) "修复已知问题，提升稳定性" else "已是最新版本")
        }
        route("POST", "/parent/app/device") { req ->
            saveDevice(req.need("deviceId", "设备"), req.parent(), req.str("appVersion"))
            obj("ok" to true)
        }
        route("GET", "/parent/app/notifications/poll") { req ->
            val st = req.student()
            val device = req.q("deviceId").ifBlank { bad("缺少设备号") }
            val fresh = parentNotices(st).filter { device !in it.optJSONArray("deliveredTo").strs() }
            fresh.forEach { n -> (n.optJSONArray("deliveredTo") ?: JSONArray().also { n.put("deliveredTo", it) }).put(device) }
            items(fresh.sortedBy { it.str("createdAt") }.map { it.copy().apply { remove("deliveredTo") } })
        }
        route("GET", "/parent/app/notifications") { req ->
            items(newest(parentNotices(req.student())).map { it.copy().apply { remove("deliveredTo") } })
        }
        // ── leave, booking ──
        route("GET", "/parent/app/leaves") { req -> items(newest(db().rows("leaves", "studentId", req.student().str("id")))) }
        route("POST", "/parent/app/leaves") { req ->
            val st = req.student()
            val start = instant(req.str("startAt")) ?: bad("请选择开始日期")
            val end = instant(req.str("endAt")) ?: bad("请选择结束日期")
            if (end.isBefore(start)) bad("结束日期不能早于开始日期")
            val reason = req.need("reason", "请假原因")
            val assetId = req.str("assetId")
            if (assetId.isNotBlank()) {
                val a = own("assets", assetId, st, "课时卡")
                if (a.has("leaveQuota") && a.optInt("leaveUsed") >= a.optInt("leaveQuota")) bad("该课时卡请假次数已用完")
                a.put("leaveUsed", a.optInt("leaveUsed") + 1)
            }
            val lv = db().add("leaves", obj("studentId" to st.str("id"), "assetId" to assetId, "startAt" to iso(start), "endAt" to iso(end),
                "reason" to reason, "status" to "PENDING"), "lv")
            notifyCoachesOf(st.str("id"), "leave", "请假申请", "${st.str("name")} 申请请假：$reason")
            lv
        }
        route("GET", "/parent/app/bookings/meta") { req ->
            val st = req.student()
            val assets = db().rows("assets", "studentId", st.str("id")).filter { db().find("courses", it.str("courseId"))?.optBoolean("private") == true }
            obj("coaches" to arr(db().rows("coaches", "campusId", st.str("campusId")).map { obj("id" to it.str("id"), "name" to it.str("realName")) }),
                "assets" to arr(assets.map { assetView(it) }), "hasPrivateCourse" to assets.isNotEmpty())
        }
        route("GET", "/parent/app/bookings") { req -> items(bookingsOf(req.student())) }
        route("POST", "/parent/app/bookings") { req ->
            val st = req.student()
            val coach = db().get("coaches", req.need("coachId", "教练"), "教练")
            val start = instant(req.str("startAt")) ?: bad("请选择开始时间")
            val end = instant(req.str("endAt")) ?: bad("请选择结束时间")
            if (!end.isAfter(start)) bad("结束时间需晚于开始时间")
            val asset = req.str("assetId").takeIf { it.isNotBlank() }?.let { own("assets", it, st, "课时卡") }
            val b = db().add("bookings", obj("studentId" to st.str("id"), "coachId" to coach.str("id"), "assetId" to asset?.str("id").orEmpty(),
                "courseId" to req.str("courseId").ifBlank { asset?.str("courseId").orEmpty() }, "startAt" to iso(start), "endAt" to iso(end),
                "remark" to req.body.str("remark"), "status" to "BOOKED"), "bk")
            notify("coach", coach.str("id"), "booking", "约课申请", "${st.str("name")} 预约 ${mmdd(iso(start))} 私教课")
            b
        }
        route("PATCH", "/parent/app/bookings/{id}/cancel") { req ->
            val st = req.student()
            val b = own("bookings", req.param("id"), st, "预约")
            if (b.str("status") != "BOOKED") bad("当前状态不可取消")
            b.put("status", "CANCELLED")
            notify("coach", b.str("coachId"), "booking", "约课已取消", "${st.str("name")} 取消了 ${mmdd(b.str("startAt"))} 的预约")
            b
        }
        // ── renewal, payment ──
        route("POST", "/parent/app/renewal-requests") { req ->
            val st = req.student()
            val asset = own("assets", req.need("assetId", "课时卡"), st, "课时卡")
            val plan = db().get("plans", req.need("pricePlanId", "续费方案"), "续费方案")
            if (plan.str("courseId") != asset.str("courseId")) bad("该方案不适用于此课时卡")
            db().add("renewals", obj("studentId" to st.str("id"), "assetId" to asset.str("id"), "planId" to plan.str("id"),
                "amount" to plan.optDouble("price"), "remark" to req.str("remark"), "status" to "PENDING"), "rn")
            obj("message" to "申请已提交，请联系前台完成缴费")
        }
        route("POST", "/parent/app/pay/create") { req ->
            val st = req.student()
            val a = own("arrears", req.need("arrearId", "欠费"), st, "欠费")
            val remain = arrearRemain(a)
            if (remain <= 0.01) bad("该欠费已结清")
            newPayment(st, "arrear", a.str("id"), remain, req.str("channel"))
        }
        route("POST", "/parent/app/pay/create-comp-reg") { req ->
            val st = req.student()
            val v = regView(own("regs", req.need("regId", "报名"), st, "报名"))
            if (!payable(v)) bad("当前报名无需缴费")
            newPayment(st, "comp", v.str("id"), v.optDouble("remain"), req.str("channel"))
        }
        route("GET", "/parent/app/pay/{payNo}") { req ->
            val p = own("payments", req.param("payNo"), req.student(), "支付单")
            obj("payNo" to p.str("id"), "status" to p.str("status"), "amount" to p.optDouble("amount"),
                "hint" to if (p.str("status") == "PAID") "已到账" else "尚未到账，请稍后刷新或联系前台")
        }
        route("POST", "/parent/app/pay/{payNo}/mock-pay") { req ->
            own("payments", req.param("payNo"), req.student(), "支付单")
            bad("模拟支付未开放，请完成真实支付")
        }
        // ── homework, upload, profile ──
        route("POST", "/parent/app/homeworks/{id}/submit") { req ->
            val st = req.student()
            val hw = db().get("homeworks", req.param("id"), "作业")
            if (classesOf(st.str("id")).none { it.str("id") == hw.str("classId") }) notFound("作业不存在")
            val content = req.str("content")
            val media = req.str("mediaUrl")
            if (content.isBlank() && media.isBlank()) bad("请填写作业内容或上传图片")
            var sub = submission(hw.str("id"), st.str("id"))
            if (sub?.str("status") == "GRADED") bad("作业已批改，无需重复提交")
            if (sub == null) sub = db().add("submissions", obj("homeworkId" to hw.str("id"), "studentId" to st.str("id")), "sb")
            sub.put("content", content).put("mediaUrl", media).put("status", "SUBMITTED").put("submittedAt", iso(Instant.now()))
            notify("coach", hw.str("coachId"), "homework", "作业待批改", "${st.str("name")} 提交了作业：${hw.str("title")}")
            sub
        }
        for (side in listOf("parent", "coach")) route("POST", "/$side/app/files/upload") { req ->
            if (req.session == null) denied()
            Backend.saveUpload(req)
        }
        route("GET", "/parent/app/student/profile") { req -> obj("student" to studentView(req.student())) }
        route("PATCH", "/parent/app/student/profile") { req ->
            val st = req.student()
            if (req.body.has("phone")) {
                if (!phoneRe.matches(req.str("phone"))) bad("手机号格式不正确")
                st.put("phone", req.str("phone"))
            }
            if (req.body.has("avatar")) st.put("avatar", req.need("avatar", "头像"))
            obj("message" to if (req.body.has("avatar")) "头像已更新" else "已保存", "student" to studentView(st))
        }
        // ── competitions ──
        route("GET", "/parent/app/competitions") { req ->
            req.student()
            items(db().table("competitions").filter { it.str("status") == "OPEN" })
        }
        route("GET", "/parent/app/competitions/my") { req -> items(regsOf(req.student())) }
        route("POST", "/parent/app/competitions/{eventId}/register") { req ->
            val st = req.student()
            val ev = db().get("competitions", req.param("eventId"), "赛事")
            if (ev.optBoolean("signupNotStarted")) bad("报名尚未开始")
            if (db().rows("regs", "eventId", ev.str("id")).any { it.str("studentId") == st.str("id") && it.str("status") !in setOf("WITHDRAWN", "CANCELLED", "REJECTED") })
                bad("已报名该赛事")
            val reg = db().add("regs", obj("eventId" to ev.str("id"), "studentId" to st.str("id"), "status" to "PENDING", "createdBy" to "parent"), "rg")
            applyChoice(reg, ev, req)
            regView(reg)
        }
        route("POST", "/parent/app/competitions/regs/{regId}/withdraw") { req ->
            val reg = own("regs", req.param("regId"), req.student(), "报名")
            if (!regView(reg).optBoolean("canWithdraw")) bad("当前状态不可退赛")
            if (paidFor(reg.str("id")) > 0.01) reg.put("withdrawReqStatus", "PENDING").put("withdrawReason", req.str("reason"))
            else reg.put("status", "WITHDRAWN")
            regView(reg)
        }
        route("POST", "/parent/app/competitions/regs/{regId}/amend") { req ->
            val reg = own("regs", req.param("regId"), req.student(), "报名")
            if (!regView(reg).optBoolean("canAmend")) bad("当前状态不可改报")
            applyChoice(reg, db().get("competitions", reg.str("eventId"), "赛事"), req)
            reg.put("lastChangeNote", "${mmdd(iso(Instant.now()))} 已改报")
            regView(reg)
        }
        route("POST", "/parent/app/competitions/regs/{regId}/materials") { req ->
            val reg = own("regs", req.param("regId"), req.student(), "报名")
            for (k in listOf("idPhotoUrl", "insuranceNo", "insuranceUrl")) if (req.body.has(k)) reg.put(k, req.str(k))
            reg.put("materialsOk", reg.str("idPhotoUrl").isNotBlank())
                .put("insuranceOk", reg.str("insuranceNo").isNotBlank() || reg.str("insuranceUrl").isNotBlank())
            regView(reg)
        }
        route("POST", "/parent/app/competitions/regs/{regId}/accept-offer") { req ->
            val reg = own("regs", req.param("regId"), req.student(), "报名")
            if (reg.str("status") != "OFFERED") bad("当前状态无需确认")
            reg.put("status", "APPROVED")
            regView(reg)
        }
        // ── campaigns, points, referrals ──
        route("GET", "/parent/app/campaigns") { req ->
            val sid = req.student().str("id")
            items(db().table("campaigns").map { it.copy().put("claimed", sid in it.optJSONArray("claimedBy").strs()).put("coverUrl", absolute(it.str("coverUrl"))) })
        }
        route("POST", "/parent/app/campaigns/{id}/claim") { req ->
            val st = req.student()
            val cg = db().get("campaigns", req.param("id"), "活动")
            val claimed = cg.optJSONArray("claimedBy") ?: JSONArray().also { cg.put("claimedBy", it) }
            if (st.str("id") in claimed.strs()) bad("已领取过该活动")
            claimed.put(st.str("id"))
            if (cg.optBoolean("hasCoupon")) db().add("coupons", obj("studentId" to st.str("id"), "name" to cg.str("couponName"),
                "discountValue" to cg.opt("discountValue"), "validTo" to cg.str("endAt").take(10), "status" to "UNUSED", "campaignId" to cg.str("id")), "cu")
            obj("message" to if (cg.optBoolean("hasCoupon")) "领取成功，优惠券已放入我的优惠券" else "领取成功，请到前台领取")
        }
        route("GET", "/parent/app/points/gifts") { req ->
            obj("balance" to req.student().optInt("points"), "items" to arr(db().table("gifts").map { it.copy().put("coverUrl", absolute(it.str("coverUrl"))) }))
        }
        route("POST", "/parent/app/points/redeem") { req ->
            val st = req.student()
            val g = db().get("gifts", req.need("productId", "礼品"), "礼品")
            if (g.optInt("stock") == 0) bad("礼品已兑完")
            if (st.optInt("points") < g.optInt("pointsCost")) bad("积分不足")
            st.put("points", st.optInt("points") - g.optInt("pointsCost"))
            if (g.optInt("stock") > 0) g.put("stock", g.optInt("stock") - 1)
            val code = db().nextId(if (g.str("type") == "COUPON") "CP" else "GF")
            if (g.str("type") == "COUPON") db().add("coupons", obj("studentId" to st.str("id"), "name" to g.str("name"), "discountValue" to g.opt("faceValue"),
                "validTo" to wall(90, 0).take(10), "status" to "UNUSED", "code" to code), "cu")
            db().add("redemptions", obj("studentId" to st.str("id"), "giftId" to g.str("id"), "code" to code, "points" to g.optInt("pointsCost")), "rd")
            obj((if (g.str("type") == "COUPON") "couponCode" else "fulfillCode") to code, "balance" to st.optInt("points"))
        }
        route("GET", "/parent/app/referrals") { req -> items(newest(db().rows("referrals", "studentId", req.student().str("id")))) }
        route("POST", "/parent/app/referrals") { req ->
            val st = req.student()
            val name = req.need("inviteeName", "好友姓名")
            val phone = req.need("inviteePhone", "好友手机号")
            if (!phoneRe.matches(phone)) bad("手机号格式不正确")
            if (db().table("referrals").any { it.str("refereePhone") == phone }) bad("该手机号已被推荐")
            db().add("referrals", obj("studentId" to st.str("id"), "accountId" to req.parent().str("id"), "refereeName" to name,
                "refereePhone" to phone, "remark" to req.str("remark"), "status" to "SUBMITTED"), "rf")
        }
        // ── transfers, contracts ──
        route("GET", "/parent/app/transfers/meta") { req ->
            val st = req.student()
            val mine = classesOf(st.str("id"))
            obj("student" to studentView(st),
                "campuses" to arr(db().table("campuses").filter { it.str("id") != st.str("campusId") }.map { obj("id" to it.str("id"), "name" to it.str("name")) }),
                "myClasses" to arr(mine.map { obj("id" to it.str("id"), "name" to it.str("name")) }),
                "targetClasses" to arr(db().rows("classes", "campusId", st.str("campusId")).filter { it !in mine }
                    .map { obj("id" to it.str("id"), "name" to it.str("name"), "classroom" to it.str("classroom")) }))
        }
        route("POST", "/parent/app/transfers/campus") { req ->
            val st = req.student()
            val to = db().get("campuses", req.need("toCampusId", "目标校区"), "校区")
            if (to.str("id") == st.str("campusId")) bad("请选择其他校区")
            db().add("transfers", obj("studentId" to st.str("id"), "kind" to "CAMPUS", "fromId" to st.str("campusId"), "toId" to to.str("id"),
                "fromName" to campusName(st.str("campusId")), "toName" to to.str("name"), "reason" to req.str("reason"), "status" to "PENDING"), "tr")
        }
        route("POST", "/parent/app/transfers/class") { req ->
            val st = req.student()
            val from = db().get("classes", req.need("fromClassId", "原班级"), "班级")
            val to = db().get("classes", req.need("toClassId", "目标班级"), "班级")
            if (st.str("id") !in from.optJSONArray("studentIds").strs()) bad("学员不在原班级")
            if (st.str("id") in to.optJSONArray("studentIds").strs()) bad("学员已在目标班级")
            db().add("transfers", obj("studentId" to st.str("id"), "kind" to "CLASS", "fromId" to from.str("id"), "toId" to to.str("id"),
                "fromName" to from.str("name"), "toName" to to.str("name"), "reason" to req.str("reason"), "status" to "PENDING"), "tr")
        }
        route("GET", "/parent/app/contracts/{id}") { req ->
            val st = req.student()
            val c = own("contracts", req.param("id"), st, "合同")
            c.copy().put("studentName", st.str("name")).put("signable", c.str("status") in signable)
        }
        route("POST", "/parent/app/contracts/{id}/sign") { req ->
            val c = own("contracts", req.param("id"), req.student(), "合同")
            if (c.str("status") !in signable) bad("合同当前不可签署")
            c.put("signerName", req.need("signerName", "签署人姓名")).put("status", "SIGNED").put("signedAt", iso(Instant.now()))
        }
        route("GET", "/parent/app/contracts/{id}/pdf") { req ->
            val c = own("contracts", req.param("id"), req.student(), "合同")
            if (c.str("status") != "SIGNED") bad("合同签署后才有 PDF")
            obj("url" to "${Backend.baseUrl}/media/contracts/${c.str("id")}.pdf")
        }
        // ── public ──
        route("GET", "/public/lineage/branches") { arr(db().table("lineageBranches")) }
        route("GET", "/public/lineage/search") { req ->
            val q = req.q("q").trim()
            arr(db().table("lineagePersons").filter { p ->
                (q.isBlank() || listOf("name", "courtesyName", "hometown", "generationText").any { p.str(it).contains(q) }) &&
                    (req.q("branchId").isBlank() || p.str("branchId") == req.q("branchId"))
            }.map { personView(it) })
        }
        route("GET", "/public/lineage/persons/{id}") { req ->
            val p = db().get("lineagePersons", req.param("id"), "谱员")
            val ancestors = generateSequence(db().find("lineagePersons", p.str("parentId"))) { db().find("lineagePersons", it.str("parentId")) }.toList().reversed()
            obj("person" to personView(p), "ancestors" to arr(ancestors.map { personView(it) }),
                "descendants" to arr(db().rows("lineagePersons", "parentId", p.str("id")).map { personView(it) }),
                "branch" to db().find("lineageBranches", p.str("branchId")))
        }
        route("GET", "/wx/public/poster-meta") { req ->
            val scene = req.q("scene").ifBlank { "growth" }
            obj("scene" to scene, "brand" to obj("orgName" to "武术馆", "orgLogo" to "${Backend.baseUrl}/media/img/logo.png"),
                "qr" to obj("dataUrl" to qrDataUrl(scene)))
        }
    }

    private fun saveDevice(deviceId: String, acc: JSONObject, version: String) {
        val d = db().find("devices", deviceId) ?: db().add("devices", obj("id" to deviceId))
        d.put("accountId", acc.str("id")).put("appVersion", version).put("seenAt", iso(Instant.now()))
    }

    /** Items and modes of a parent registration or amendment, checked against the event. */
    fun applyChoice(reg: JSONObject, ev: JSONObject, req: Req) {
        val valid = ev.optJSONArray("items").objs().map { it.str("id") }
        val ids = req.body.optJSONArray("itemIds").strs()
        if (ids.any { it !in valid }) bad("参赛项目不存在")
        if (ids.isEmpty() && valid.isNotEmpty()) bad("请选择参赛项目")
        fun mode(k: String, allowed: Set<String>, enabled: Boolean, def: String): String {
            val m = req.str(k).ifBlank { def }
            if (m !in allowed) bad("选项不正确")
            if (m == "TEAM" && !enabled) bad("本赛事不提供统一安排")
            return m
        }
        reg.put("itemIds", arr(ids))
            .put("travelMode", mode("travelMode", setOf("SELF", "TEAM"), ev.optBoolean("enableTravel", true), "SELF"))
            .put("mealMode", mode("mealMode", setOf("SELF", "TEAM"), ev.optBoolean("enableMeal", true), "SELF"))
            .put("lodgingMode", mode("lodgingMode", setOf("NONE", "SELF", "TEAM"), ev.optBoolean("enableLodging", false), "NONE"))
            .put("buyInsurance", req.body.optBoolean("buyInsurance") && ev.optDouble("feeInsurance", 0.0) > 0.01)
    }
}
