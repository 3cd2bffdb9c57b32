/*
 * Exposes MainActivity.selectAccountDeviceFromDeviceSheet as a function value that takes the
 * chosen DeviceAccountRowState row and passes it through as is.
 */
package run.lucy.app

import run.lucy.app.ui.device.DeviceAccountRowState

internal class SelectAccountDeviceFromSheet(
    private val activity: MainActivity
) : (DeviceAccountRowState) -> Unit {
    override fun invoke(account: DeviceAccountRowState) {
        activity.selectAccountDeviceFromDeviceSheet(account)
    }
}
