/*
 * Turns the app's chat and device models into the Hermes wire format and back. It reconciles a
 * cached claimed device against the account's registered devices. It normalizes and serializes
 * attachment media locators. It also pulls `media:` marker lines out of assistant text as
 * attachments, which are then merged with the explicit ones while skipping duplicates. Strict JSON
 * readers throw on any present value of the wrong type, and the logging helpers split long text
 * into numbered chunks.
 */
package run.lucy.app

import android.net.Uri
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val HERMES_CHAT_RESPONSE_INTERRUPTED_MESSAGE = "设备回复连接已中断，无法确认本次结果。"

private const val DEVICE_CONNECTION_UNAVAILABLE_MESSAGE = "设备连接不可用，无法连接已绑定设备。请安装最新版本后重试。"
private const val ATTACHMENT_UPLOAD_UNAVAILABLE_MESSAGE = "附件上传暂时不可用，请稍后重试。"
private const val HERMES_CHAT_LOG_TAG = "LucyChat"
/**
 * Text up to this many characters is logged as one entry; longer text is split by logLongMessage
 * into pieces of at most this size.
 */
private const val HERMES_CHAT_LOG_CHUNK_SIZE = 3_500
private const val MAX_INLINE_LOCATOR_BYTES = 262_144

internal fun displayDeviceNameOrNull(name: String): String? = displayUserVisibleLeafNameOrNull(name, 80)

/**
 * Yields an empty string wherever displayDeviceNameOrNull rejects the name.
 */
fun displayDeviceName(name: String): String = displayDeviceNameOrNull(name).orEmpty()

/**
 * Produces a lowercase comparison key; null, or text that is blank after trimming, yields null.
 */
fun normalizedBindingDeviceDisplayName(value: String?): String? =
    value
        ?.trim()
        ?.replace(Regex(""), " ")
        ?.takeIf { it.isNotEmpty() }
        ?.lowercase()

/**
 * Picks the claimed device in strict priority: a cached device that still matches, then the
 * preferred device id, then the only registered device when restoring is allowed.
 */
fun reconcileClaimedDeviceFromAccountDevices(
    cachedDevice: ClaimedLucyDevice?,
    devices: List<RegisteredLucyDevice>,
    nowMilliseconds: Long,
    restoreSingleDeviceWhenUnbound: Boolean,
    preferredDeviceId: String? = null,
    clearCachedDeviceWhenMissing: Boolean = true,
): ClaimedDeviceReconciliationResult {
    // Once a cached device exists, only it decides the result; the preferred id and single-device
    // restore are never consulted, even when the cached device is missing from the list.
    cachedDevice?.let { cached ->
        val matchedDevice = devices.firstOrNull { device ->
            device.matchesClaimedDevice(cached)
        }
        return if (matchedDevice != null) {
            ClaimedDeviceReconciliationResult(
                claimedDevice = matchedDevice.toClaimedLucyDevice(
                    cachedDevice = cached,
                    nowMilliseconds = nowMilliseconds,
                ),
                matchedRegisteredDevice = matchedDevice,
                shouldClearStaleClaimedDevice = false,
            )
        } else {
            // The cached device is no longer registered, so nothing is claimed; whether the caller
            // should clear it follows clearCachedDeviceWhenMissing.
            ClaimedDeviceReconciliationResult(
                claimedDevice = null,
                matchedRegisteredDevice = null,
                shouldClearStaleClaimedDevice = clearCachedDeviceWhenMissing,
            )
        }
    }
    // A blank or whitespace-only preferred id counts as no preference.
    val preferredId = preferredDeviceId?.trim()?.takeIf { it.isNotEmpty() }
    val preferredRegisteredDevice = preferredId?.let { edgeDeviceId ->
        devices.firstOrNull { device -> device.matchesPersistedDeviceId(edgeDeviceId) }
    }
    if (preferredRegisteredDevice != null) {
        return ClaimedDeviceReconciliationResult(
            claimedDevice = preferredRegisteredDevice.toClaimedLucyDevice(
                cachedDevice = null,
                nowMilliseconds = nowMilliseconds,
            ),
            matchedRegisteredDevice = preferredRegisteredDevice,
            shouldClearStaleClaimedDevice = false,
        )
    }
    // singleOrNull gives null for zero or two or more devices, so a list of two with restoring
    // enabled still claims nothing and requests no clearing.
    val restoredDevice = if (restoreSingleDeviceWhenUnbound) devices.singleOrNull() else null
    return ClaimedDeviceReconciliationResult(
        claimedDevice = restoredDevice?.toClaimedLucyDevice(
            cachedDevice = null,
            nowMilliseconds = nowMilliseconds,
        ),
        matchedRegisteredDevice = restoredDevice,
        shouldClearStaleClaimedDevice = false,
    )
}

