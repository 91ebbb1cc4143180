/*
 * Holds the latest portal snapshot as process-wide state; apply overwrites it from a response and
 * clear resets it.
 */
package com.ixtenor.parent

import org.json.JSONArray
import org.json.JSONObject

/** 家长端 portal 快照缓存（功能开关 + 绑定列表等）。 */
object ParentPortalCache {
    var portal: JSONObject? = null
    var bindings: JSONArray = JSONArray()
    var features: JSONObject = JSONObject()

    fun apply(data: JSONObject) {
        portal = data.optJSONObject("portal")
        bindings = data.optJSONArray("bindings") ?: JSONArray()
        // A response without features keeps the previous flags, while portal and bindings are
        // replaced.
        features = data.optJSONObject("features") ?: features
    }

    /**
     * Absent keys return the default, so a feature counts as on unless it is explicitly switched
     * off.
     */
    fun featureOn(key: String, default: Boolean = true): Boolean =
        if (features.has(key)) features.optBoolean(key, default) else default

    fun clear() {
        portal = null
        bindings = JSONArray()
        features = JSONObject()
    }
}
