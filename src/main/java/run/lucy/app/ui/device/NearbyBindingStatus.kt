/*
 * Holds status text; isError, showProgress and icon are optional and default to false, false and
 * Info.
 */
package run.lucy.app.ui.device

data class NearbyBindingStatus(
    val text: String,
    val isError: Boolean = false,
    val showProgress: Boolean = false,
    val icon: DeviceIconKind = DeviceIconKind.Info,
)
