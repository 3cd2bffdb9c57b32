package run.lucy.app

import java.util.Locale
import java.util.concurrent.CancellationException
import run.lucy.app.ui.device.DeviceConnectionKind

internal suspend fun MainActivity.currentHermesConnectionTargetForRegisteredDevice(
    registeredDevice: RegisteredLucyDevice,
    bootstrap: LucyRuntimeBootstrap,
    missingTicketMessage: String,
    unavailableMessage: String
): HermesConnectionTarget {
    val controlBaseUrl = bootstrap.controlBaseUrl
        ?: throw HermesTransportUnavailableException("\u8bbe\u5907\u8fde\u63a5\u914d\u7f6e\u91cc\u7684\u670d\u52a1\u8fde\u63a5\u7f3a\u5931\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165\u8bbe\u5907\u6fc0\u6d3b\u94fe\u63a5\u3002")
    val accountId = bootstrap.accountId
        ?: throw HermesTransportUnavailableException("\u8bbe\u5907\u8fde\u63a5\u914d\u7f6e\u91cc\u7684\u8d26\u53f7\u5173\u8054\u7f3a\u5931\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165\u8bbe\u5907\u6fc0\u6d3b\u94fe\u63a5\u3002")
    return hermesConnectionTargetForRegisteredDevice(
        registeredDevice = registeredDevice,
        controlBaseUrl = controlBaseUrl,
        authToken = bootstrap.authToken,
        accountId = accountId,
        requesterInstallId = requesterInstallId(),
        fallbackRelayUrls = bootstrap.relayUrls,
        missingTicketMessage = missingTicketMessage,
        unavailableMessage = unavailableMessage
    )
}

/**
 * Returns null without throwing when no registered device matches; callers that need a reason use
 * the throwing variant.
 */
internal fun MainActivity.currentHermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(
    device: ClaimedLucyDevice,
    bootstrap: LucyRuntimeBootstrap
): HermesConnectionTarget? {
    val registeredDevice = currentRegisteredDevice(device) ?: return null
    return hermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(
        registeredDevice = registeredDevice,
        requesterInstallId = requesterInstallId(),
        fallbackRelayUrls = bootstrap.relayUrls,
        nowMilliseconds = System.currentTimeMillis()
    )
}

internal fun MainActivity.currentHermesConnectionTargetFromRegisteredDeviceSnapshot(
    device: ClaimedLucyDevice,
    bootstrap: LucyRuntimeBootstrap,
    missingTicketMessage: String,
    unavailableMessage: String
): HermesConnectionTarget {
    val registeredDevice = currentRegisteredDevice(device)
        ?: throw HermesTransportUnavailableException(unavailableMessage)
    return hermesConnectionTargetFromRegisteredDeviceSnapshot(
        registeredDevice = registeredDevice,
        requesterInstallId = requesterInstallId(),
        fallbackRelayUrls = bootstrap.relayUrls,
        missingTicketMessage = missingTicketMessage,
        unavailableMessage = unavailableMessage,
        nowMilliseconds = System.currentTimeMillis()
    )
}

/**
 * Returns null both when the device is offline at nowMilliseconds and when no target can be built;
 * the throwing variant below tells these cases apart by message.
 */
internal fun hermesConnectionTargetFromRegisteredDeviceSnapshotOrNull(
    registeredDevice: RegisteredLucyDevice,
    requesterInstallId: String,
    fallbackRelayUrls: List<String>,
    nowMilliseconds: Long
): HermesConnectionTarget? {
    if (!registeredDevice.isOnlineAt(nowMilliseconds)) {
        return null
    }
    return HermesConnectionTarget.fromRegisteredDevice(
        device = registeredDevice,
        requesterInstallId = requesterInstallId,
        fallbackRelayUrls = fallbackRelayUrls
    )
}

internal fun hermesConnectionTargetFromRegisteredDeviceSnapshot(
    registeredDevice: RegisteredLucyDevice,
    requesterInstallId: String,
    fallbackRelayUrls: List<String>,
    missingTicketMessage: String,
    unavailableMessage: String,
    nowMilliseconds: Long
): HermesConnectionTarget {
    // Offline is checked before building a target, so an offline device reports unavailableMessage
    // even when its snapshot would yield a target.
    if (!registeredDevice.isOnlineAt(nowMilliseconds)) {
        throw HermesTransportUnavailableException(unavailableMessage)
    }
    return HermesConnectionTarget.fromRegisteredDevice(
        device = registeredDevice,
        requesterInstallId = requesterInstallId,
        fallbackRelayUrls = fallbackRelayUrls
    ) ?: throw HermesTransportUnavailableException(missingTicketMessage)
}

