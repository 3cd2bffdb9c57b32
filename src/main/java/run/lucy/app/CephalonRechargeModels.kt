/*
 * Helpers for recharge data: a list mapper for optional JSON arrays and a balance formatter.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

private fun <T> JSONArray?.toRechargeObjectList(parse: (JSONObject) -> T): List<T> {
    // A missing array yields an empty list, not null.
    if (this == null) return emptyList()
    return (0 until length()).map { parse(getJSONObject(it)) }
}

fun formattedBrainBalance(rawValue: String): String {
    val trimmed = rawValue.trim()
    if (trimmed.isEmpty()) return "0"
    val sign = if (trimmed.startsWith("-")) "-" else ""
    val unsigned = if (sign.isNotEmpty()) trimmed.drop(1) else trimmed
    val parts = unsigned.split(".", limit = 2)
    val whole = parts.firstOrNull() ?: "0"
    // Grouping works on the reversed digits, so "1234567" becomes "765,432,1" and reverses to
    // "1,234,567"; the sign and fraction are set aside first so they are not grouped.
    val groupedWhole = whole.reversed().chunked(3).joinToString(",").reversed()
    return sign + groupedWhole + if (parts.size > 1) ".${parts[1]}" else ""
}
