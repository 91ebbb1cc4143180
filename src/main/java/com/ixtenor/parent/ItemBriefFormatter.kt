/*
 * Renders the array item at an index as its name, then ¥, then its fee formatted by
 * ParentUtil.money, with the fee defaulting to 0.
 */
package com.ixtenor.parent

import org.json.JSONArray

internal class ItemBriefFormatter(private val items: JSONArray) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence {
        val it = items.getJSONObject(i)
        return "${it.optString("name")}¥${ParentUtil.money(it.optDouble("fee", 0.0))}"
    }
}
