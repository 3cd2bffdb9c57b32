package run.lucy.app

import java.util.Locale

private const val ATTACHMENT_DISPLAY_NAME_MAX_LENGTH = 120

internal val attachmentMimeTypesByExtension = mapOf(
    "jpg" to "image/jpeg",
    "jpeg" to "image/jpeg",
    "png" to "image/png",
    "gif" to "image/gif",
    "webp" to "image/webp",
    "heic" to "image/heic",
    "heif" to "image/heif",
    "bmp" to "image/bmp",
    "mp4" to "video/mp4",
    "mov" to "video/quicktime",
    "m4v" to "video/x-m4v",
    "webm" to "video/webm",
    "mkv" to "video/x-matroska",
    "mp3" to "audio/mpeg",
    "m4a" to "audio/mp4",
    "aac" to "audio/aac",
    "wav" to "audio/wav",
    "ogg" to "audio/ogg",
    "opus" to "audio/opus",
    "flac" to "audio/flac",
    "amr" to "audio/amr",
    "pdf" to "application/pdf",
    "txt" to "text/plain",
    "md" to "text/markdown",
    "csv" to "text/csv",
    "json" to "application/json",
    "html" to "text/html",
    "htm" to "text/html",
    "zip" to "application/zip",
    "doc" to "application/msword",
    "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "xls" to "application/vnd.ms-excel",
    "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "ppt" to "application/vnd.ms-powerpoint",
    "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
)

/**
 * The last path segment of [value] (a path, a file:// or lucy:// reference or a plain name), with
 * control characters removed, trimmed and cut to [maxLength]; null when nothing visible is left.
 */
internal fun displayUserVisibleLeafNameOrNull(value: String, maxLength: Int): String? {
    val leaf = value.trim().trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
    return leaf
        .filterNot { it.isISOControl() }
        .trim()
        .take(maxLength)
        .trim()
        .takeIf { it.isNotEmpty() }
}

/** The name shown for an attachment; empty when the name has nothing visible. */
fun displayAttachmentName(name: String): String =
    displayUserVisibleLeafNameOrNull(name, ATTACHMENT_DISPLAY_NAME_MAX_LENGTH).orEmpty()

/** A display name made safe to use as a file name in the app's cache directories. */
internal fun String.sanitizeAttachmentDisplayName(): String =
    displayAttachmentName(this)
        .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        .trim('.', ' ')
        .ifBlank { "attachment" }

/** Lower-case MIME type without parameters; empty when [mimeType] is blank. */
internal fun normalizedAttachmentMimeType(mimeType: String): String =
    mimeType.substringBefore(';').trim().lowercase(Locale.US)

private fun attachmentMimeTypeForReference(reference: String?): String? {
    val leaf = reference?.substringBefore('?')?.substringBefore('#')?.let(::displayAttachmentName)
        ?: return null
    val extension = leaf.substringAfterLast('.', "").lowercase(Locale.US)
    return attachmentMimeTypesByExtension[extension]
}

/**
 * The given MIME type when it says something, else the one the name's extension gives, else the
 * given value unchanged.
 */
internal fun attachmentMimeTypeOrKnownExtension(mimeType: String, displayName: String): String {
    val normalized = normalizedAttachmentMimeType(mimeType)
    if (normalized.isNotEmpty() && normalized != "application/octet-stream") return normalized
    return attachmentMimeTypeForReference(displayName) ?: mimeType
}

/** "image", "video" or "audio" from the MIME type, else "document". */
internal fun inferAttachmentKind(mimeType: String): String {
    val normalized = normalizedAttachmentMimeType(mimeType)
    return when {
        normalized.startsWith("image/") -> "image"
        normalized.startsWith("video/") -> "video"
        normalized.startsWith("audio/") -> "audio"
        else -> "document"
    }
}

/**
 * MIME type of a device media item: the one given when it says something, else the one the
 * extension of its name or of one of its references gives.
 */
internal fun normalizedDeviceMediaMimeType(
    mimeType: String?,
    displayName: String,
    candidateReferences: List<String?>,
): String? {
    val normalized = normalizedAttachmentMimeType(mimeType.orEmpty())
    if (normalized.isNotEmpty() && normalized != "application/octet-stream") return normalized
    return (listOf<String?>(displayName) + candidateReferences).firstNotNullOfOrNull(::attachmentMimeTypeForReference)
        ?: normalized.takeIf { it.isNotEmpty() }
}

/** Kind of a device media item: image, video or audio when its MIME type says so, else [kind]. */
internal fun normalizedDeviceMediaKind(
    kind: String,
    mimeType: String?,
    displayName: String,
    candidateReferences: List<String?>,
): String {
    val resolvedMimeType = normalizedDeviceMediaMimeType(mimeType, displayName, candidateReferences)
    val inferred = resolvedMimeType?.let(::inferAttachmentKind)
    return inferred?.takeIf { it != "document" } ?: kind.trim().lowercase(Locale.US).ifEmpty { "document" }
}

