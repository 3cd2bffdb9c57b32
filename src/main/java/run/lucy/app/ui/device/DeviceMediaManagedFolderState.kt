/*
 * Describes one folder the app manages on the device, including whether it can be removed.
 */
package run.lucy.app.ui.device

data class DeviceMediaManagedFolderState(
    val path: String,
    val relativePath: String,
    val isDefault: Boolean,
    val canRemove: Boolean,
)
