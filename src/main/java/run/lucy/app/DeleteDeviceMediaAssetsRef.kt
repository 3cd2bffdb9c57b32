package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl
import run.lucy.app.ui.device.DeviceMediaAssetRowState

/**
 * Bound reference of arity one; the name and descriptor describe the extension function for
 * equality and reflection, so keep them in step with it.
 */
internal class DeleteDeviceMediaAssetsRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    MainActivityDeviceMediaKt::class.java,
    "deleteDeviceMediaAssetsFromDeviceSheet",
    "deleteDeviceMediaAssetsFromDeviceSheet(Lrun/lucy/app/MainActivity;Ljava/util/List;)V",
    1,
),
    (List<DeviceMediaAssetRowState>) -> Unit {
    /**
     * The receiver is always the bound MainActivity; the asset list is forwarded as given, empty
     * included.
     */
    override fun invoke(assets: List<DeviceMediaAssetRowState>) {
        (receiver as MainActivity).deleteDeviceMediaAssetsFromDeviceSheet(assets)
    }
}
