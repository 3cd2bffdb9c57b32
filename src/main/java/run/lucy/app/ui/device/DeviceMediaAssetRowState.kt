/*
 * Holds the display and source data for one device media item, and classifies it as image, video
 * or audio by matching either its kind text or its MIME type prefix, ignoring case.
 */
package run.lucy.app.ui.device

data class DeviceMediaAssetRowState(
    val id: String,
    val title: String,
    val subtitle: String,
    val detail: String,
    val kind: String,
    val mimeType: String?,
    val sizeBytes: Long,
    val createdAtMilliseconds: Long,
    val durationMilliseconds: Long? = null,
    val deviceId: String? = null,
    val previewUrl: String? = null,
    val playbackUrl: String? = null,
    val originalUrl: String? = null,
    val thumbnailBytes: ByteArray? = null,
    val thumbnailLoading: Boolean = false,
    val thumbnailStatusText: String? = null,
)

/**
 * Either test is enough, so an item with kind "image" and MIME type "video/mp4" counts as both
 * image and video; a null MIME type leaves only the kind check.
 */
internal fun DeviceMediaAssetRowState.isImageMedia(): Boolean =
    kind.equals("image", ignoreCase = true) || mimeType?.startsWith("image/", ignoreCase = true) == true

internal fun DeviceMediaAssetRowState.isVideoMedia(): Boolean =
    kind.equals("video", ignoreCase = true) || mimeType?.startsWith("video/", ignoreCase = true) == true

internal fun DeviceMediaAssetRowState.isAudioMedia(): Boolean =
    kind.equals("audio", ignoreCase = true) || mimeType?.startsWith("audio/", ignoreCase = true) == true
