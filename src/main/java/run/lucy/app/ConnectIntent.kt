/*
 * Parses a connect-intent JSON payload into the device, account, requester install and peer
 * identifiers plus an optional ticket.
 */
package run.lucy.app

import org.json.JSONObject

data class ConnectIntent(
    val deviceId: String,
    val accountId: String,
    val requesterInstallId: String,
    val peerId: String,
    val ticket: String?,
) {
    companion object {
        /**
         * Reads four fields with requiredNonBlankString and the ticket with optStringStrictOrNull,
         * giving each helper the same context label; only ticket may be null.
         */
        fun fromJson(payload: JSONObject): ConnectIntent {
            return ConnectIntent(
                deviceId = payload.requiredNonBlankString("device_id", "服务连接 connect intent 响应"),
                accountId = payload.requiredNonBlankString("account_id", "服务连接 connect intent 响应"),
                requesterInstallId = payload.requiredNonBlankString("requester_install_id", "服务连接 connect intent 响应"),
                peerId = payload.requiredNonBlankString("peer_id", "服务连接 connect intent 响应"),
                ticket = payload.optStringStrictOrNull("ticket", "服务连接 connect intent 响应"),
            )
        }
    }
}