internal suspend fun hermesConnectionTargetForRegisteredDevice(
    registeredDevice: RegisteredLucyDevice,
    controlBaseUrl: String,
    authToken: String?,
    accountId: String,
    requesterInstallId: String,
    fallbackRelayUrls: List<String>,
    missingTicketMessage: String,
    unavailableMessage: String,
    controlPlaneClientFactory: (String, String?) -> ControlPlaneClient = { baseUrl, token ->
        ControlPlaneClient(baseUrl, token)
    }
): HermesConnectionTarget {
    // A target built from the registered-device snapshot wins outright, so the control plane is
    // only contacted when the snapshot yields no target. Unlike the snapshot paths, this one does
    // not check isOnlineAt first.
    HermesConnectionTarget.fromRegisteredDevice(
        device = registeredDevice,
        requesterInstallId = requesterInstallId,
        fallbackRelayUrls = fallbackRelayUrls
    )?.let { return it }

    // No usable snapshot target; ask the control plane for a fresh connect intent.
    val intent = runCatching {
        controlPlaneClientFactory(controlBaseUrl, authToken).createConnectIntent(
            accountId = accountId,
            requesterInstallId = requesterInstallId,
            deviceId = registeredDevice.deviceId
        )
    }.getOrElse {
        // Coroutine cancellation must propagate unchanged; wrapping it in
        // HermesTransportUnavailableException would turn a cancelled caller into a reported
        // transport failure.
        if (it is CancellationException) {
            throw it
        }
        throw HermesTransportUnavailableException(unavailableMessage)
    }

    // An intent issued for a different account than the bootstrap's is rejected with the same
    // message used when the bootstrap has no account.
    if (intent.accountId != accountId) {
        throw HermesTransportUnavailableException("\u8bbe\u5907\u8fde\u63a5\u914d\u7f6e\u91cc\u7684\u8d26\u53f7\u5173\u8054\u7f3a\u5931\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165\u8bbe\u5907\u6fc0\u6d3b\u94fe\u63a5\u3002")
    }
    // The blank check runs before trimming, so a ticket of only whitespace is caught here rather
    // than surviving as an empty string.
    if (intent.ticket.isNullOrBlank()) {
        throw HermesTransportUnavailableException(missingTicketMessage)
    }

    // Peer id and ticket are trimmed before being copied into the intent, so the target never
    // carries surrounding whitespace; an empty peer id after trimming counts as unavailable, not
    // as a missing ticket.
    val normalizedPeerId = intent.peerId.trim()
    val normalizedTicket = intent.ticket.trim()
    if (normalizedPeerId.isEmpty()) {
        throw HermesTransportUnavailableException(unavailableMessage)
    }

    // The registered device's own relay URLs take precedence; the bootstrap fallback list is used
    // only when the device lists none.
    return HermesConnectionTarget(
        intent = intent.copy(
            peerId = normalizedPeerId,
            ticket = normalizedTicket
        ),
        fallbackRelayUrls = registeredDevice.relayUrls.takeIf { it.isNotEmpty() } ?: fallbackRelayUrls
    )
}

internal fun MainActivity.currentLocalTestAddress(): String? {
    val scannedHint = bluetoothStore.deviceInfo?.localAPIHint?.trim()?.takeIf(String::isNotEmpty)
    // Only the Hotspot preset prefers the address hint from the scanned Bluetooth device info; a
    // blank hint is treated as absent and falls back to the configured base URL.
    return when (connectivitySettingsStore.localConnectionPreset) {
        LocalConnectionPreset.Hotspot -> scannedHint ?: connectivitySettingsStore.resolvedLocalDirectLinkBaseURL
        LocalConnectionPreset.Usb,
        LocalConnectionPreset.Custom -> connectivitySettingsStore.resolvedLocalDirectLinkBaseURL
    }
}

private fun MainActivity.currentDeviceConnectionKind(
    device: ClaimedLucyDevice?,
    bootstrap: LucyRuntimeBootstrap?,
    registeredDevice: RegisteredLucyDevice?
): DeviceConnectionKind {
    return resolveDeviceConnectionKind(
        hasClaimedDevice = device != null,
        hasReadyRuntime = device != null && bootstrap != null && bootstrap.isReadyForDevice(device),
        accountDevicesLoading = accountDevicesLoading,
        claimedDevicePresenceStatus = claimedDevicePresenceStatus,
        hasRegisteredDevice = registeredDevice != null,
        registeredDeviceOnline = registeredDevice?.isOnlineAt(System.currentTimeMillis()) == true,
        hasHermesConnectionTarget = registeredDevice != null && bootstrap != null &&
            HermesConnectionTarget.fromRegisteredDevice(
                device = registeredDevice,
                requesterInstallId = requesterInstallId(),
                fallbackRelayUrls = bootstrap.relayUrls
            ) != null
    )
}

