/*
 * Groups a connect intent with its relay URLs, account ID and media device ID.
 */
package run.lucy.app

data class DeviceDataPlaneTarget(
    val intent: ConnectIntent,
    val relayUrls: List<String>,
    val accountId: String,
    val mediaDeviceId: String,
)
