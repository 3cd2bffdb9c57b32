/*
 * Pairs title and detail text with an icon and tone; showProgress defaults to false.
 */
package run.lucy.app.ui.device

data class NearbyBindingResultStatus(
    val title: String,
    val detail: String,
    val icon: DeviceIconKind,
    val tone: NearbyBindingResultTone,
    val showProgress: Boolean = false,
)
