package com.ixtenor.parent

import org.json.JSONArray

/** 课时资产：portal 中学员名下的课时卡（剩余 / 总课时、有效期、请假额度）。 */
class ParentAssetsActivity : ParentFormActivity() {
    override fun pageTitle() = "课时资产"
    override fun pageHint() = "剩余课时、有效期与请假额度，以前台核对为准"
    override fun submitLabel() = "刷新"

    override fun setupForm() {
        // The page has no inputs, so only the list and the refresh button show.
        setFormCardVisible(false)
    }

    override fun loadList() = withFreshPortal {
        // Cleared first so a refresh rebuilds the list instead of appending to it.
        formList.removeAllViews()
        val assets = ParentPortalCache.portal?.optJSONArray("assets") ?: JSONArray()
        if (assets.length() == 0) {
            setListTitle(null)
            addSectionCard("暂无课时资产", "报名缴费后课时卡会显示在这里，如有疑问请联系前台。")
            return@withFreshPortal
        }
        setListTitle("共 ${assets.length()} 张课时卡")
        for (i in 0 until assets.length()) {
            val a = assets.getJSONObject(i)
            val unlimited = ParentUtil.isUnlimitedAsset(a)
            val validTo = ParentUtil.validToShort(ParentUtil.text(a, "validTo"))
            addSectionCard(
                ParentUtil.text(a, "courseName", "课时卡"),
                buildString {
                    append("剩余 ${ParentUtil.remainLessonsText(a)} 课时")
                    append(" · 共 ${if (unlimited) "不限" else a.optInt("totalLessons", 0).toString()} 课时\n")
                    append("有效期至 ${validTo.ifBlank { "—" }}\n")
                    append(ParentUtil.leaveQuotaLabel(a))
                },
            )
        }
    }

    override fun onSubmit() = loadList()
}
