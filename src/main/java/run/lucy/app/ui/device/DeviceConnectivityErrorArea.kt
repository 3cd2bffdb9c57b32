/*
 * Marks whether a connectivity error belongs to the Bluetooth or Wi-Fi part.
 */
package run.lucy.app.ui.device

enum class DeviceConnectivityErrorArea {
    Bluetooth,
    WiFi,
}
