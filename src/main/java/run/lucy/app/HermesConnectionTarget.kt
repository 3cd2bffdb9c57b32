/*
 * Builds a connection intent plus relay list from a registered device, returning null when the
 * device lacks a usable peer ID or ticket.
 */
package run.lucy.app

data class HermesConnectionTarget(
    val intent: ConnectIntent,
    /** Falls back to the supplied relay URLs when the device lists none. */
    val relayUrls: List<String>,
) {
    companion object {
        fun fromRegisteredDevice(
            device: RegisteredLucyDevice,
            requesterInstallId: String,
            fallbackRelayUrls: List<String>,
        ): HermesConnectionTarget? {
            // Peer ID and ticket are both trimmed first, so a whitespace-only value such as "  "
            // counts as missing and yields null.
            val peerId = device.peerId.trim().takeIf(String::isNotEmpty) ?: return null
            val ticket = device.ticket?.trim()?.takeIf(String::isNotEmpty) ?: return null
            // Device ID, account ID and the device's relay URLs are passed through untrimmed; only
            // peer ID and ticket are cleaned.
            return HermesConnectionTarget(
                intent = ConnectIntent(
                    deviceId = device.deviceId,
                    accountId = device.accountId,
                    requesterInstallId = requesterInstallId,
                    peerId = peerId,
                    ticket = ticket,
                ),
                relayUrls = device.relayUrls.ifEmpty { fallbackRelayUrls },
            )
        }
    }
}
