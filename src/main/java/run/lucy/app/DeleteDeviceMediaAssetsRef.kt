/*
 * Binds a MainActivity to deleteDeviceMediaAssetsFromDeviceSheet as a function of a list of
 * DeviceMediaAssetRowState, passing the same list object through untouched, so an empty list is
 * forwarded rather than filtered out here.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl
import run.lucy.app.ui.device.DeviceMediaAssetRowState

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeleteDeviceMediaAssetsRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    Class.forName("run.lucy.app.MainActivityDeviceMediaKt"),
    "deleteDeviceMediaAssetsFromDeviceSheet",
    "deleteDeviceMediaAssetsFromDeviceSheet(Lrun/lucy/app/MainActivity;Ljava/util/List;)V",
    1,
),
    (List<DeviceMediaAssetRowState>) -> Unit {
    override fun invoke(assets: List<DeviceMediaAssetRowState>) {
        (receiver as MainActivity).deleteDeviceMediaAssetsFromDeviceSheet(assets)
    }
}
