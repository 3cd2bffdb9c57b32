/*
 * Immutable record of one model usage, with every field kept as preformatted text.
 */
package run.lucy.app

data class CephalonModelUsageRecord(
    val id: String,
    val modelName: String,
    val invocationType: String,
    val createdAtText: String,
    val brainCostText: String
)
