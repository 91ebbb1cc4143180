/*
 * Checks the to-do list of five items, and that each 去办理 link starts the matching page with the
 * record id it needs.
 */
package com.ixtenor.parent

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ParentTodosTest : FormScreenTest() {
    @Test
    fun eachTodoOpensItsPage() {
        loginParent()
        val page = start(ParentTodosActivity::class.java)
        waitUntil("todos") { "待闭环 5 项" in texts(page) }
        assertTrue(texts(page).contains("压腿练习\n作业\n截止"))
        // Each click starts one activity; nextStartedActivity pops it from Robolectric's queue, so
        // the list keeps the intents in row order.
        val opened = page.views().filter { it is TextView && it.text.toString() == "去办理" }
            .map { it.performClick(); shadowOf(app).nextStartedActivity }
        assertEquals(listOf("ParentPayActivity", "ParentPayActivity", "ParentHomeworkActivity", "ParentContractDetailActivity",
            "ParentCompetitionsActivity"), opened.map { it.component!!.shortClassName.removePrefix(".") })
        assertEquals("ct1", opened[3].getStringExtra("contractId"))
        assertEquals("hw1", opened[2].getStringExtra("homeworkId"))
        // Starting the homework page with the captured intent shows that hw1 loads its detail.
        val homework = start(ParentHomeworkActivity::class.java, opened[2])
        assertTrue(texts(homework).contains("提交作业") && texts(homework).contains("压腿练习"))
    }
}
