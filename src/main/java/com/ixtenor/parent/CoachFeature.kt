/*
 * Lists the coach features, each with its display title; the competitions screen reads
 * COMPETITIONS.title for its header.
 */
package com.ixtenor.parent

enum class CoachFeature(val title: String) {
    STUDENTS("学员"),
    CLASSES("班级"),
    SCHEDULE("课表"),
    ATTENDANCE("上课记录"),
    RENEWAL("续费提醒"),
    LEADS("意向学员"),
    TRIALS("试听记录"),
    HOMEWORK("课后作业"),
    HOMEWORK_GRADE("作业批改"),
    DASHBOARD("数据看板"),
    LEAVES("请假审批"),
    BOOKINGS("约课确认"),
    COMPETITIONS("带队赛事"),
    ASSESSMENTS("体测测评"),
    GROWTH("成长速记"),
    MESSAGES("消息中心"),
    ASSIST("活动协助"),
}
