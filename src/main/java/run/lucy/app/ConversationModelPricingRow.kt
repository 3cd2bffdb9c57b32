/*
 * Parses a multi-line pricing description into rows. Each line is split on "·" into key=value
 * fields and handed to ConversationModelPricingMetric.metrics. A line becomes a row only if at
 * least one metric results.
 */
package run.lucy.app

internal data class ConversationModelPricingRow(
    val metrics: List<ConversationModelPricingMetric>
) {
    companion object {
        fun parse(details: String): List<ConversationModelPricingRow> =
            details.lineSequence().mapNotNull { parseLine(it) }.toList()

        private fun parseLine(line: String): ConversationModelPricingRow? {
            val fields = line.split("·")
                .mapNotNull { field ->
                    val parts = field.trim().split("=", limit = 2)
                    if (parts.size == 2) parts[0] to parts[1] else null
                }
                .toMap()
            val metrics = ConversationModelPricingMetric.metrics(fields)
            return if (metrics.isEmpty()) null else ConversationModelPricingRow(metrics)
        }
    }
}
