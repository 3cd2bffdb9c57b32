// Stand-in for the control plane (`https://control-plane.example/v1/control/...`), the server that
// commands the user's devices. It is NOT the real service: a plain replacement written from the
// app's ControlPlaneClient, answering the account's devices with presence and connect intents that
// point at the device-agent stand-in (ticket `lucy-stub-agent:<host>:<port>` from the system property
// `lucy.stubs.agent`, peer id = device id). Devices and sessions are those of the user-centre stand-in.
package run.lucy.stubs

import org.json.JSONArray
import org.json.JSONObject

internal class ControlPlaneStandIn(private val userCentre: UserCentreStandIn, private val log: (String) -> Unit) {

    fun handle(request: StandInRequest): StandInAnswer {
        val userId = userCentre.userIdOfToken(request.bearerToken)
            ?: throw StandInFailure(401, 401, "unauthorized: unknown or expired token")
        val segments = request.path.trim('/').split('/') // v1, control, ...
        val now = System.currentTimeMillis()
        return when {
            request.method == "GET" && segments.size == 5 && segments[2] == "accounts" && segments[4] == "devices" -> {
                if (segments[3] != userId) throw StandInFailure(403, 403, "forbidden: token belongs to another account")
                val devices = userCentre.devicesOf(userId).map { userCentre.deviceJson(it, now) }
                StandInAnswer(200, JSONObject().put("account_id", userId).put("devices", JSONArray(devices)))
            }
            request.method == "POST" && segments.size == 5 && segments[2] == "devices" && segments[4] == "connect-intent" -> {
                val body = request.json()
                val device = userCentre.devicesOf(userId).firstOrNull { it.deviceId == segments[3] }
                    ?: throw StandInFailure(404, 404, "device ${segments[3]} is not bound to this account")
                val installId = body.text("requester_install_id") ?: throw StandInFailure(400, 400, "requester_install_id missing")
                val intent = JSONObject().put("device_id", device.deviceId).put("account_id", userId)
                    .put("requester_install_id", installId).put("peer_id", device.deviceId)
                    .put("relay_urls", JSONArray(listOf(StandIns.RELAY_URL)))
                    .put("expires_at_ms", now + 5 * 60_000)
                // Without a running device agent there is nothing to connect to: no ticket.
                StandIns.agentAddress()?.let { intent.put("ticket", StandIns.ticketFor(it)) }
                log("control-plane: connect intent for ${device.deviceId} by $installId (agent ${StandIns.agentAddress() ?: "not running"})")
                StandInAnswer(200, intent)
            }
            else -> throw StandInFailure(404, 404, "no such endpoint: ${request.method} ${request.path}")
        }
    }
}
