/*
 * Drives the parent lineage screens end to end: the list loads all persons, narrows by branch
 * spinner and keyword, and a list row or disciple row opens ParentLineagePersonActivity for that
 * person, whose page can lead on to the next one. An unknown personId closes the person page with
 * a toast. All checks read rendered text, so the expected strings follow the backend's lineage
 * data of four persons.
 */
package com.ixtenor.parent

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Lineage branches and search, and a person's page with its chain and disciples. */
class LineageTest : AppTest() {
    /**
     * Returns a TextView's current text as a plain String so it can be compared with literals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun searchByBranchAndKeywordThenWalkThePages() {
        val page = start(ParentLineageActivity::class.java)
        // Loading is asynchronous, so the test waits until the title reports all four persons
        // before applying any filter.
        waitUntil("all persons") { page.text(R.id.lineageSectionTitle) == "谱册 · 4 人" }
        // Branch entry 1 together with keyword 刘 is expected to leave exactly one person, as the
        // next wait checks.
        page.findViewById<Spinner>(R.id.lineageBranch).setSelection(1)
        page.findViewById<TextView>(R.id.lineageKeyword).text = "刘"
        page.findViewById<View>(R.id.lineageSearchBtn).performClick()
        waitUntil("one found") { page.text(R.id.lineageSectionTitle) == "谱册 · 1 人" }
        assertEquals("北派重腿法，舒展大方。", texts(page.findViewById(R.id.lineageIntro)))
        val list = page.findViewById<ViewGroup>(R.id.lineageList)
        // The row's texts come joined by newlines: generation marker, name, generation, branch and
        // origin, and disciple count.
        assertEquals("二\n刘大师\n第二代\n北派 · 河北\n入室弟子 1 人", texts(list))
        list.getChildAt(0).performClick()
        // The row click is expected to start the person page, which startNext hands back.
        val person = startNext()
        waitUntil("person page") { person.text(R.id.personTitle) == "刘大师" }
        assertEquals("北派 · 第二代", person.text(R.id.personSubtitle))
        assertEquals("籍贯 河北\n继承师门，广收门徒。", person.text(R.id.personIntro))
        // Only the top of the chain is pinned: it begins with the first-generation ancestor 陈祖师.
        assertTrue(texts(person.findViewById(R.id.personAncestry)).startsWith("一\n上承\n陈祖师"))
        assertEquals("入室弟子 · 1", person.text(R.id.discipleSectionTitle))
        person.findViewById<ViewGroup>(R.id.personDisciples).getChildAt(0).performClick()
        val disciple = startNext()
        waitUntil("disciple page") { disciple.text(R.id.personTitle) == "王师傅" }
        // 王师傅 has no disciples, so the empty-state view is shown instead of rows.
        assertEquals(View.VISIBLE, disciple.findViewById<View>(R.id.discipleEmpty).visibility)
    }

    @Test
    fun noMatchAndUnknownPerson() {
        val page = start(ParentLineageActivity::class.java)
        waitUntil("all persons") { page.text(R.id.lineageSectionTitle) == "谱册 · 4 人" }
        page.findViewById<TextView>(R.id.lineageKeyword).text = "无此人"
        page.findViewById<View>(R.id.lineageSearchBtn).performClick()
        waitUntil("empty") { page.findViewById<View>(R.id.lineageEmpty).visibility == View.VISIBLE }
        assertEquals("暂无结果，可换分支或关键词再查阅", page.text(R.id.lineageEmpty))
        // personId lp9 is not expected to exist, so the page finishes itself and toasts 谱员不存在
        // rather than showing an empty person.
        val gone = start(ParentLineagePersonActivity::class.java,
            android.content.Intent(app, ParentLineagePersonActivity::class.java).putExtra("personId", "lp9"))
        waitUntil("closed") { gone.isFinishing }
        assertEquals("谱员不存在", ShadowToast.getTextOfLatestToast())
    }
}