/**
 * Makes the top-level edgeMediaAssetId and an edge_media locator agree, filling gaps from one
 * another or from the absolute path; it throws IllegalArgumentException when the two ids conflict.
 */
internal fun HermesChatAttachment.withNormalizedEdgeMediaLocator(): HermesChatAttachment {
    val topLevelEdgeMediaAssetId = edgeMediaAssetId?.trim()?.takeIf { it.isNotBlank() }
    val locatorEdgeMediaAssetId = locator
        ?.takeIf { it.kind.equals("edge_media", ignoreCase = true) }
        ?.let { edgeMediaAssetIdFromLocator(it) }
    require(
        topLevelEdgeMediaAssetId == null ||
            locatorEdgeMediaAssetId == null ||
            topLevelEdgeMediaAssetId.equals(
                locatorEdgeMediaAssetId,
                ignoreCase = true,
            ),
    ) {
        "Hermes App attachment edge_media_asset_id must match edge_media locator asset_id"
    }
    // Asset id priority is the locator's id, then the top-level id, then one derived from
    // absolutePath; with none of them the attachment is returned unchanged.
    val assetId = locatorEdgeMediaAssetId
        ?: topLevelEdgeMediaAssetId
        ?: edgeMediaAssetIdFromAbsolutePath(absolutePath)
        ?: return this
    val cleanAssetId = assetId.trim().takeIf { it.isNotBlank() } ?: return this
    // A locator of another kind is kept as it is, although edgeMediaAssetId is still set; a
    // missing locator is replaced by a new edge_media one.
    val normalizedLocator = locator?.let { original ->
        if (original.kind.equals("edge_media", ignoreCase = true)) {
            original.copy(
                assetId = original.assetId?.trim()?.takeIf { it.isNotBlank() } ?: cleanAssetId,
                url = original.url?.trim()?.takeIf { it.isNotBlank() } ?: "lucy://media/$cleanAssetId",
                mimeType = original.mimeType ?: mimeType,
                sizeBytes = original.sizeBytes ?: sizeBytes,
            )
        } else {
            original
        }
    } ?: MediaLocator(
        kind = "edge_media",
        assetId = cleanAssetId,
        url = "lucy://media/$cleanAssetId",
        mimeType = mimeType,
        sizeBytes = sizeBytes,
    )
    return copy(
        edgeMediaAssetId = cleanAssetId,
        locator = normalizedLocator,
    )
}

private fun edgeMediaAssetIdFromLocator(locator: MediaLocator): String? {
    val assetId = locator.assetId
        ?.trim()
        ?.takeIf { it.isNotBlank() }
    if (assetId != null) {
        return assetId
    }
    return edgeMediaAssetIdFromLocatorUrl(locator.url)
        ?: edgeMediaAssetIdFromLocatorUrl(locator.originalUrl)
}

/**
 * Builds the outbound attachment object; a device absolute path, when present, replaces the
 * locator entirely.
 */
fun HermesChatAttachment.toHermesOutboundJson(): JSONObject {
    val json = JSONObject()
        .put("", id)
        .put("name", name)
        .put("kind", kind)
        .putNullable("mime_type", mimeType)
        .putNullable("size_bytes", sizeBytes)
    // A non-blank path is validated and returned at once, so no locator is written alongside it.
    absolutePath?.trim()?.takeIf { it.isNotBlank() }?.let { path ->
        validateHermesAttachmentAbsolutePath(path)
        json.put("absolute_path", path)
        return json
    }
    // Without a path an edge_media locator is rejected, while other locator kinds are serialized
    // as they are.
    require(locator?.kind?.trim()?.equals("edge_media", ignoreCase = true) != true) {
        "Hermes App uploaded edge_media attachment requires absolute_path"
    }
    json.putNullable("locator", locator?.toJson())
    return json
}

