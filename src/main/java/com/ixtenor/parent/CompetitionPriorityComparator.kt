package com.ixtenor.parent

import org.json.JSONObject

internal class CompetitionPriorityComparator : Comparator<JSONObject> {
    private fun priority(roi: JSONObject): Int {
        // Without "remain", the balance is receivable minus paidAmount, e.g. 300 − 200 = 100.
        val remain = if (roi.has("remain")) {
            roi.optDouble("remain", 0.0)
        } else {
            roi.optDouble("receivable", 0.0) - roi.optDouble("paidAmount", 0.0)
        }
        val payStatus = roi.optString("payStatus").uppercase()
        val approval = roi.optString("status").uppercase()
        val approved = approval in setOf("APPROVED", "OFFERED", "DONE")
        // The 0.01 margin treats floating-point leftovers as settled.
        val needsAction = remain > 0.01 && payStatus !in setOf("PAID", "REFUNDED") && approved
        val pendingPay = remain <= 0.01 || payStatus == "PAID"
        // Approved and settled rank first, then approved with a balance owed, then PENDING, then
        // everything else.
        return when {
            pendingPay && approved -> 0
            needsAction -> 1
            approval == "PENDING" -> 2
            else -> 3
        }
    }

    override fun compare(a: JSONObject, b: JSONObject): Int {
        val pa = priority(a)
        val pb = priority(b)
        if (pa != pb) return pa.compareTo(pb)
        // Equal ranks return 0 so a tie-breaker can be chained after this.
        return 0
    }
}
