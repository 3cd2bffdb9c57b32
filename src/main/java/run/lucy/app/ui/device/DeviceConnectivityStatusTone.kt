/*
 * Picks the tone of a connectivity status message: info, success or error.
 */
package run.lucy.app.ui.device

enum class DeviceConnectivityStatusTone {
    Info,
    Success,
    Error,
}