/**
 * Checks only for a leading slash; for example, "media/a.png" throws IllegalArgumentException
 * while "/media/a.png" passes.
 */
internal fun validateHermesAttachmentAbsolutePath(path: String) {
    require(path.startsWith("/")) {
        "Hermes App attachment absolute_path must be an absolute device path"
    }
}

fun MediaLocator.toJson(): JSONObject {
    validateForHermesAttachment()
    val normalizedKind = kind.trim()
    val json = JSONObject().put("kind", normalizedKind)
    // Matching is done after trimming but is case-sensitive, so a kind such as "Edge_Media" takes
    // the else branch.
    when (normalizedKind) {
        "edge_media" -> {
            val assetId = assetId?.trim()?.takeIf { it.isNotBlank() }
                ?: edgeMediaAssetIdFromLocatorUrl(url)
                ?: edgeMediaAssetIdFromLocatorUrl(originalUrl)
            json.putNonBlank("asset_id", assetId)
            val locatorUrl = url
                ?.trim()
                ?.takeIf { edgeMediaAssetIdFromLocatorUrl(it) != null }
                ?: originalUrl
                    ?.trim()
                    ?.takeIf { edgeMediaAssetIdFromLocatorUrl(it) != null }
                ?: assetId?.let { "lucy://media/$it" }
            json.putNonBlank("url", locatorUrl)
            json.putNonBlank("sha256", sha256)
            json.putNonBlank("mime_type", mimeType)
            sizeBytes?.let { json.put("size_bytes", it) }
            json.putNonBlank("preview_url", previewUrl)
            json.putNonBlank("playback_url", playbackUrl)
            json.putNonBlank("original_url", originalUrl)
        }

        "local_file" -> {
            json.putNonBlank("path", localFilePathFromLocator(path = path, url = url))
            json.putNonBlank("sha256", sha256)
        }

        "inline" -> {
            json.putNonBlank("inline_base64", inlineBase64)
            json.putNonBlank("mime_type", mimeType)
            json.putNonBlank("sha256", sha256)
        }

        "external_url", "signed_url" -> {
            json.putNonBlank("url", url)
            json.putNonBlank("sha256", sha256)
        }

        else -> {
            json.putNonBlank("asset_id", assetId)
            json.putNonBlank("url", url)
            json.putNonBlank("sha256", sha256)
            json.putNonBlank("inline_base64", inlineBase64)
            json.putNonBlank("mime_type", mimeType)
            json.putNonBlank("path", path)
        }
    }
    return json
}

/**
 * True when any of the five transfer keys is present as a key, whatever its value.
 */
internal fun JSONObject.hasAnyLegacyTransferField(): Boolean =
    has("transfer_ref") ||
        has("transfer_id") ||
        has("transfer_url") ||
        has("transfer_token") ||
        has("media_token")

/**
 * Accepts only the lucy scheme with host media, case-insensitively; text that does not parse as a
 * URI, or has a blank path, yields null.
 */
fun edgeMediaAssetIdFromLocatorUrl(rawUrl: String?): String? {
    val value = rawUrl?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    if (!uri.scheme.equals("lucy", ignoreCase = true) || !uri.host.equals("media", ignoreCase = true)) {
        return null
    }
    return uri.path?.trim(*charArrayOf())?.takeIf { it.isNotBlank() }
}

/**
 * Backslashes become forward slashes so Windows-style paths split the same way.
 */