/** The edge media asset an attachment points at, from its own id, its locator or its path. */
fun edgeMediaAssetIdOrNull(attachment: HermesChatAttachment): String? =
    attachment.edgeMediaAssetId?.trim()?.takeIf { it.isNotBlank() }
        ?: attachment.locator
            ?.takeIf { it.kind.equals("edge_media", ignoreCase = true) }
            ?.let { locator ->
                locator.assetId?.trim()?.takeIf { it.isNotBlank() }
                    ?: edgeMediaAssetIdFromLocatorUrl(locator.url)
                    ?: edgeMediaAssetIdFromLocatorUrl(locator.originalUrl)
            }
        ?: edgeMediaAssetIdFromAbsolutePath(attachment.absolutePath)

/** Key of an image attachment's preview: its edge media asset, else its own id. */
fun chatImagePreviewCacheKey(attachment: HermesChatAttachment): String =
    edgeMediaAssetIdOrNull(attachment) ?: attachment.id

/**
 * A failed image preview may be tried again when the failure was the connection, not the
 * attachment itself (a missing locator or a file that is not an image).
 */
fun isRetryableChatImagePreviewError(message: String): Boolean =
    listOf("连接", "重试", "超时", "中断").any { message.contains(it) }

private val chatImageExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "heic", "heif", "bmp")
private val chatAudioExtensions = setOf("mp3", "m4a", "aac", "wav", "ogg", "opus", "flac", "amr")

private fun HermesChatAttachment.effectiveMimeType(): String =
    normalizedAttachmentMimeType(mimeType ?: locator?.mimeType ?: "")

private fun HermesChatAttachment.nameExtension(): String =
    displayAttachmentName(name).substringAfterLast('.', "").lowercase(Locale.US)

/** An image by its MIME type, its kind or its name's extension. */
fun isChatImageAttachment(attachment: HermesChatAttachment): Boolean =
    attachment.effectiveMimeType().startsWith("image/") ||
        attachment.kind.lowercase(Locale.US) in setOf("image", "photo") ||
        attachment.nameExtension() in chatImageExtensions

/** Audio the chat can play, by its MIME type, its kind or its name's extension. */
fun isPlayableChatAudioAttachment(attachment: HermesChatAttachment): Boolean =
    attachment.effectiveMimeType().startsWith("audio/") ||
        attachment.kind.lowercase(Locale.US) in setOf("audio", "voice") ||
        attachment.nameExtension() in chatAudioExtensions

/** Key of an audio attachment's playback state: its edge media asset, else its own id. */
fun chatAudioPlaybackCacheKey(attachment: HermesChatAttachment): String =
    edgeMediaAssetIdOrNull(attachment) ?: attachment.id

/** The MIME type shown for an attachment: the given one, else the one its name's extension gives. */
fun displayAttachmentMimeTypeForName(mimeType: String?, name: String): String? =
    attachmentMimeTypeOrKnownExtension(mimeType.orEmpty(), name).trim().takeIf { it.isNotEmpty() }

/** A size such as "512 B", "1.5 KB" or "2.3 MB"; empty for a negative (unknown) size. */
fun displayAttachmentSize(sizeBytes: Long): String {
    if (sizeBytes < 0) return ""
    if (sizeBytes < 1024) return "$sizeBytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = sizeBytes / 1024.0
    var unitIndex = 0
    while (value >= 1024 && unitIndex < units.lastIndex) {
        value /= 1024
        unitIndex += 1
    }
    return String.format(Locale.US, "%.1f %s", value, units[unitIndex])
}

/** Size of the edge media an attachment points at: its own size, else its locator's. */
fun edgeMediaSizeBytesOrNull(attachment: HermesChatAttachment): Long? =
    (attachment.sizeBytes ?: attachment.locator?.sizeBytes)?.takeIf { it >= 0 }

private fun keptPendingAttachmentsNote(pendingAttachmentCount: Int): String =
    if (pendingAttachmentCount > 0) "已添加的 $pendingAttachmentCount 个附件仍会保留。" else ""

/** Composer error for a failed upload; says which attachments already added are kept. */
fun attachmentUploadFailureMessage(message: String, pendingAttachmentCount: Int): String =
    message.trim() + keptPendingAttachmentsNote(pendingAttachmentCount)

/** Composer error when the picker returned nothing readable. */
fun emptyAttachmentSelectionMessage(pendingAttachmentCount: Int): String =
    "没有读取到所选附件。" + keptPendingAttachmentsNote(pendingAttachmentCount)

/** Every Uri a picker result carries: the multi-select clip items, else its single data Uri. */
fun selectedAttachmentUris(data: android.content.Intent?): List<android.net.Uri> {
    val clip = data?.clipData
    val clipUris = if (clip == null) emptyList() else (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
    return clipUris.ifEmpty { listOfNotNull(data?.data) }
}
