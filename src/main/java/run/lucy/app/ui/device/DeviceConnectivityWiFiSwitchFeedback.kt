/*
 * Pairs a Wi-Fi switch state with message text that may be null.
 */
package run.lucy.app.ui.device

internal data class DeviceConnectivityWiFiSwitchFeedback(
    val state: DeviceConnectivityWiFiSwitchState,
    val message: String?,
)
