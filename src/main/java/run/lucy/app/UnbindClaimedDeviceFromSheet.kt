/*
 * Wraps MainActivity.unbindClaimedDeviceFromDeviceSheet as a function value. The row state and the
 * result, progress and completion callbacks pass through unchanged and in the same order, so a
 * sheet needs to hold only this object.
 */
package run.lucy.app

import run.lucy.app.ui.device.DeviceAccountRowState

internal class UnbindClaimedDeviceFromSheet(
    private val activity: MainActivity
) : (
    DeviceAccountRowState,
    (Boolean) -> Unit,
    (String, Boolean) -> Unit,
    () -> Unit,
) -> Unit {
    override fun invoke(
        account: DeviceAccountRowState,
        onResult: (Boolean) -> Unit,
        onProgress: (String, Boolean) -> Unit,
        onDone: () -> Unit,
    ) {
        activity.unbindClaimedDeviceFromDeviceSheet(account, onResult, onProgress, onDone)
    }
}
