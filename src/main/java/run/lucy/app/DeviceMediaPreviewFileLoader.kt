/*
 * Holds an activity, downloaded file and asset so load() can later return the file prepared for
 * the system viewer.
 */
package run.lucy.app

import java.io.File

internal class DeviceMediaPreviewFileLoader(
    private val activity: MainActivity,
    private val downloaded: EdgeMediaDownloadedFile,
    private val asset: EdgeMediaAsset,
) {
    fun load(): File {
        val activityState = activity
        return deviceMediaSystemViewerPreparedFile(activityState, downloaded, asset)
    }
}