fun edgeMediaAssetIdFromAbsolutePath(rawPath: String?): String? {
    val normalizedPath = rawPath
        ?.trim()
        ?.replace('\\', '/')
        ?.takeIf { it.isNotBlank() }
        ?: return null
    val segments = normalizedPath
        .split(*charArrayOf())
        .map { it.trim() }
        .filter { it.isNotBlank() }
    // A media or storage segment anywhere in the path allows the looser asset- and asset_ id
    // forms.
    val isManagedMediaPath = segments.any { segment ->
        segment.equals("media", ignoreCase = true) ||
            segment.equals("storage", ignoreCase = true)
    }
    // Scans from the last segment backwards, first with the file extension stripped and then with
    // whole segments, so the name nearest the end wins.
    return segments
        .asReversed()
        .firstNotNullOfOrNull { segment ->
            segment.substringBeforeLast('.', segment)
                .takeIf { looksLikeEdgeMediaAssetId(it, hasMediaStorageSegment = isManagedMediaPath) }
        }
        ?: segments
            .asReversed()
            .firstOrNull { looksLikeEdgeMediaAssetId(it, hasMediaStorageSegment = isManagedMediaPath) }
}

/**
 * An edge_asset_ prefix is accepted in any path, but asset- and asset_ are accepted only under a
 * media storage segment; for example, "edge_asset_ab-1" passes, "edge_asset_" fails, and "asset_x"
 * passes only when the flag is set.
 */
private fun looksLikeEdgeMediaAssetId(
    value: String,
    hasMediaStorageSegment: Boolean,
): Boolean {
    val candidate = value.trim()
    if (candidate.isBlank()) return false
    if (candidate.startsWith("edge_asset_")) {
        val suffix = candidate.drop("edge_asset_".length).takeIf { it.isNotBlank() } ?: return false
        return suffix.all { character ->
            character.isLetterOrDigit() || character == '_' || character == '-'
        }
    }
    if (!hasMediaStorageSegment) {
        return false
    }
    if (!candidate.startsWith("asset-") && !candidate.startsWith("asset_")) {
        return false
    }
    // Both prefixes have the same length, so dropping the length of "asset-" removes either one.
    val suffix = candidate.drop("asset-".length).takeIf { it.isNotBlank() } ?: return false
    return suffix.all { character ->
        character.isLetterOrDigit() || character == '_' || character == '-'
    }
}

private fun localFilePathFromLocator(path: String?, url: String?): String? {
    path?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    url?.trim()?.takeIf { it.isNotBlank() }?.let { value ->
        if (!value.startsWith("file://", ignoreCase = true)) return value
        return runCatching { URI(value).path }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }
    return null
}

/**
 * Removes every line whose trimmed form starts with `media:` (case-insensitive) and returns those
 * lines' references as attachments.
 */
internal fun extractAssistantMediaMarkerAttachments(text: String): AssistantMediaMarkerExtraction {
    // In the fast path the text is returned untouched, not trimmed.
    if (text.isBlank() || !text.contains("media:", ignoreCase = true)) {
        return AssistantMediaMarkerExtraction(cleanedText = text, attachments = emptyList())
    }

    val visibleLines = mutableListOf<String>()
    val attachments = mutableListOf<HermesChatAttachment>()
    // A marker line is dropped from the visible text even when no attachment can be built from it.
    text.lines().forEach { line ->
        val trimmedLine = line.trim()
        if (!trimmedLine.startsWith("media:", ignoreCase = true)) {
            visibleLines += line
            return@forEach
        }

        val reference = trimmedLine
            .drop("media:".length)
            .trimMediaMarkerReference()
        val attachment = mediaMarkerAttachment(reference)
        if (attachment != null) {
            attachments += attachment
        }
    }

    // Joining and trimming removes the blank edges left where marker lines were taken out.
    return AssistantMediaMarkerExtraction(
        cleanedText = visibleLines.joinToString("\n").trim(),
        attachments = attachments,
    )
}

/**
 * Strips whitespace and both quote kinds from the ends only; for example, ` "/a b.png" ` becomes
 * `/a b.png`, and inner quotes stay.
 */
private fun String.trimMediaMarkerReference(): String {
    val quoteChars = setOf('"', '\'')
    var start = 0
    var end = length
    while (start < end && (this[start].isWhitespace() || this[start] in quoteChars)) {
        start += 1
    }
    while (end > start && (this[end - 1].isWhitespace() || this[end - 1] in quoteChars)) {
        end -= 1
    }
    return substring(start, end)
}

