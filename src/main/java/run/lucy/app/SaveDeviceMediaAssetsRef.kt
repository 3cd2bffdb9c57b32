/*
 * Binds a MainActivity to saveDeviceMediaAssetsToPhotoLibraryFromDeviceSheet as a function of a
 * list of DeviceMediaAssetRowState; invoke forwards the list object itself, so it is neither
 * copied nor filtered here.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl
import run.lucy.app.ui.device.DeviceMediaAssetRowState

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SaveDeviceMediaAssetsRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    Class.forName("run.lucy.app.MainActivityDeviceMediaKt"),
    "saveDeviceMediaAssetsToPhotoLibraryFromDeviceSheet",
    "saveDeviceMediaAssetsToPhotoLibraryFromDeviceSheet(Lrun/lucy/app/MainActivity;Ljava/util/List;)V",
    1,
),
    (List<DeviceMediaAssetRowState>) -> Unit {
    override fun invoke(assets: List<DeviceMediaAssetRowState>) {
        (receiver as MainActivity).saveDeviceMediaAssetsToPhotoLibraryFromDeviceSheet(assets)
    }
}
