// Backend stand-in: a replacement for the real server, for tests and local runs only. Not part of the app.
package com.ixtenor.backend

/**
 * Coach-only seed, run after seedShared by every reset(). For coach ch1 (coach01): leads ld1 due today, ld2 overdue,
 * ld3 later, ld5 with trial tr1 tomorrow, ld7 converted with attended trial tr2; ld4 in the pool; ld6 is ch2's. Assist
 * tasks at1 (marketing, open), at2 (marketing, done) and ev2 (the competition task of event ev2). Renewal alerts are
 * computed from the shared lesson cards (st2 3, st3 2 lessons left ≤ CoachRoutes.THRESHOLD).
 */
fun seedCoach(s: Store) {
    fun put(table: String, vararg p: Pair<String, Any?>) = s.add(table, obj(*p))
    fun follow(text: String, days: Long) = arr(listOf(obj("content" to text, "coachId" to "ch1", "createdAt" to at(days, 17))))
    for (r in listOf(
        listOf("ld1", "陈小宝", "13600000011", "FOLLOWING", "ch1", at(0, 18), "家长想了解周六班"),
        listOf("ld2", "周小乐", "13600000012", "FOLLOWING", "ch1", at(-2, 10), "约好回电未联系上"),
        listOf("ld3", "吴小飞", "13600000013", "PENDING", "ch1", at(3, 10), "地推登记"),
        listOf("ld4", "郑小安", "13600000014", "POOL", "", "", "官网留资"),
        listOf("ld5", "孙小美", "13600000015", "TRIAL_BOOKED", "ch1", at(1, 12), "已约试听"),
        listOf("ld6", "钱小多", "13600000016", "FOLLOWING", "ch2", at(0, 15), "李教练跟进"),
        listOf("ld7", "冯小雷", "13600000017", "CONVERTED", "ch1", "", "已报名周六班")))
        put("leads", "id" to r[0], "name" to r[1], "phone" to r[2], "status" to r[3], "ownerId" to r[4], "nextFollowAt" to r[5], "remark" to r[6],
            "source" to "教练录入", "campusId" to "cp1", "createdAt" to at(-9, 10), "follows" to if (r[3] == "POOL") null else follow(r[6] as String, -3))
    put("trials", "id" to "tr1", "leadId" to "ld5", "coachId" to "ch1", "scheduledAt" to at(1, 10), "remark" to "体验少儿武术")
    put("trials", "id" to "tr2", "leadId" to "ld7", "coachId" to "ch1", "scheduledAt" to at(-6, 10), "attended" to true, "result" to "已到", "remark" to "基础不错")
    val roles = arr(listOf("讲解", "体验引导", "登记"))
    fun checklist(vararg l: String) = arr(l.mapIndexed { i, t -> obj("id" to "c${i + 1}", "label" to t, "done" to false) })
    put("assistTasks", "id" to "at1", "coachId" to "ch1", "kind" to "marketing", "name" to "周末商场地推", "type" to "招生活动", "startAt" to at(2, 10),
        "place" to "万达广场一层", "assistNote" to "着馆服，10点前到场", "roles" to roles, "checklist" to checklist("领取宣传物料", "布置展台", "登记意向家长"), "phase" to "")
    put("assistTasks", "id" to "at2", "coachId" to "ch1", "kind" to "marketing", "name" to "开放日体验课", "type" to "体验活动", "startAt" to at(-5, 14),
        "place" to "总校大厅", "roles" to roles, "checklist" to checklist("准备体验器材", "带体验课"), "phase" to "DONE", "role" to "体验引导",
        "counts" to obj("parents" to 12, "trials" to 5, "intents" to 3), "summary" to "到场家长12组，3组有报名意向")
    CoachRoutes.competitionTask(s.get("competitions", "ev2"), "ch1")
    put("assessmentTypes", "id" to "PHYSICAL", "code" to "PHYSICAL", "label" to "体测", "defaultTitle" to "季度体测", "fields" to arr(listOf(
        obj("key" to "height", "label" to "身高", "unit" to "cm", "type" to "number"), obj("key" to "weight", "label" to "体重", "unit" to "kg", "type" to "number"),
        obj("key" to "flex", "label" to "坐位体前屈", "unit" to "cm", "type" to "number"), obj("key" to "jump", "label" to "立定跳远", "unit" to "cm", "type" to "number"))))
    put("assessmentTypes", "id" to "RANK", "code" to "RANK", "label" to "考级", "defaultTitle" to "段位考评", "fields" to arr(listOf(
        obj("key" to "routine", "label" to "套路", "unit" to "分", "type" to "number"), obj("key" to "basics", "label" to "基本功", "unit" to "分", "type" to "number"))))
    put("assessmentTypes", "id" to "CONTEST", "code" to "CONTEST", "label" to "阶段", "defaultTitle" to "阶段测评", "fields" to arr(listOf(
        obj("key" to "skill", "label" to "技术", "type" to "text"), obj("key" to "attitude", "label" to "态度", "type" to "text"))))
    notify("coach", "ch1", "lead", "意向跟进到期", "周小乐 的回访已逾期，陈小宝 今日待跟进", obj("createdAt" to at(0, 8)))
    notify("coach", "ch1", "assist", "活动协助邀请", "请确认参加「周末商场地推」", obj("createdAt" to at(-1, 9), "taskId" to "at1", "assistKind" to "marketing"))
}
