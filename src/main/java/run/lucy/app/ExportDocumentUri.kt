/*
 * Creates, when resolve() runs, the export document for one asset in the chosen directory and
 * returns its Uri.
 */
package run.lucy.app

import android.net.Uri

internal class ExportDocumentUri(
    private val activity: MainActivity,
    private val directoryUri: Uri,
    private val asset: EdgeMediaAsset,
) {
    fun resolve(): Uri {
        val activityState = activity
        return activityState.createDeviceMediaExportDocument(directoryUri, asset)
    }
}
