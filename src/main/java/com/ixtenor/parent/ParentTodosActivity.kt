package com.ixtenor.parent

import org.json.JSONObject

/** "我的待操作"——把 portal().todos 的事项集中在一处，点击直达对应办理页。 */
class ParentTodosActivity : ParentFormActivity() {

    override fun pageTitle() = "我的待操作"
    override fun pageHint() = "只需家长继续办理的事项（缴费、交作业等）；审批结果请看消息通知"
    override fun submitLabel() = "刷新"

    override fun setupForm() {
        btnSubmit.text = "刷新列表"
        addGuideCard("说明", listOf(
            "待办只放需要你继续操作的事，例如缴费、交作业",
            "请假/续费/转校等申请结果会发到「消息」，不进待办",
            "赛事报名通过后，待缴费会出现在这里"
        ))
    }

    override fun loadList() = withFreshPortal({
        // Clearing first keeps repeated refreshes from stacking duplicate cards.
        formList.removeAllViews()
        val portal = ParentPortalCache.portal
        val arr = portal?.optJSONArray("todos")
        if (arr == null || arr.length() == 0) {
            setListTitle(null)
            addSectionCard("当前没有待操作", "缴费、交作业、待签合同等需要你继续办理的事项会显示在这里。")
            return@withFreshPortal
        }
        setListTitle("待闭环 ${arr.length()} 项")
        var i = 0
        while (i < arr.length()) {
            val t = arr.getJSONObject(i)
            val action = ParentUtil.text(t, "action")
            // An unknown action still gets a card with the generic badge, but openTodo ignores it,
            // so its button does nothing.
            val badge = when (action) {
                "pay" -> "缴费"
                "homework" -> "作业"
                "leave" -> "请假"
                "renew" -> "续费"
                "transfer" -> "调班"
                "contract" -> "合同"
                "competition" -> "赛事"
                else -> "待办"
            }
            addSectionCard(
                ParentUtil.text(t, "title", "待办"),
                ParentUtil.text(t, "subtitle").ifBlank { "点「去办理」继续完成" },
                "去办理",
                { openTodo(t) },
                badge
            )
            i++
        }
    })

    override fun onSubmit() {
        loadList()
    }

    fun openTodo(t: JSONObject) {
        // Only homework and contract pass refId as an extra; the other actions open their screen
        // without naming the item.
        when (ParentUtil.text(t, "action")) {
            "pay" -> startActivity(android.content.Intent(this, ParentPayActivity::class.java))
            "homework" -> startActivity(
                android.content.Intent(this, ParentHomeworkActivity::class.java)
                    .putExtra("homeworkId", ParentUtil.text(t, "refId"))
                    .putExtra("homeworkTitle", ParentUtil.text(t, "title"))
            )
            "leave" -> startActivity(android.content.Intent(this, ParentLeaveActivity::class.java))
            "renew" -> startActivity(android.content.Intent(this, ParentRenewActivity::class.java))
            "transfer" -> startActivity(android.content.Intent(this, ParentTransferActivity::class.java))
            "contract" -> startActivity(
                android.content.Intent(this, ParentContractDetailActivity::class.java)
                    .putExtra("contractId", ParentUtil.text(t, "refId"))
            )
            "competition" -> startActivity(
                android.content.Intent(this, ParentCompetitionsActivity::class.java)
            )
            else -> {}
        }
    }
}
