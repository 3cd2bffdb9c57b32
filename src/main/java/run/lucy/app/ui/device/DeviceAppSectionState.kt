/*
 * Holds one titled group of device apps, tagged with their source.
 */
package run.lucy.app.ui.device

data class DeviceAppSectionState(
    val source: DeviceAppSource,
    val title: String,
    val apps: List<DeviceAppRecordState>,
)
