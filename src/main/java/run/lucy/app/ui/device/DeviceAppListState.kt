/*
 * Holds the device app list screen's load phase, loaded records, optional error text and last
 * refresh time.
 */
package run.lucy.app.ui.device

data class DeviceAppListState(
    val phase: DeviceAppListPhase = DeviceAppListPhase.Idle,
    val apps: List<DeviceAppRecordState> = emptyList(),
    val errorMessage: String? = null,
    val refreshedAtMilliseconds: Long? = null,
) {
    val isLoading: Boolean
        get() = phase == DeviceAppListPhase.Loading
}
