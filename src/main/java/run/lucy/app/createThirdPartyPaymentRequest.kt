/*
 * Starts a third-party payment for an existing order, whose id goes into the request path, and
 * parses the reply.
 */
package run.lucy.app

import android.util.Log
import org.json.JSONObject

internal suspend fun CephalonClient.createThirdPartyPaymentRequest(
    paymentType: String,
    orderId: String,
    tokenType: String,
    accessToken: String,
): ThirdPartyPaymentResponse {
    val body = JSONObject()
        .put("type", paymentType)
        .put("scene", "app")
    Log.i("CephalonClient", "[Payment] createThirdPartyPayment orderId=$orderId type=$paymentType")
    val json = perform(
        path = "/v1/orders/transfers/$orderId/third-party",
        method = "POST",
        body = body,
        authorization = "$tokenType $accessToken",
    )
    // Only the first 300 characters of the reply reach the log; the full JSON is still parsed
    // below.
    Log.i("CephalonClient", "[Payment] third-party response: ${json.toString().take(300)}")
    return ThirdPartyPaymentResponse.fromJson(json)
}