private fun mediaMarkerAttachment(rawReference: String): HermesChatAttachment? {
    val reference = rawReference.trim().takeIf { it.isNotBlank() } ?: return null
    val absolutePath = mediaMarkerAbsolutePath(reference)
    val assetId = edgeMediaAssetIdFromLocatorUrl(reference)
        ?: absolutePath?.let(::edgeMediaAssetIdFromAbsolutePath)
        ?: edgeMediaAssetIdFromAbsolutePath(reference)
    val displayName = displayAttachmentName(reference).ifEmpty { assetId ?: "" }
    val mimeType = normalizedDeviceMediaMimeType(
        mimeType = null,
        displayName = displayName,
        candidateReferences = listOf(reference),
    )
    val kind = normalizedDeviceMediaKind(
        kind = "document",
        mimeType = mimeType,
        displayName = displayName,
        candidateReferences = listOf(reference),
    )
    // Builds edge_media when an asset id is known and local_file only for a file that exists;
    // otherwise the attachment has no locator.
    val locator = when {
        assetId != null -> MediaLocator(
            kind = "edge_media",
            assetId = assetId,
            url = "lucy://media/$assetId",
            mimeType = mimeType,
        )

        absolutePath != null && mediaMarkerLocalFileExists(absolutePath) -> MediaLocator(
            kind = "local_file",
            path = absolutePath,
            mimeType = mimeType,
        )

        else -> null
    }
    // The id comes from the asset id, then the path, then the reference, sanitized and capped at
    // 96 characters; absolutePath is kept only together with an asset id.
    return HermesChatAttachment(
        id = "media-marker-${(assetId ?: absolutePath ?: reference).sanitizeAttachmentDisplayName().take(96)}",
        name = displayName,
        kind = kind,
        mimeType = mimeType,
        sizeBytes = null,
        locator = locator,
        edgeMediaAssetId = assetId,
        absolutePath = absolutePath.takeIf { assetId != null },
    )
}

