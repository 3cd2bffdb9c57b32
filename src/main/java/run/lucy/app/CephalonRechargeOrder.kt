/*
 * Builds a recharge order from a JSON response whose order object may be nested, and whose fields
 * may appear under several alternative key names.
 */
package run.lucy.app

import org.json.JSONObject

data class CephalonRechargeOrder(
    val orderId: String?,
    val serialNumber: String?,
    val status: String?,
    val productId: String?,
    val paymentParams: PaymentParams?
) {
    companion object {
        fun fromJson(payload: JSONObject): CephalonRechargeOrder {
            // When no nested order object is found, the fields are read from the top-level payload
            // itself.
            val source = nestedOrderPayload(payload) ?: payload
            return CephalonRechargeOrder(
                orderId = source.firstString("id", "order_id", "transfer_order_id", "transferOrderID"),
                serialNumber = source.firstString("serial_number", "serialNumber"),
                status = source.firstString("status", "state", "result"),
                productId = source.firstString("product_id", "productID", "productId", "apple_product_id", "appleProductID"),
                paymentParams = source.optJSONObjectStrictOrNull("payment_params", "充值订单响应")?.let { PaymentParams.fromJson(it) }
            )
        }

        private fun nestedOrderPayload(payload: JSONObject): JSONObject? {
            // Keys are tried in this order and the first one holding a JSON object wins; a value
            // of any other type at these keys is skipped.
            listOf("order", "transfer_order", "transferOrder").forEach { key ->
                val value = payload.opt(key)
                if (value is JSONObject) return value
            }
            // If "edges" is an object, the same key search repeats inside it, so nested edges
            // objects are followed at any depth.
            val edges = payload.opt("edges")
            if (edges is JSONObject) return nestedOrderPayload(edges)
            return null
        }
    }
}
