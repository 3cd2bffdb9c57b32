/*
 * Describes a media file on disk with its optional name and type and its size.
 */
package run.lucy.app

import java.io.File

data class EdgeMediaDownloadedFile(
    val file: File,
    val displayName: String?,
    val mimeType: String?,
    val sizeBytes: Long,
)
