/*
 * Lists four Wi-Fi switch states: idle, pending, succeeded and failed.
 */
package run.lucy.app.ui.device

internal enum class DeviceConnectivityWiFiSwitchState {
    Idle,
    Pending,
    Succeeded,
    Failed,
}
