/*
 * Immutable updater snapshot with one derived flag based on its status.
 */
package run.lucy.app.ui.device

data class DeviceUpdaterSnapshotState(
    val status: String? = null,
    val currentVersion: String? = null,
    val availableVersion: String? = null,
    val channel: String? = null,
    val detail: String? = null
) {
    /**
     * Matches "update_available" case-insensitively, so "UPDATE_AVAILABLE" counts; a null status
     * yields false.
     */
    val canApplyUpdate: Boolean
        get() = status.equals("update_available", ignoreCase = true)
}
