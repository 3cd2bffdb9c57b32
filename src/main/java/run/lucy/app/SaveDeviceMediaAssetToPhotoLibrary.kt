/*
 * Hands the activity, cached file and asset unchanged to insertDeviceMediaIntoPhotoLibrary.
 */
package run.lucy.app

import java.io.File

internal fun saveDeviceMediaAssetToPhotoLibrary(
    activity: MainActivity,
    cacheFile: File,
    asset: EdgeMediaAsset,
) {
    insertDeviceMediaIntoPhotoLibrary(activity, cacheFile, asset)
}
