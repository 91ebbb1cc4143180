// Backend stand-in: a replacement for the real server, for tests and local runs only. Not part of the app.
package com.ixtenor.backend

import org.json.JSONArray
import org.json.JSONObject

/*
 * Shared tables (both sides read and write them; instants are UTC ISO strings):
 *  campuses {id,name,address}  courses {id,name,campusId,private}  plans {id,courseId,name,price}
 *  coaches {id,userId,username,password,realName,campusId,phone}
 *  accounts {id,username,password,displayName,deactivated}  bindings {accountId,studentId,relation}
 *  students {id,name,studentNo,campusId,phone,gender,avatar,points}
 *  classes {id,name,courseId,campusId,classroom,scheduleText,coachIds[],studentIds[]}
 *  sessions {id,classId,startAt,endAt,classroom,status}  attendance {sessionId,studentId,status,consumed,assetId}
 *  assets {id,studentId,courseId,remainLessons,totalLessons,unlimited,consumePerSign,validTo,leaveUsed,leaveQuota}
 *  leaves {id,studentId,assetId,startAt,endAt,reason,status,remark,createdAt}
 *  bookings {id,studentId,coachId,assetId,courseId,startAt,endAt,remark,status}
 *  homeworks {id,classId,coachId,title,content,dueAt}  submissions {id,homeworkId,studentId,content,mediaUrl,status,
 *    grade,remark,submittedAt}
 *  comments {studentId,coachId,sessionId,rating,content,mediaUrl}  growth {studentId,coachId,title,content,mediaUrl,
 *    recordedAt}  assessments {studentId,coachId,type,typeLabel,title,score,level,result,remark,metrics,assessedAt}
 *  albums {id,title,studentIds[],photos[{url,caption}]}
 *  competitions {id,name,status,nature,placeName,address,startAt,endAt,signupStart,signupEnd,gatherAt(wall clock),
 *    gatherPlace,notice,safetyNotice,fee*,enable*,signupNotStarted,items[{id,name,itemType,unitFee,fee,groupSize,
 *    needPartner,partnerSize}],photos[]}
 *  regs {id,eventId,studentId,status,itemIds[],travelMode,mealMode,lodgingMode,buyInsurance,materialsOk,insuranceOk,
 *    insuranceNo,idPhotoUrl,insuranceUrl,withdrawReqStatus,lastChangeNote,createdBy}  → regView() computes fees/pay
 *  payments {id=payNo,kind(arrear|comp),refId,studentId,amount,channel,status}: only PAID rows count as paid
 *  arrears {id,studentId,title,orderNo,amount,remark}  paymentQrs {campusId,name,tip,imageUrl}
 *  contracts {id,studentId,title,content,status,signerName,signedAt}
 *  notifications {id,audience(parent|coach),targetId(studentId|coachId),kind,title,content,createdAt,deliveredTo[]}
 *  campaigns, gifts, coupons {studentId,...}, referrals, transfers, renewals, enrollments, invites, devices,
 *  lineageBranches, lineagePersons {parentId = master}, tokens {token,role,accountId,studentId}
 */

fun db() = Backend.store

fun campusName(id: String) = db().find("campuses", id)?.str("name").orEmpty()
fun courseName(id: String) = db().find("courses", id)?.str("name").orEmpty()
fun coachName(id: String) = db().find("coaches", id)?.str("realName").orEmpty()
fun boundIds(account: JSONObject): List<String> = db().rows("bindings", "accountId", account.str("id")).map { it.str("studentId") }
fun bindingsOf(account: JSONObject) = arr(boundIds(account).mapNotNull { db().find("students", it) }.map {
    obj("studentId" to it.str("id"), "studentName" to it.str("name"), "campusName" to campusName(it.str("campusId")))
})
fun classesOf(studentId: String) = db().table("classes").filter { studentId in it.optJSONArray("studentIds").strs() }
fun classesOfCoach(coachId: String) = db().table("classes").filter { coachId in it.optJSONArray("coachIds").strs() }
fun studentsOf(cls: JSONObject) = cls.optJSONArray("studentIds").strs().mapNotNull { db().find("students", it) }
fun coachIdsOf(studentId: String) = classesOf(studentId).flatMap { it.optJSONArray("coachIds").strs() }.toSet()
fun className(id: String) = db().find("classes", id)?.str("name").orEmpty()

