/*
 * Immutable value describing one pickable model: id, label, optional author, pricing text.
 */
package run.lucy.app

data class CephalonModelOption(
    val id: String,
    val displayName: String,
    val author: String?,
    val pricingSummary: String,
    val pricingDetails: String
)
