/*
 * Maps device, media-asset, folder and chat-attachment models into the row and target states the
 * device screens render, and holds a few activity-level actions. The extension functions are
 * members, so they can read activity state: the terminal-capability override pair and the
 * per-asset thumbnail maps feed into what they return. The capability override works in two steps.
 * The list version applies the stored device id and flag to the matching device, and
 * withTerminalCapability rewrites that device's capability list. Activity results arrive through
 * onActivityResult and are sent to a handler chosen by request code.
 */
package run.lucy.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.util.Locale
import run.lucy.app.ui.device.DeviceAccountRowState
import run.lucy.app.ui.device.DeviceClaimTarget
import run.lucy.app.ui.device.DeviceMediaAssetRowState
import run.lucy.app.ui.device.DeviceMediaManagedFolderState
import run.lucy.app.ui.device.deviceArtworkTarget

class MainActivity : ComponentActivity() {
    /**
     * Paired with the enabled flag below. The list override applies only when both are non-null,
     * so clearing either one turns it off.
     */
    private var deviceTerminalCapabilityOverrideDeviceId: String? = null
    private var deviceTerminalCapabilityOverrideEnabled: Boolean? = null

    /**
     * Matches by substring of message copy, so the result depends on the exact wording. Any one of
     * the three fragments is enough for a true result.
     */
    internal fun String.isModelProvisioningDeviceUnavailableCopy(): Boolean {
        return contains("当前不可连接") ||
            contains("没有任何可连接") ||
            contains("P2P/Relay")
    }

    /**
     * Uses the same substring approach: true if any of the three fragments appears anywhere in the
     * text.
     */
    internal fun String.isModelProvisioningMissingLiveConfigurationCopy(): Boolean {
        return contains("连接配置缺失") ||
            contains("服务连接缺失") ||
            contains("账号关联缺失")
    }

