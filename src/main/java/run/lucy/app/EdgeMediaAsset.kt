/*
 * Describes one stored media asset by id, name, kind, size, storage mode and creation time, with
 * duration and URLs optional and defaulting to null.
 */
package run.lucy.app

data class EdgeMediaAsset(
    val assetId: String,
    val deviceId: String?,
    val displayName: String,
    val kind: String,
    val mimeType: String?,
    val sizeBytes: Long,
    val storageMode: String,
    val createdAtMilliseconds: Long,
    val durationMilliseconds: Long? = null,
    val previewUrl: String? = null,
    val playbackUrl: String? = null,
    val originalUrl: String? = null,
)
