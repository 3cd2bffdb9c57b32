/*
 * Hands an album import item's URI and display name to the activity's cache-copy helper.
 */
package run.lucy.app

import java.io.File

private fun copyAlbumImportToCache(activity: MainActivity, item: DeviceAlbumImportItem): File =
    activity.copyContentUriToCache(item.uri, item.metadata.displayName)
