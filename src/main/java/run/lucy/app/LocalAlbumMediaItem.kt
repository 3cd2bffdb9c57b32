/*
 * Media-store item whose syncKey depends only on kind and mediaStoreId, so renames or uri changes
 * keep it.
 */
package run.lucy.app

import android.net.Uri

data class LocalAlbumMediaItem(
    val mediaStoreId: Long,
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val kind: String,
    val sizeBytes: Long,
    val createdAtMilliseconds: Long
) {
    val syncKey: String
        get() = deviceAlbumSyncedMediaKey(
            kind = kind,
            mediaStoreId = mediaStoreId
        )
}
