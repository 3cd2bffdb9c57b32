/*
 * Bundles one picked device item's URI, task ID, metadata and display name.
 */
package run.lucy.app

import android.net.Uri

internal data class DeviceAlbumImportItem(
    val uri: Uri,
    val taskId: String,
    val metadata: SelectedAttachmentMetadata,
    val visibleName: String,
)
