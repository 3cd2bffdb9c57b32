/*
 * Sends a request, authorised by a sudo password, that turns all Hermes permissions on or off,
 * then parses the reply's payload object into a status. Invalid input or a malformed reply becomes
 * a privileges-unavailable error, while transport-unavailable errors propagate unchanged.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

internal suspend fun MediaDataPlaneClient.setHermesAllPermissionsEnabled(
    enabled: Boolean,
    sudoPassword: String,
    accountId: String,
    requesterInstallId: String,
    intent: ConnectIntent,
    relayUrls: List<String>,
): HermesPrivilegeStatus {
    return try {
        // The password is trimmed before the blank check and before it is sent, so surrounding
        // spaces never reach the request.
        val password = sudoPassword.trim()
        require(accountId.isNotBlank()) { "invalid Hermes privilege request" }
        require(requesterInstallId.isNotBlank()) { "invalid Hermes privilege request" }
        require(password.isNotBlank()) { "invalid Hermes privilege request" }
        val requestPayload = JSONObject()
            .put("account_id", accountId)
            .put("requester_install_id", requesterInstallId)
            .put("enable_all_permissions", enabled)
            .put("sudo_password", password)
        val response = sendJsonRequest(
            intent = intent,
            relayUrls = relayUrls,
            kind = "runtime.hermes_privileges.set.v1",
            payload = requestPayload,
            failureMessage = "Hermes 权限暂时不可用，请稍后重试。",
        )
        // A reply without a payload object throws JSONException, which is mapped below.
        hermesPrivilegeStatusFromJson(response.getJSONObject("payload"))
    } catch (e: HermesTransportUnavailableException) {
        throw e
    } catch (_: JSONException) {
        throw hermesPrivilegesUnavailable()
    } catch (_: IllegalArgumentException) {
        throw hermesPrivilegesUnavailable()
    }
}
