/*
 * Ranks competition registration JSON into four buckets: approved and settled first, then approved
 * with money still owed, then pending approval, then everything else. Comparison uses the bucket
 * number only, so two registrations in the same bucket tie.
 */
package com.ixtenor.parent

import org.json.JSONObject

internal class CompetitionPriorityComparator : Comparator<JSONObject> {
    private fun priority(registration: JSONObject): Int {
        // An explicit remain key wins; without it the balance is receivable minus paidAmount, so
        // receivable 300 and paidAmount 300 gives 0.
        val remain = if (registration.has("remain")) {
            registration.optDouble("remain", 0.0)
        } else {
            registration.optDouble("receivable", 0.0) - registration.optDouble("paidAmount", 0.0)
        }
        val payStatus = registration.optString("payStatus").uppercase()
        val approval = registration.optString("status").uppercase()
        val approved = approval in setOf("APPROVED", "OFFERED", "DONE")
        val needsAction = remain > 0.01 && payStatus !in setOf("PAID", "REFUNDED") && approved
        // The 0.01 threshold means a remain of 0.005 counts as settled, while 0.02 with payStatus
        // UNPAID and status APPROVED lands in bucket 1.
        val settled = remain <= 0.01 || payStatus == "PAID"
        return when {
            settled && approved -> 0
            needsAction -> 1
            approval == "PENDING" -> 2
            else -> 3
        }
    }

    override fun compare(a: JSONObject, b: JSONObject): Int {
        return priority(a).compareTo(priority(b))
    }
}
