package com.ixtenor.parent

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ParentTodosTest : AppTest() {
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun eachTodoOpensItsPage() {
        loginParent()
        val page = start(ParentTodosActivity::class.java)
        waitUntil("todos") { "待闭环 5 项" in texts(page) }
        assertTrue(texts(page).contains("压腿练习\n作业\n截止"))
        val go = views(page.window.decorView).filter { it is TextView && it.text.toString() == "去办理" }
        val opened = go.map { it.performClick(); shadowOf(app).nextStartedActivity }
        assertEquals(listOf("ParentPayActivity", "ParentPayActivity", "ParentHomeworkActivity", "ParentContractDetailActivity",
            "ParentCompetitionsActivity"), opened.map { it.component!!.shortClassName.removePrefix(".") })
        assertEquals("ct1", opened[3].getStringExtra("contractId"))
        val homework = start(ParentHomeworkActivity::class.java, opened[2])
        assertEquals("hw1", opened[2].getStringExtra("homeworkId"))
        assertTrue(texts(homework).contains("提交作业") && texts(homework).contains("压腿练习"))
    }

    @Test
    fun portalErrorIsShownWithAnEmptyList() {
        loginParent("13800000002")
        val page = start(ParentTodosActivity::class.java)
        waitUntil("error") { page.findViewById<View>(R.id.formError).visibility == View.VISIBLE }
        assertEquals("请先绑定学员", page.findViewById<TextView>(R.id.formError).text.toString())
        assertTrue(texts(page).contains("当前没有待操作"))
    }
}
