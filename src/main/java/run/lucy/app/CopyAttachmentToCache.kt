/*
 * Routes an attachment URI and its metadata's display name to the activity's cache-copy helper.
 */
package run.lucy.app

import android.net.Uri

import java.io.File

internal fun copyAttachmentToCache(
    activity: MainActivity,
    uri: Uri,
    metadata: SelectedAttachmentMetadata
): File = activity.copyContentUriToCache(uri, metadata.displayName)
