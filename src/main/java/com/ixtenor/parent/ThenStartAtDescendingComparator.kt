/*
 * Wraps another comparator and breaks its ties by startAt in descending string order. A missing
 * startAt reads as empty, so it sorts last.
 */
package com.ixtenor.parent

import org.json.JSONObject

internal class ThenStartAtDescendingComparator(private val base: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        return b.optString("startAt").compareTo(a.optString("startAt"))
    }
}