    internal fun openRechargeWebPage() {
        val url = "https://recharge.example/aigc".trim()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If no activity can handle the VIEW intent, startActivity throws
        // ActivityNotFoundException. It is caught and reported with a long toast instead of
        // crashing.
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "无法打开充值网页：未找到可用浏览器", Toast.LENGTH_LONG).show()
        }
    }

    internal fun RegisteredLucyDevice.toDeviceAccountRowState(
        currentDevice: ClaimedLucyDevice?
    ): DeviceAccountRowState {
        // Short-circuits on null, so matchesClaimedDevice only ever sees a real claimed device.
        // With no current device, no row is marked current.
        val currentDeviceMatches = currentDevice != null && matchesClaimedDevice(currentDevice)
        val artworkTarget = deviceArtworkTarget(deviceType = deviceType, displayName = displayName)
        // Online state is read once against the wall clock and reused for both the status text and
        // the flag, so the two cannot disagree within one row.
        val isOnline = isOnlineAt(System.currentTimeMillis())
        // A null or blank channel id falls back to deviceId, while a blank cdi becomes null. For
        // example, a channelDeviceId of "  " yields the deviceId.
        return DeviceAccountRowState(
            id = deviceId,
            title = displayDeviceName(displayName),
            subtitle = accountDeviceKindText(),
            status = if (isOnline) "在线" else "离线",
            channelDeviceId = channelDeviceId?.takeIf(String::isNotBlank) ?: deviceId,
            cdi = cdi?.takeIf(String::isNotBlank),
            isCurrentDevice = currentDeviceMatches,
            isOnline = isOnline,
            artworkTarget = artworkTarget
        )
    }

    internal fun RegisteredLucyDevice.accountDeviceKindText(): String {
        // The type is trimmed and lowercased with Locale.ROOT, so " MacOS " matches "macos". A
        // null type goes to the else branch.
        return when (deviceType?.trim()?.lowercase(Locale.ROOT)) {
            "cloud_hermes" -> "端脑云"
            "macos" -> "Mac 本地端脑"
            "raspberry_pi" -> "龙虾派"
            "nas_npc" -> "设备"
            else -> if (capabilities.map { it.trim().lowercase(Locale.ROOT) }.contains("nas_library")) {
                "设备"
            } else {
                "设备"
            }
        }
    }

    internal fun EdgeMediaAsset.toDeviceMediaAssetRowState(): DeviceMediaAssetRowState {
        // Pulls the thumbnail bytes, loading flag and status text for this assetId from the
        // activity's maps. An absent entry gives null bytes and status and a loading value of
        // false.
        return toDeviceMediaAssetRowState(
            thumbnailBytes = deviceMediaThumbnailBytes[assetId],
            thumbnailLoading = assetId in deviceMediaThumbnailLoadingIds,
            thumbnailStatusText = deviceMediaThumbnailStatusText[assetId]
        )
    }

    internal fun EdgeMediaAsset.toDeviceMediaAssetRowState(
        thumbnailBytes: ByteArray?,
        thumbnailLoading: Boolean,
        thumbnailStatusText: String?
    ): DeviceMediaAssetRowState {
        // Order matters. The name is resolved first and passed into MIME resolution, then both
        // feed kind resolution, so all three work from the same name.
        val resolvedDisplayName = displayAttachmentName(displayName)
        val resolvedMimeType = normalizedDeviceMediaMimeTypeForDisplay(
            displayNameOverride = resolvedDisplayName
        )
        val resolvedKind = normalizedDeviceMediaKindForDisplay(
            mimeTypeOverride = resolvedMimeType,
            displayNameOverride = resolvedDisplayName
        )
        // Kind is lowercased with Locale.US. Audio and video show a formatted duration, or a
        // generic label when formatting returns null. Other non-document kinds show the MIME type,
        // or the formatted byte size when the MIME type is null or blank.
        val sizeText = when (resolvedKind.lowercase(Locale.US)) {
            "audio" -> formattedDeviceMediaDuration(durationMilliseconds) ?: "音频"
            "video" -> formattedDeviceMediaDuration(durationMilliseconds) ?: "视频"
            "document" -> "文件"
            else -> resolvedMimeType?.takeIf { it.isNotBlank() } ?: formattedMediaAssetSize(sizeBytes)
        }
        // Null parts are dropped before joining. An asset with no formattable age shows only the
        // size text, with no leading separator.
        val cardPrimaryText = listOfNotNull(
            formattedMediaAssetRelativeAge(createdAtMilliseconds),
            sizeText
        ).joinToString(" · ")
        // relativeAgeText carries the combined age-and-size text, and a blank storageMode is shown
        // as edge_media.
        return DeviceMediaAssetRowState(
            assetId = assetId,
            displayName = resolvedDisplayName,
            relativeAgeText = cardPrimaryText,
            storageModeText = storageMode.ifBlank { "edge_media" },
            kind = resolvedKind,
            mimeType = resolvedMimeType,
            sizeBytes = sizeBytes,
            createdAtMilliseconds = createdAtMilliseconds,
            durationMilliseconds = durationMilliseconds,
            deviceId = deviceId,
            previewUrl = previewUrl,
            playbackUrl = playbackUrl,
            originalUrl = originalUrl,
            thumbnailBytes = thumbnailBytes,
            thumbnailLoading = thumbnailLoading,
            thumbnailStatusText = thumbnailStatusText
        )
    }

    internal fun ManagedMediaFolderPath.toDeviceMediaManagedFolderState(): DeviceMediaManagedFolderState {
        return DeviceMediaManagedFolderState(
            path = path,
            relativePath = relativePath,
            isDefault = isDefault,
            canRemove = canRemove
        )
    }

    internal fun ClaimedLucyDevice.toDeviceClaimTarget(): DeviceClaimTarget? {
        // Branches are checked in order and the first match wins. Any type or display name
        // containing npc becomes AiNpc before the cloud check runs, so a type of cloud_npc maps to
        // AiNpc. The pi test is a substring check on the type alone. A null type with a name
        // matching neither npc nor cloud words yields null.
        return when {
            deviceType.equals("nas_npc", ignoreCase = true) ||
                deviceType.equals("lucy_npc", ignoreCase = true) ||
                deviceType?.contains("npc", ignoreCase = true) == true ||
                effectiveDisplayName.contains("npc", ignoreCase = true) -> DeviceClaimTarget.AiNpc
            deviceType?.contains("cloud", ignoreCase = true) == true ||
                deviceType?.contains("cephalon", ignoreCase = true) == true ||
                effectiveDisplayName.contains("端脑云", ignoreCase = true) ||
                effectiveDisplayName.contains("cephalon", ignoreCase = true) ||
                effectiveDisplayName.contains("cloud", ignoreCase = true) -> DeviceClaimTarget.CephalonHermes
            deviceType.equals("lucy_pi5", ignoreCase = true) ||
                deviceType.equals("raspberry_pi", ignoreCase = true) ||
                deviceType?.contains("pi", ignoreCase = true) == true -> DeviceClaimTarget.LucyPi
            else -> null
        }
    }

    internal fun HermesChatAttachment.searchableText(): String {
        // Null parts and blank strings are dropped before joining with " · ". A null sizeBytes is
        // passed on as -1.
        return listOfNotNull(
            displayAttachmentName(name),
            kind,
            displayAttachmentMimeTypeForName(mimeType, name),
            displayAttachmentSize(sizeBytes ?: -1L)
        ).filter { it.isNotBlank() }.joinToString(" · ")
    }

    internal fun RegisteredLucyDevice.matchesRegisteredDeviceForDataPlane(
        other: RegisteredLucyDevice
    ): Boolean {
        // Devices in different accounts never match, even when their ids are equal.
        if (accountId != other.accountId) return false
        if (deviceId == other.deviceId) return true
        // Channel ids are trimmed, and null becomes empty. Two empty channels do not count as a
        // match, so devices without a channel id match only by deviceId.
        val leftChannel = channelDeviceId?.trim().orEmpty()
        val rightChannel = other.channelDeviceId?.trim().orEmpty()
        return leftChannel.isNotEmpty() && leftChannel == rightChannel
    }

    internal fun List<RegisteredLucyDevice>.withTerminalCapabilityOverride(): List<RegisteredLucyDevice> {
        // Returns the list unchanged unless both override fields are set. Otherwise only the
        // device whose deviceId equals the stored id is rewritten, and every other entry passes
        // through as the same instance.
        val overrideDeviceId = deviceTerminalCapabilityOverrideDeviceId ?: return this
        val overrideEnabled = deviceTerminalCapabilityOverrideEnabled ?: return this
        return map { device ->
            if (device.deviceId == overrideDeviceId) {
                device.copy(capabilities = device.capabilities.withTerminalCapability(overrideEnabled))
            } else {
                device
            }
        }
    }

    internal fun RegisteredLucyDevice.withTerminalCapabilityOverride(
        device: ClaimedLucyDevice,
        enabled: Boolean
    ): RegisteredLucyDevice {
        // Unlike the list version, this one matches through matchesClaimedDevice rather than by
        // deviceId, and it takes the flag as a parameter instead of reading the override fields.
        return if (matchesClaimedDevice(device)) {
            copy(capabilities = capabilities.withTerminalCapability(enabled))
        } else {
            this
        }
    }

    internal fun List<String>.withTerminalCapability(enabled: Boolean): List<String> {
        // Removes every cap.terminal entry, ignoring case and surrounding whitespace, then appends
        // one canonical entry when enabled, so duplicates collapse. For example, [" CAP.Terminal
        // ", "a"] with true gives ["a", "cap.terminal"].
        return filterNot { capability ->
            capability.trim().equals("cap.terminal", ignoreCase = true)
        }.let { baseCapabilities ->
            if (enabled) baseCapabilities + "cap.terminal" else baseCapabilities
        }
    }

    internal fun HermesChatAttachment.inlineImageBytesOrNull(): ByteArray? {
        // Each guard returns null: no locator, a non-inline locator, a non-image attachment, or
        // blank base64 text.
        val inlineLocator = locator ?: return null
        if (!inlineLocator.kind.equals("inline", ignoreCase = true)) return null
        if (!isChatImageAttachment()) return null
        val inlineText = inlineLocator.inlineBase64?.trim().orEmpty()
        if (inlineText.isBlank()) return null
        // Malformed base64 makes Base64.decode throw IllegalArgumentException. runCatching turns
        // that into null instead of letting it propagate.
        return runCatching {
            Base64.decode(inlineText, Base64.DEFAULT)
        }.getOrNull()
    }

    // MARK: - Activity Result Handler

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each request code goes to its own handler, and codes not listed are ignored after the
        // super call. Only the camera handler does not receive the returned intent.
        when (requestCode) {
            4001 -> handleAttachmentPickerResult(resultCode, data)
            4002 -> handleCameraCaptureResult(resultCode)
            4003 -> handleDeviceMediaExportDirectoryResult(resultCode, data)
        }
    }
}
