/*
 * Sends an app id and operation as a device.apps.lifecycle request through the relay and builds a
 * lifecycle result from the record in the reply's payload.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

internal suspend fun MediaDataPlaneClient.applyDeviceAppLifecycle(
    appId: String,
    operation: String,
    intent: ConnectIntent,
    relayUrls: List<String>,
): DeviceAppLifecycleResult {
    return try {
        val request = JSONObject()
            .put("app_id", appId)
            .put("operation", operation)
        val response = sendJsonRequest(
            intent,
            relayUrls,
            "device.apps.lifecycle",
            request,
            "\u8bbe\u5907\u5e94\u7528\u64cd\u4f5c\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
            true,
        )
        val payload = response.getJSONObject("payload")
        // requestedAtMilliseconds comes from the local clock after the reply is parsed, not from
        // any time sent by the relay.
        DeviceAppLifecycleResult(
            record = deviceAppRecordFromJson(payload.getJSONObject("record")),
            requestedAtMilliseconds = System.currentTimeMillis(),
        )
    } catch (error: HermesTransportUnavailableException) {
        // Transport failures pass through unchanged; only JSON and argument errors become
        // deviceAppsLifecycleUnavailable().
        throw error
    } catch (_: JSONException) {
        throw deviceAppsLifecycleUnavailable()
    } catch (_: IllegalArgumentException) {
        throw deviceAppsLifecycleUnavailable()
    }
}
