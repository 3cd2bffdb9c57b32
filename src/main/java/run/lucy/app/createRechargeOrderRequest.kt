/*
 * Posts a recharge order with the caller's authorization and builds a CephalonRechargeOrder from
 * the JSON reply.
 */
package run.lucy.app

import org.json.JSONObject

internal suspend fun CephalonClient.createRechargeOrderRequest(
    baseCepAmount: Int,
    paymentType: String,
    tokenType: String,
    accessToken: String,
): CephalonRechargeOrder {
    // The amount is sent as given, as an integer under "amount", and "scene" is always "app".
    val body = JSONObject()
        .put("amount", baseCepAmount)
        .put("type", paymentType)
        .put("scene", "app")
    val json = perform(
        path = "/v1/orders/transfers",
        method = "POST",
        body = body,
        authorization = "$tokenType $accessToken",
    )
    return CephalonRechargeOrder.fromJson(json)
}
