/*
 * Holds title and detail text with connected, connecting and error flags; isError defaults to
 * false.
 */
package run.lucy.app.ui.device

data class NearbyBindingSelectedDeviceStatus(
    val title: String,
    val detail: String,
    val isConnected: Boolean,
    val isConnecting: Boolean,
    val isError: Boolean = false,
)
