/*
 * Groups one asset id with its connect intent, relay URLs, and account and device ids.
 */
package run.lucy.app

data class ChatEdgeMediaAccess(
    val assetId: String,
    val intent: ConnectIntent,
    val relayUrls: List<String>,
    val accountId: String,
    val deviceId: String,
)