internal fun resolveDeviceConnectionKind(
    hasClaimedDevice: Boolean,
    hasReadyRuntime: Boolean,
    accountDevicesLoading: Boolean,
    claimedDevicePresenceStatus: ClaimedDevicePresenceStatus,
    hasRegisteredDevice: Boolean,
    registeredDeviceOnline: Boolean,
    hasHermesConnectionTarget: Boolean
): DeviceConnectionKind {
    // Branch order sets precedence: binding, then runtime readiness, then loading, then presence,
    // then the target check. For example, an Unknown presence status reports Pending even when the
    // device is registered and online, and Failed is reached only once the device is registered
    // and both presence checks say online.
    return when {
        !hasClaimedDevice -> DeviceConnectionKind.Unbound
        !hasReadyRuntime -> DeviceConnectionKind.MissingRuntime
        accountDevicesLoading -> DeviceConnectionKind.Checking
        claimedDevicePresenceStatus == ClaimedDevicePresenceStatus.Unknown -> DeviceConnectionKind.Pending
        !hasRegisteredDevice -> DeviceConnectionKind.Pending
        claimedDevicePresenceStatus == ClaimedDevicePresenceStatus.Offline -> DeviceConnectionKind.Offline
        !registeredDeviceOnline -> DeviceConnectionKind.Offline
        !hasHermesConnectionTarget -> DeviceConnectionKind.Failed
        else -> DeviceConnectionKind.Ready
    }
}

private fun MainActivity.deviceConnectionFailureDetail(): String {
    return "\u8bbe\u5907\u5728\u7ebf\u72b6\u6001\u6709\u6548\uff0c\u4f46\u6570\u636e\u9762\u8fde\u63a5\u76ee\u6807\u7f3a\u5931\u3002\u8bf7\u5237\u65b0\u8bbe\u5907\u5217\u8868\u6216\u91cd\u65b0\u5bfc\u5165\u8bbe\u5907\u6fc0\u6d3b\u94fe\u63a5\u3002"
}

internal fun MainActivity.formattedMediaAssetSize(sizeBytes: Long): String {
    return when {
        // Thresholds are binary (1024). KB truncates by integer division, e.g. 1535 bytes gives "1
        // KB"; MB and GB keep one decimal, e.g. 1572864 bytes gives "1.5 MB".
        sizeBytes < 1024L -> "$sizeBytes bytes"
        sizeBytes < 1024L * 1024L -> "${sizeBytes / 1024L} KB"
        // "%.1f".format uses the default locale, so the decimal separator can differ between
        // locales.
        sizeBytes < 1024L * 1024L * 1024L -> "%.1f MB".format(sizeBytes.toDouble() / (1024.0 * 1024.0))
        else -> "%.1f GB".format(sizeBytes.toDouble() / (1024.0 * 1024.0 * 1024.0))
    }
}

internal fun MainActivity.formattedDeviceMediaDuration(durationMilliseconds: Long?): String? {
    // Null, zero and negative durations give null rather than "0:00".
    val safeDurationMilliseconds = durationMilliseconds?.takeIf { it > 0L } ?: return null
    // Rounds up to whole seconds, so 1 ms shows as "0:01" and 61001 ms as "1:02".
    val totalSeconds = (safeDurationMilliseconds + 999L) / 1000L
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        // Locale.US keeps the digits ASCII whatever the device locale; hours appear only when at
        // least one full hour, e.g. 3725 s gives "1:02:05".
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}

internal fun MainActivity.formattedMediaAssetRelativeAge(createdAtMilliseconds: Long): String {
    // A non-positive timestamp is shown as the under-a-minute label rather than as an age since
    // the epoch.
    val safeCreatedAtMilliseconds = createdAtMilliseconds.takeIf { it > 0L } ?: return "\u521a\u521a"
    // Timestamps in the future clamp to zero, which also yields the under-a-minute label.
    val deltaSeconds = (System.currentTimeMillis() - safeCreatedAtMilliseconds).coerceAtLeast(0L) / 1_000L
    return when {
        deltaSeconds < 60L -> "\u521a\u521a"
        deltaSeconds < 60L * 60L -> "${deltaSeconds / 60L}\u5206\u949f\u524d"
        deltaSeconds < 60L * 60L * 24L -> "${deltaSeconds / (60L * 60L)}\u5c0f\u65f6\u524d"
        deltaSeconds < 60L * 60L * 24L * 30L -> "${deltaSeconds / (60L * 60L * 24L)}\u5929\u524d"
        // Months are fixed 30-day blocks and years 365-day blocks, so 364 days shows as 12 months.
        deltaSeconds < 60L * 60L * 24L * 365L -> "${deltaSeconds / (60L * 60L * 24L * 30L)}\u4e2a\u6708\u524d"
        else -> "${deltaSeconds / (60L * 60L * 24L * 365L)}\u5e74\u524d"
    }
}
