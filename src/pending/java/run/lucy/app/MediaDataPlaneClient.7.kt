package run.lucy.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

// Suspending calls of MediaDataPlaneClient that check and apply device updates, list device apps, apply
// app lifecycle changes and read or set Hermes privileges. Each call runs on the IO dispatcher. The
// members below are declared elsewhere in the class:
//   suspend fun sendJsonRequest(intent: ConnectIntent, relayUrls: List<String>, type: String, body: JSONObject, reason: String, closeResponse: Boolean = ..., onBackpressure: ((Any?) -> Unit)? = ...): JSONObject
//   fun JSONObject.optionalNonBlankString(name: String): String?
//   private fun JSONObject.optionalBoolean(name: String): Boolean?
//   private fun deviceUpdateCheckFromJson(payload: JSONObject): DeviceUpdateCheckSnapshot
//   private fun deviceAppListFromJson(payload: JSONObject): DeviceAppListSnapshot
//   fun hermesPrivilegeStatusFromJson(payload: JSONObject): HermesPrivilegeStatus
//   private fun deviceUpdateCheckUnavailable(): HermesTransportUnavailableException
//   private fun deviceUpdateApplyUnavailable(): HermesTransportUnavailableException
//   private fun deviceAppsListUnavailable(): HermesTransportUnavailableException
//   fun hermesPrivilegesUnavailable(): HermesTransportUnavailableException
class MediaDataPlaneClient {
    /**
     * Sends an empty body and parses the reply's "payload" object into a snapshot; a reply without
     * that object counts as unavailable.
     */
    suspend fun checkDeviceUpdate(intent: ConnectIntent, relayUrls: List<String>): DeviceUpdateCheckSnapshot =
        withContext(Dispatchers.IO) {
            try {
                val payload =
                    sendJsonRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        type = "device.update.check",
                        body = JSONObject(),
                        reason = "设备更新检查暂时不可用，请稍后重试。",
                    ).getJSONObject("payload")
                deviceUpdateCheckFromJson(payload)
            } catch (error: HermesTransportUnavailableException) {
                // Transport failures are rethrown unchanged so their own message survives; only
                // parse errors below are mapped to the check-specific unavailable error.
                throw error
            } catch (e: JSONException) {
                // A missing or mistyped "payload" object, or any field the parser rejects, ends up
                // here and is reported as the service being unavailable rather than as a parse
                // failure.
                throw deviceUpdateCheckUnavailable()
            } catch (e: IllegalArgumentException) {
                throw deviceUpdateCheckUnavailable()
            }
        }

    suspend fun applyDeviceUpdate(intent: ConnectIntent, relayUrls: List<String>): DeviceUpdateApplyResult =
        withContext(Dispatchers.IO) {
            try {
                val payload =
                    sendJsonRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        type = "device.update.apply",
                        body = JSONObject(),
                        reason = "设备更新暂时不可用，请稍后重试。",
                    ).getJSONObject("payload")
                // Each field falls back through alternative keys in order, so "message" wins over
                // "status_message" over "detail", and "accepted" over "ok" over "started"; if none
                // is present the value stays null rather than failing.
                DeviceUpdateApplyResult(
                    message =
                        payload.optionalNonBlankString("message")
                            ?: payload.optionalNonBlankString("status_message")
                            ?: payload.optionalNonBlankString("detail"),
                    accepted = payload.optionalBoolean("accepted") ?: payload.optionalBoolean("ok") ?: payload.optionalBoolean("started"),
                )
            } catch (error: HermesTransportUnavailableException) {
                throw error
            } catch (e: JSONException) {
                throw deviceUpdateApplyUnavailable()
            } catch (e: IllegalArgumentException) {
                throw deviceUpdateApplyUnavailable()
            }
        }

    /**
     * The response is closed after the payload is read, with default backpressure handling.
     */
    suspend fun listDeviceApps(intent: ConnectIntent, relayUrls: List<String>): DeviceAppListSnapshot =
        withContext(Dispatchers.IO) {
            try {
                val payload =
                    sendJsonRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        type = "device.apps.list",
                        body = JSONObject(),
                        reason = "设备应用列表暂时不可用，请稍后重试。",
                        closeResponse = true,
                    ).getJSONObject("payload")
                deviceAppListFromJson(payload)
            } catch (error: HermesTransportUnavailableException) {
                throw error
            } catch (e: JSONException) {
                throw deviceAppsListUnavailable()
            } catch (e: IllegalArgumentException) {
                throw deviceAppsListUnavailable()
            }
        }

    suspend fun applyDeviceAppLifecycle(
        intent: ConnectIntent,
        relayUrls: List<String>,
        appId: String,
        operation: String,
    ): DeviceAppLifecycleResult =
        withContext(Dispatchers.IO) {
            try {
                val payload =
                    sendJsonRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        type = operation,
                        body = JSONObject().put("app_id", appId),
                        reason = "设备应用生命周期操作暂时不可用，请稍后重试。",
                        closeResponse = operation == "device.app.delete",
                        onBackpressure = null,
                    ).getJSONObject("payload")
                // Unlike the update result, every field here is required: a blank or absent
                // "app_id" or "message", or a missing "operation", "status" or "ok", aborts the
                // whole result.
                DeviceAppLifecycleResult(
                    appId = payload.requireNonBlankString("app_id"),
                    operation = payload.getString("operation"),
                    status = payload.getString("status"),
                    message = payload.requireNonBlankString("message"),
                    ok = payload.getBoolean("ok"),
                )
            } catch (error: HermesTransportUnavailableException) {
                throw error
            } catch (e: JSONException) {
                // The lifecycle call reuses the app-list unavailable error, so a malformed
                // lifecycle reply surfaces to callers the same way as a failed app listing.
                throw deviceAppsListUnavailable()
            } catch (e: IllegalArgumentException) {
                throw deviceAppsListUnavailable()
            }
        }

    suspend fun fetchHermesPrivilegeStatus(
        intent: ConnectIntent,
        relayUrls: List<String>,
    ): HermesPrivilegeStatus =
        withContext(Dispatchers.IO) {
            try {
                val payload =
                    sendJsonRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        type = "runtime.hermes_privileges.status.v1",
                        body = JSONObject(),
                        reason = "Hermes 权限暂时不可用，请稍后重试。",
                        closeResponse = true,
                    ).getJSONObject("payload")
                hermesPrivilegeStatusFromJson(payload)
            } catch (error: HermesTransportUnavailableException) {
                throw error
            } catch (e: JSONException) {
                throw hermesPrivilegesUnavailable()
            } catch (e: IllegalArgumentException) {
                throw hermesPrivilegesUnavailable()
            }
        }

    suspend fun setHermesAllPermissionsEnabled(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        requesterInstallId: String,
        enabled: Boolean,
        sudoPassword: String,
    ): HermesPrivilegeStatus =
        withContext(Dispatchers.IO) {
            try {
                // The set request carries the sudo password in the request body, so this body and
                // the resulting payload should not be logged.
                val payload =
                    sendJsonRequest(
                        intent = intent,
                        relayUrls = relayUrls,
                        type = "runtime.hermes_privileges.set.v1",
                        body =
                            JSONObject()
                                .put("enabled", enabled)
                                .put("account_id", accountId)
                                .put("requester_install_id", requesterInstallId)
                                .put("sudo_password", sudoPassword),
                        reason = "Hermes 权限暂时不可用，请稍后重试。",
                        closeResponse = true,
                        onBackpressure = null,
                    ).getJSONObject("payload")
                // A successful set returns the same status shape as fetchHermesPrivilegeStatus, so
                // callers can refresh their view from the reply without a second request.
                hermesPrivilegeStatusFromJson(payload)
            } catch (error: HermesTransportUnavailableException) {
                throw error
            } catch (e: JSONException) {
                throw hermesPrivilegesUnavailable()
            } catch (e: IllegalArgumentException) {
                throw hermesPrivilegesUnavailable()
            }
        }

}
