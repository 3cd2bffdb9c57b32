/*
 * Turns a map of raw pricing fields into labeled metrics. It keeps only the four known price keys,
 * in a fixed order, and drops blank or zero values. displayText joins the title with the value
 * after passing it through withBrainValueUnit.
 */
package run.lucy.app

internal data class ConversationModelPricingMetric(
    val id: String,
    val title: String,
    val value: String
) {
    val displayText: String
        get() = "$title ${value.withBrainValueUnit()}"

    companion object {
        fun metrics(fields: Map<String, String>): List<ConversationModelPricingMetric> =
            listOfNotNull(
                metric("input_gpu_price", "输入", fields),
                metric("output_gpu_price", "输出", fields),
                metric("cache_create_price", "缓存创建", fields),
                metric("cache_hit_price", "缓存命中", fields)
            )

        private fun metric(
            id: String,
            title: String,
            fields: Map<String, String>
        ): ConversationModelPricingMetric? =
            fields[id]?.trim()?.takeIf(String::isNotEmpty)?.let { value ->
                if (value.toDoubleOrNull() == 0.0) {
                    null
                } else {
                    ConversationModelPricingMetric(id = id, title = title, value = value)
                }
            }
    }
}