fun studentView(st: JSONObject) = obj(
    "id" to st.str("id"), "name" to st.str("name"), "studentNo" to st.str("studentNo"), "phone" to st.str("phone"),
    "campusId" to st.str("campusId"), "campusName" to campusName(st.str("campusId")), "avatar" to st.str("avatar"),
    "gender" to st.str("gender").ifBlank { "MALE" }
)
fun assetView(a: JSONObject): JSONObject = a.copy().put("courseName", courseName(a.str("courseId")))
fun sessionView(se: JSONObject): JSONObject {
    val cls = db().find("classes", se.str("classId")) ?: JSONObject()
    val marked = db().rows("attendance", "sessionId", se.str("id")).count { it.str("status") != "UNMARKED" }
    return se.copy().put("className", cls.str("name")).put("courseName", courseName(cls.str("courseId")))
        .put("classroom", se.str("classroom").ifBlank { cls.str("classroom") })
        .put("rosterCount", cls.optJSONArray("studentIds").strs().size).put("attendanceCount", marked)
}

/** Sum of the PAID payments for an arrear or registration (only tests may set a payment PAID). */
fun paidFor(refId: String) = db().rows("payments", "refId", refId).filter { it.str("status") == "PAID" }.sumOf { it.optDouble("amount", 0.0) }

/** Fee lines and receivable of a registration: feeReg + items (+TEAM travel/meal/lodging) + insurance − subsidy, ≥ 0. */
fun regFees(reg: JSONObject): Pair<Double, JSONArray> {
    val ev = db().find("competitions", reg.str("eventId")) ?: JSONObject()
    val lines = JSONArray()
    fun line(code: String, name: String, amount: Double) { if (Math.abs(amount) > 0.001) lines.put(obj("code" to code, "name" to name, "amount" to amount)) }
    fun fee(k: String) = ev.optDouble(k, 0.0)
    line("REG_FEE", "报名费", fee("feeReg"))
    val items = ev.optJSONArray("items").objs()
    reg.optJSONArray("itemIds").strs().forEach { id -> items.firstOrNull { it.str("id") == id }?.let { line("ITEM_FEE", it.str("name"), it.optDouble("fee", 0.0)) } }
    if (reg.str("travelMode") == "TEAM") line("TRAVEL_FEE", "交通费", fee("feeTravel") + fee("feeVehicle"))
    if (reg.str("mealMode") == "TEAM") line("MEAL_FEE", "餐费", fee("feeMeal"))
    if (reg.str("lodgingMode") == "TEAM") line("LODGING_FEE", "住宿费", fee("feeLodging"))
    if (reg.optBoolean("buyInsurance")) line("INSURANCE_FEE", "保险费", fee("feeInsurance"))
    line("SUBSIDY", "馆方补贴", -fee("feeSubsidy"))
    return Math.max(0.0, lines.objs().sumOf { it.optDouble("amount") }) to lines
}

/** A registration as both sides show it: fees, payment state, items and the actions the parent may take. */
fun regView(reg: JSONObject): JSONObject {
    val ev = db().find("competitions", reg.str("eventId")) ?: JSONObject()
    val (receivable, lines) = regFees(reg)
    val paid = paidFor(reg.str("id"))
    val status = reg.str("status")
    val payStatus = when { paid > 0.001 && paid >= receivable - 0.001 -> "PAID"; paid > 0.001 -> "PARTIAL"; else -> "UNPAID" }
    val evItems = ev.optJSONArray("items").objs()
    val st = db().find("students", reg.str("studentId")) ?: JSONObject()
    val active = status in setOf("PENDING", "APPROVED", "WAITLIST", "OFFERED")
    val v = reg.copy().put("eventName", ev.str("name")).put("studentName", st.str("name")).put("phone", st.str("phone"))
        .put("receivable", receivable).put("paidAmount", paid).put("remain", Math.max(0.0, receivable - paid))
        .put("remainAmount", Math.max(0.0, receivable - paid)).put("payStatus", payStatus)
        .put("payLabel", mapOf("PAID" to "已缴费", "PARTIAL" to "部分缴费")[payStatus] ?: "未缴费").put("feeLines", lines)
        .put("items", arr(reg.optJSONArray("itemIds").strs().mapNotNull { id -> evItems.firstOrNull { it.str("id") == id } }
            .map { obj("eventItemId" to it.str("id"), "name" to it.str("name"), "fee" to it.optDouble("fee"), "itemType" to it.str("itemType")) }))
        .put("eventItems", arr(evItems)).put("startAt", ev.str("startAt")).put("endAt", ev.str("endAt"))
        .put("gatherAt", instant(ev.str("gatherAt"))?.let { iso(it) } ?: "")
        .put("canAcceptOffer", status == "OFFERED")
        .put("canAmend", active && paid < 0.001 && reg.str("withdrawReqStatus") != "PENDING")
        .put("canUploadMaterials", active && !reg.optBoolean("materialsOk"))
        .put("canWithdraw", active && reg.str("withdrawReqStatus") != "PENDING")
    for (k in listOf("placeName", "address", "gatherPlace", "notice", "feeReg", "feeTravel", "feeVehicle", "feeMeal",
        "feeLodging", "feeInsurance", "feeSubsidy", "enableTravel", "enableMeal", "enableLodging")) if (ev.has(k)) v.put(k, ev.get(k))
    return v
}