private fun mediaMarkerAbsolutePath(reference: String): String? = when {
    reference.startsWith("/") -> reference
    reference.startsWith("file://", ignoreCase = true) -> {
        runCatching { URI(reference).path }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    else -> null
}

/**
 * Any exception from the file check counts as no file.
 */
private fun mediaMarkerLocalFileExists(absolutePath: String): Boolean =
    runCatching { File(absolutePath).isFile }.getOrDefault(false)

/**
 * Appends marker attachments that duplicate no explicit attachment, keeping explicit ones first
 * and in order.
 */
internal fun mergeAssistantAttachmentsWithMediaMarkers(
    explicitAttachments: List<HermesChatAttachment>,
    markerAttachments: List<HermesChatAttachment>,
): List<HermesChatAttachment> {
    // With no markers the same list instance is returned.
    if (markerAttachments.isEmpty()) return explicitAttachments
    val merged = explicitAttachments.toMutableList()
    val explicitAssetIds = explicitAttachments
        .mapNotNull { attachment -> edgeMediaAssetIdOrNull(attachment)?.lowercase(Locale.US) }
        .toMutableSet()
    val explicitNameMimeKeys = explicitAttachments
        .map { attachment -> attachment.assistantAttachmentNameMimeKey() }
        .toMutableSet()
    markerAttachments.forEach { attachment ->
        val assetId = edgeMediaAssetIdOrNull(attachment)?.lowercase(Locale.US)
        val nameMimeKey = attachment.assistantAttachmentNameMimeKey()
        // A marker is skipped when its asset id matches, ignoring case, or when its name and mime
        // key matches.
        if (
            assetId != null && assetId in explicitAssetIds ||
            nameMimeKey in explicitNameMimeKeys
        ) {
            return@forEach
        }
        merged += attachment
        // Keys of each accepted marker are recorded, so later duplicate markers are skipped as
        // well.
        assetId?.let(explicitAssetIds::add)
        explicitNameMimeKeys += nameMimeKey
    }
    return merged
}

/**
 * The key is the lowercased display name and the normalized mime type joined by '|'; the mime type
 * falls back to the locator's and then to empty.
 */
private fun HermesChatAttachment.assistantAttachmentNameMimeKey(): String =
    "${displayAttachmentName(name).lowercase(Locale.US)}|${normalizedAttachmentMimeType(mimeType ?: locator?.mimeType ?: "")}"

/**
 * Blank input yields null; other values are read through the stored title origins.
 */
internal fun threadTitleOriginFromWireValue(rawValue: String): ThreadTitleOrigin? {
    val value = rawValue.trim()
    if (value.isEmpty()) return null
    // "model" is read as an automatically generated title.
    return when (value) {
        "model" -> ThreadTitleOrigin.Auto
        else -> ThreadTitleOrigin.fromStorageValueOrNull(value)
    }
}

/**
 * Any value other than "notification" (trimmed, case-insensitive), including null, is treated as
 * an ordinary chat.
 */
internal fun durableConversationKindFromWireValue(rawValue: String?): ChatThreadKind = when (rawValue?.trim()?.lowercase(Locale.US)) {
    "notification" -> ChatThreadKind.Notification
    else -> ChatThreadKind.Chat
}

/**
 * Returns only terminal frame types that complete the current RPC request.
 */
internal fun isHermesTerminalFrameType(frameType: String?): Boolean = when (frameType) {
    "assistant.final", "error", "cancelled", "timeout" -> true
    else -> false
}

/**
 * A null or blank exception message falls back to a generic retry message.
 */
fun IOException.deviceConnectionUnavailableMessage(): String = message?.takeIf { it.isNotBlank() }
    ?: "设备连接不可用，请稍后重试。"

/**
 * A missing or blank query parameter yields null, and a present one is trimmed.
 */
internal fun Uri.queryParam(name: String): String? = getQueryParameter(name)?.trim()?.takeIf { it.isNotBlank() }

/**
 * No trimming is done; for example, "TRUE" is true, while " yes" and "y" are false.
 */
internal fun String.isTruthy(): Boolean = this == "1" || equals("true", ignoreCase = true) || equals("yes", ignoreCase = true)

/**
 * Blank values are skipped and the trimmed value is stored; the receiver is returned either way so
 * calls can be chained.
 */
private fun JSONObject.putNonBlank(name: String, value: String?): JSONObject = value?.trim()?.takeIf { it.isNotBlank() }?.let { put(name, it) } ?: this

/**
 * Schema-bound optional Boolean decoding: only an absent property or explicit JSON null means
 * "unknown"; a present value of another JSON type throws.
 */
fun JSONObject.optBooleanOrNull(
    name: String,
    context: String = "",
): Boolean? {
    if (!has(name) || isNull(name)) return null
    val value = opt(name)
    if (value !is Boolean) {
        // The exception message is only the context prefix followed by the field name.
        throw JSONException("$context$name")
    }
    return value
}

/** A present but non-Boolean value throws; only an absent property yields the default. */
fun JSONObject.optOptionalBooleanStrict(
    name: String,
    defaultValue: Boolean,
    context: String = "",
): Boolean {
    // Unlike optBooleanOrNull, an explicit JSON null is present but not a Boolean, so it throws.
    if (!has(name)) return defaultValue
    val value = opt(name)
    if (value !is Boolean) {
        throw JSONException("$context$name")
    }
    return value
}

/** Returns the trimmed required string; throws when it is missing, not a string or blank. */
fun JSONObject.requiredNonBlankString(
    name: String,
    context: String,
): String {
    if (!has(name) || isNull(name)) {
        throw JSONException("$context$name")
    }
    // The type check comes before getString, which would otherwise turn numbers into strings.
    if (opt(name) !is String) {
        throw JSONException("$context$name")
    }
    return getString(name).trim().takeIf { it.isNotBlank() }
        ?: throw JSONException("$context$name")
}

/**
 * Optional strings are still schema fields, so a present wrong type throws instead of yielding a blank default.
 */
fun JSONObject.optStringStrictOrNull(
    name: String,
    context: String,
): String? {
    if (!has(name) || isNull(name)) return null
    if (opt(name) !is String) {
        throw JSONException("$context$name")
    }
    // Unlike requiredNonBlankString, the value is returned untrimmed, and blank values become
    // null.
    return getString(name).takeIf { it.isNotBlank() }
}

fun JSONObject.optJSONArrayStrictOrNull(
    name: String,
    context: String,
): JSONArray? {
    // Same absent-or-null rule as the string reader, but the value must be a JSONArray.
    if (!has(name) || isNull(name)) return null
    val value = opt(name)
    if (value !is JSONArray) {
        throw JSONException("$context$name")
    }
    return value
}

fun JSONObject.optJSONObjectStrictOrNull(
    name: String,
    context: String,
): JSONObject? {
    // Same absent-or-null rule, but the value must be a JSONObject.
    if (!has(name) || isNull(name)) return null
    val value = opt(name)
    if (value !is JSONObject) {
        throw JSONException("$context$name")
    }
    return value
}

/** Rejects execution-trace fields in any source schema: `events` is the native top-level wire name. */
internal fun JSONObject.rejectExecutionTraceFields(context: String) {
    // A forbidden field that is present with a JSON null value is allowed.
    val forbiddenField = listOf(
        "events",
        "execution_events",
        "execution_trace",
        "tool_events",
        "media_events",
        "reasoning",
        "tool_name",
    ).firstOrNull { field -> has(field) && !isNull(field) }
    if (forbiddenField != null) {
        throw JSONException(
            "$context$forbiddenField 不能承载执行轨迹；Hermes App frame 必须使用顶层 events",
        )
    }
}

/**
 * A null array gives an empty list; JSON null items and blank strings are dropped and the rest are
 * trimmed, while a non-string item throws with its 1-based position; for example, ["a", null, " b
 * "] gives ["a", "b"].
 */
internal fun JSONArray?.toStringList(context: String = ""): List<String> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val value = opt(index)
            if (value == JSONObject.NULL) {
                continue
            }
            if (value !is String) {
                throw JSONException("$context${index + 1} 项不是字符串")
            }
            value.trim().takeIf { it.isNotBlank() }?.let(::add)
        }
    }
}