fun notify(audience: String, targetId: String, kind: String, title: String, content: String, extra: JSONObject = JSONObject()) =
    db().add("notifications", extra.put("audience", audience).put("targetId", targetId).put("kind", kind)
        .put("title", title).put("content", content).put("deliveredTo", JSONArray()), "nt")
fun notifyCoachesOf(studentId: String, kind: String, title: String, content: String) =
    coachIdsOf(studentId).forEach { notify("coach", it, kind, title, content) }

fun seedShared(s: Store) {
    fun put(table: String, vararg p: Pair<String, Any?>) = s.add(table, obj(*p))
    fun ids(vararg v: String) = arr(v.toList())
    put("campuses", "id" to "cp1", "name" to "总校", "address" to "人民路1号")
    put("campuses", "id" to "cp2", "name" to "东区校区", "address" to "东环路88号")
    put("courses", "id" to "co1", "name" to "少儿武术", "campusId" to "cp1", "private" to false)
    put("courses", "id" to "co2", "name" to "武术私教", "campusId" to "cp1", "private" to true)
    put("courses", "id" to "co3", "name" to "青少年散打", "campusId" to "cp2", "private" to false)
    put("plans", "id" to "pl1", "courseId" to "co1", "name" to "48课时", "price" to 2880)
    put("plans", "id" to "pl2", "courseId" to "co1", "name" to "96课时", "price" to 5280)
    put("plans", "id" to "pl3", "courseId" to "co2", "name" to "10节私教", "price" to 3000)
    listOf(Triple("ch1", "王教练", "cp1"), Triple("ch2", "李教练", "cp1"), Triple("ch3", "赵教练", "cp2")).forEachIndexed { i, (id, n, cp) ->
        put("coaches", "id" to id, "userId" to "u${i + 1}", "username" to "coach0${i + 1}", "password" to "123456",
            "realName" to n, "campusId" to cp, "phone" to "1370000000${i + 1}")
    }
    listOf(listOf("st1", "张小明", "MALE", "13800000001", "cp1"), listOf("st2", "张小红", "FEMALE", "13800000001", "cp1"),
        listOf("st3", "李小虎", "MALE", "13900000003", "cp1"), listOf("st4", "赵小雨", "FEMALE", "13900000004", "cp2")).forEachIndexed { i, r ->
        put("students", "id" to r[0], "name" to r[1], "gender" to r[2], "phone" to r[3], "campusId" to r[4],
            "studentNo" to "S00${i + 1}", "avatar" to "", "points" to if (i == 0) 120 else 0)
    }
    put("accounts", "id" to "pa1", "username" to "13800000001", "password" to "123456", "displayName" to "张爸爸")
    put("accounts", "id" to "pa2", "username" to "13800000002", "password" to "123456", "displayName" to "张妈妈")
    put("bindings", "accountId" to "pa1", "studentId" to "st1", "relation" to "父亲")
    put("classes", "id" to "cl1", "name" to "周六少儿班", "courseId" to "co1", "campusId" to "cp1", "classroom" to "A教室",
        "scheduleText" to "周六 10:00-11:30", "coachIds" to ids("ch1"), "studentIds" to ids("st1", "st3"))
    put("classes", "id" to "cl2", "name" to "周日提高班", "courseId" to "co1", "campusId" to "cp1", "classroom" to "B教室",
        "scheduleText" to "周日 16:00-17:30", "coachIds" to ids("ch1", "ch2"), "studentIds" to ids("st2", "st3"))
    put("classes", "id" to "cl3", "name" to "散打基础班", "courseId" to "co3", "campusId" to "cp2", "classroom" to "C教室",
        "scheduleText" to "周三 18:00-19:30", "coachIds" to ids("ch3"), "studentIds" to ids("st4"))
    var n = 0 // se1..se4 cl1 (-7, today, +1, +7), se5..se7 cl2 (-6, today, +2), se8..se10 cl3 (-5, today, +3)
    for ((cls, hour, days) in listOf(Triple("cl1", 10, listOf(-7L, 0L, 1L, 7L)), Triple("cl2", 16, listOf(-6L, 0L, 2L)), Triple("cl3", 18, listOf(-5L, 0L, 3L))))
        for (d in days) put("sessions", "id" to "se${++n}", "classId" to cls, "startAt" to at(d, hour), "endAt" to at(d, hour + 1, 30), "status" to "SCHEDULED")
    for ((se, st, status) in listOf(Triple("se1", "st1", "PRESENT"), Triple("se1", "st3", "LATE"), Triple("se5", "st2", "PRESENT"), Triple("se5", "st3", "ABSENT")))
        put("attendance", "sessionId" to se, "studentId" to st, "status" to status, "consumed" to if (status == "ABSENT") 0 else 1)
    val validTo = wall(180, 0).take(10)
    for (r in listOf(listOf("as1", "st1", "co1", 12, 48, 1, 4), listOf("as2", "st1", "co2", 8, 10, 0, null), listOf("as3", "st2", "co1", 3, 48, 0, 4),
        listOf("as4", "st3", "co1", 2, 24, 1, 4), listOf("as5", "st4", "co3", 20, 24, 0, 4)))
        put("assets", "id" to r[0], "studentId" to r[1], "courseId" to r[2], "remainLessons" to r[3], "totalLessons" to r[4],
            "unlimited" to false, "consumePerSign" to 1, "validTo" to validTo, "leaveUsed" to r[5], "leaveQuota" to r[6])
    put("leaves", "id" to "lv1", "studentId" to "st1", "assetId" to "as1", "startAt" to at(-10, 0), "endAt" to at(-10, 23, 59),
        "reason" to "家中有事", "status" to "APPROVED", "createdAt" to at(-12, 9))
    put("leaves", "id" to "lv2", "studentId" to "st3", "assetId" to "as4", "startAt" to at(1, 0), "endAt" to at(1, 23, 59),
        "reason" to "感冒请假", "status" to "PENDING", "createdAt" to at(0, 8))
    put("bookings", "id" to "bk1", "studentId" to "st1", "coachId" to "ch1", "assetId" to "as2", "courseId" to "co2",
        "startAt" to at(1, 15), "endAt" to at(1, 16), "status" to "BOOKED", "remark" to "想练习腿法")
    put("homeworks", "id" to "hw1", "classId" to "cl1", "coachId" to "ch1", "title" to "压腿练习", "content" to "每天压腿10分钟，拍照上传", "dueAt" to at(3, 21))
    put("homeworks", "id" to "hw2", "classId" to "cl1", "coachId" to "ch1", "title" to "马步桩", "content" to "马步3组，每组1分钟", "dueAt" to at(-3, 21), "createdAt" to at(-8, 12))
    put("submissions", "id" to "sb1", "homeworkId" to "hw2", "studentId" to "st1", "content" to "已完成", "status" to "GRADED",
        "grade" to "EXCELLENT", "remark" to "动作标准", "submittedAt" to at(-4, 20))
    put("submissions", "id" to "sb2", "homeworkId" to "hw1", "studentId" to "st3", "content" to "压腿完成", "status" to "SUBMITTED", "submittedAt" to at(0, 7))
    put("comments", "studentId" to "st1", "coachId" to "ch1", "sessionId" to "se1", "rating" to 5, "content" to "进步明显，继续保持", "createdAt" to at(-7, 12))
    put("growth", "studentId" to "st1", "coachId" to "ch1", "title" to "教练速记", "content" to "今天练习很认真", "recordedAt" to at(-7, 12))
    put("assessments", "studentId" to "st1", "coachId" to "ch1", "type" to "PHYSICAL", "typeLabel" to "体测", "title" to "春季体测",
        "score" to 86, "result" to "良好", "level" to "", "remark" to "柔韧性提升明显", "assessedAt" to at(-20, 10))
    put("albums", "id" to "al1", "title" to "春季汇演", "studentIds" to ids("st1", "st2", "st3"),
        "photos" to arr(listOf(obj("url" to "/media/img/show1.png", "caption" to "合影"), obj("url" to "/media/img/show2.png", "caption" to ""))))
    fun item(id: String, name: String, type: String, unit: Int, size: Int = 1) = obj("id" to id, "name" to name, "itemType" to type,
        "unitFee" to unit, "fee" to unit / size, "groupSize" to if (type == "GROUP") size else null,
        "needPartner" to (type == "DUEL"), "partnerSize" to if (type == "DUEL") size else null)
    put("competitions", "id" to "ev1", "name" to "春季武术锦标赛", "status" to "OPEN", "nature" to "MATCH", "placeName" to "市体育馆",
        "address" to "体育路2号", "startAt" to at(30, 12), "endAt" to at(31, 12), "signupStart" to wall(-5, 9), "signupEnd" to wall(20, 18),
        "gatherAt" to wall(30, 7, 30), "gatherPlace" to "总校门口", "notice" to "请携带身份证原件", "safetyNotice" to "参赛须购买保险，注意安全",
        "feeReg" to 100, "feeTravel" to 80, "feeVehicle" to 20, "feeMeal" to 60, "feeLodging" to 200, "feeInsurance" to 30,
        "feeSubsidy" to 50, "enableTravel" to true, "enableMeal" to true, "enableLodging" to true,
        "items" to arr(listOf(item("it1", "长拳", "PERSONAL", 200), item("it2", "集体拳", "GROUP", 1000, 10), item("it3", "对练", "DUEL", 300, 2))))
    put("competitions", "id" to "ev2", "name" to "少儿武术汇演", "status" to "OPEN", "nature" to "SHOW", "placeName" to "文化中心",
        "address" to "文化路5号", "startAt" to at(14, 12), "endAt" to at(14, 12), "signupStart" to wall(-10, 9), "signupEnd" to wall(10, 18),
        "gatherAt" to wall(14, 8), "gatherPlace" to "文化中心东门", "notice" to "统一穿着馆服", "safetyNotice" to "家长陪同",
        "feeReg" to 50, "enableTravel" to false, "enableMeal" to false, "enableLodging" to false,
        "items" to arr(listOf(item("it4", "个人展示", "PERSONAL", 80))))
    put("competitions", "id" to "ev3", "name" to "夏季邀请赛", "status" to "OPEN", "nature" to "MATCH", "placeName" to "省体育中心",
        "startAt" to at(60, 12), "endAt" to at(61, 12), "signupStart" to wall(10, 9), "signupEnd" to wall(40, 18), "signupNotStarted" to true,
        "feeReg" to 120, "items" to arr(listOf(item("it5", "南拳", "PERSONAL", 200))))
    put("regs", "id" to "rg1", "eventId" to "ev2", "studentId" to "st1", "status" to "APPROVED", "itemIds" to ids("it4"),
        "travelMode" to "SELF", "mealMode" to "SELF", "lodgingMode" to "NONE", "createdBy" to "parent")
    put("regs", "id" to "rg2", "eventId" to "ev1", "studentId" to "st3", "status" to "PENDING", "itemIds" to ids("it1"),
        "travelMode" to "TEAM", "mealMode" to "TEAM", "lodgingMode" to "NONE", "buyInsurance" to true, "createdBy" to "coach")
    put("regs", "id" to "rg3", "eventId" to "ev1", "studentId" to "st2", "status" to "OFFERED", "itemIds" to ids("it1"),
        "travelMode" to "SELF", "mealMode" to "SELF", "lodgingMode" to "NONE", "createdBy" to "parent")
    put("contracts", "id" to "ct1", "studentId" to "st1", "title" to "学员培训合同", "status" to "PENDING",
        "content" to "甲方：总校\n乙方：张小明监护人\n一、课程：少儿武术48课时。\n二、双方按约履行。")
    put("contracts", "id" to "ct2", "studentId" to "st1", "title" to "课程补充协议", "status" to "SIGNED", "signerName" to "张爸爸",
        "signedAt" to at(-30, 10), "content" to "补充约定：请假需提前一天申请。")
    put("campaigns", "id" to "cg1", "name" to "暑期续费立减", "subtitle" to "续费立减100元", "type" to "RENEW", "startAt" to wall(-5, 0),
        "endAt" to wall(60, 0), "hasCoupon" to true, "couponName" to "续费立减券", "discountValue" to 100, "coverUrl" to "/media/img/cg1.png")
    put("campaigns", "id" to "cg2", "name" to "老带新有礼", "subtitle" to "推荐好友报名送礼品", "type" to "REFERRAL", "startAt" to wall(-5, 0),
        "endAt" to wall(90, 0), "hasCoupon" to false, "coverUrl" to "/media/img/cg2.png")
    put("gifts", "id" to "gf1", "name" to "运动水杯", "type" to "GIFT", "description" to "馆徽定制", "stock" to 10, "pointsCost" to 50, "coverUrl" to "/media/img/gf1.png")
    put("gifts", "id" to "gf2", "name" to "50元课程券", "type" to "COUPON", "description" to "续费可用", "stock" to -1, "faceValue" to 50, "pointsCost" to 100)
    put("gifts", "id" to "gf3", "name" to "免费体测一次", "type" to "PERK", "description" to "到前台预约", "stock" to 5, "pointsCost" to 30)
    put("coupons", "id" to "cu1", "studentId" to "st1", "name" to "新学员立减券", "discountValue" to 50, "validTo" to wall(90, 0).take(10), "status" to "UNUSED")
    put("arrears", "id" to "ar1", "studentId" to "st1", "title" to "春季学费尾款", "orderNo" to "O2024001", "amount" to 300, "remark" to "请在开课前缴清")
    put("arrears", "id" to "ar2", "studentId" to "st1", "title" to "装备费", "orderNo" to "O2024002", "amount" to 120, "remark" to "")
    put("paymentQrs", "campusId" to "cp1", "name" to "微信收款码", "tip" to "付款时备注学员姓名", "imageUrl" to "/media/qr/cp1-wechat.png")
    put("paymentQrs", "campusId" to "cp1", "name" to "支付宝收款码", "tip" to "付款时备注学员姓名", "imageUrl" to "/media/qr/cp1-alipay.png")
    put("paymentQrs", "campusId" to "cp2", "name" to "微信收款码", "tip" to "", "imageUrl" to "/media/qr/cp2-wechat.png")
    put("lineageBranches", "id" to "lb1", "name" to "北派", "styleIntro" to "北派重腿法，舒展大方。")
    put("lineageBranches", "id" to "lb2", "name" to "南派", "styleIntro" to "南派重拳法，步稳势烈。")
    for (r in listOf(listOf("lp1", "陈祖师", "第一代", "lb1", "", "开宗立派，传艺四方。"), listOf("lp2", "刘大师", "第二代", "lb1", "lp1", "继承师门，广收门徒。"),
        listOf("lp3", "王师傅", "第三代", "lb1", "lp2", ""), listOf("lp4", "黄师傅", "第二代", "lb2", "lp1", "南下传艺。")))
        put("lineagePersons", "id" to r[0], "name" to r[1], "generationText" to r[2], "branchId" to r[3], "parentId" to r[4],
            "intro" to r[5], "courtesyName" to "", "hometown" to "河北", "avatar" to "")
    notify("parent", "st1", "course", "上课提醒", "今天 10:00 周六少儿班，请准时到馆", obj("createdAt" to at(0, 7)))
    notify("parent", "st1", "pay", "缴费提醒", "春季学费尾款待缴 ¥300", obj("createdAt" to at(-2, 9)))
    notify("coach", "ch1", "leave", "请假申请", "李小虎 申请请假：感冒请假", obj("createdAt" to at(0, 8)))
    notify("coach", "ch1", "homework", "作业待批改", "李小虎 提交了作业：压腿练习", obj("createdAt" to at(0, 7)))
}