private fun logLongInfo(tag: String, prefix: String, text: String) {
    logLongMessage(prefix, text) { message ->
        Log.i(tag, message)
    }
}

/**
 * The text is logged in chunks first, then one more entry carries the throwable's stack trace.
 */
private fun logLongError(tag: String, prefix: String, text: String, throwable: Throwable) {
    logLongMessage(prefix, text) { message ->
        Log.e(tag, message)
    }
    Log.e(tag, prefix, throwable)
}

/**
 * For example, 7,001 characters give chunkCount (7001 + 3499) / 3500 = 3, with pieces of 3,500,
 * 3,500 and 1 labelled 1/3 to 3/3; text that fits in one chunk is written once without a counter.
 */
private fun logLongMessage(prefix: String, text: String, writeLine: (String) -> Unit) {
    if (text.length <= HERMES_CHAT_LOG_CHUNK_SIZE) {
        writeLine("$prefix$text")
        return
    }
    val chunkCount = (text.length + HERMES_CHAT_LOG_CHUNK_SIZE - 1) / HERMES_CHAT_LOG_CHUNK_SIZE
    var chunkIndex = 0
    var start = 0
    while (start < text.length) {
        val end = (start + HERMES_CHAT_LOG_CHUNK_SIZE).coerceAtMost(text.length)
        chunkIndex += 1
        writeLine("$prefix$chunkIndex/$chunkCount${text.substring(start, end)}")
        start = end
    }
}

/**
 * Logs text lengths and counts rather than contents, using 0 for null text.
 */
private fun HermesAppFrame.debugLogSummary(): String {
    val builder = StringBuilder()
    builder.append("requestId=").append(requestId)
    builder.append("，sequence=").append(sequence)
    builder.append("，frameType=").append(frameType)
    builder.append("，terminal=").append(terminal)
    builder.append("，assistantText长度=").append(assistantText?.length ?: 0)
    builder.append("，assistantDelta长度=").append(assistantDelta?.length ?: 0)
    builder.append("").append(events.size)
    builder.append("").append(attachments.size)
    error?.let { frameError ->
        builder.append("").append(frameError.code ?: "")
        builder.append("").append(frameError.message ?: "")
        builder.append("").append(frameError.retryable?.toString() ?: "")
    }
    return builder.toString()
}

/**
 * A null array gives an empty list; unlike toStringList, any element that is not an object throws
 * from getJSONObject instead of being skipped.
 */
internal fun <T> JSONArray?.toObjectList(parse: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).map { index -> parse(getJSONObject(index)) }
}
