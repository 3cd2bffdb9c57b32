/*
 * Supports the main screen by converting device, runtime, app and privilege snapshots into UI
 * state types, and by merging app lifecycle results and update checks into existing state. It also
 * checks whether a runtime bootstrap has enough configuration to connect to a device or to
 * provision models. Most of the file turns throwables into short user-facing messages. Each of
 * those helpers normalizes the exception message, keeps it only if isLucyProductFacingError
 * accepts it or an area-specific phrase allows it, and otherwise falls back to a fixed retry
 * message for that area.
 */
package run.lucy.app

import java.util.Locale
import org.json.JSONObject
import run.lucy.app.ui.device.DeviceAlbumPhotoAuthorization
import run.lucy.app.ui.device.DeviceAppGrantRequirementState
import run.lucy.app.ui.device.DeviceAppGrantReviewState
import run.lucy.app.ui.device.DeviceAppHealthCheckState
import run.lucy.app.ui.device.DeviceAppHealthState
import run.lucy.app.ui.device.DeviceAppLifecycleErrorState
import run.lucy.app.ui.device.DeviceAppOperationState
import run.lucy.app.ui.device.DeviceAppRecordState
import run.lucy.app.ui.device.DeviceAppSource
import run.lucy.app.ui.device.DeviceHardwareSnapshotState
import run.lucy.app.ui.device.DeviceInfoSnapshotState
import run.lucy.app.ui.device.DeviceNetworkInterfaceSnapshotState
import run.lucy.app.ui.device.DeviceNetworkSnapshotState
import run.lucy.app.ui.device.DeviceResourceSnapshotState
import run.lucy.app.ui.device.DeviceRuntimeSnapshotState
import run.lucy.app.ui.device.DeviceSystemSnapshotState
import run.lucy.app.ui.device.DeviceThermalSnapshotState
import run.lucy.app.ui.device.DeviceUpdaterSnapshotState
import run.lucy.app.ui.device.HermesPrivilegeStatusState

/**
 * User-visible status and error copy shown while account, device and attachment operations run;
 * changing these strings changes what the user reads directly.
 */
internal const val ACCOUNT_LOGIN_BUSY_MESSAGE = "正在登录账号"
internal const val ACCOUNT_REGISTER_BUSY_MESSAGE = "正在注册账号"
internal const val ACCOUNT_SESSION_EXPIRED_MESSAGE = "登录状态已过期，请重新登录。"
internal const val ACCOUNT_VERIFICATION_CODE_BUSY_MESSAGE = "正在发送验证码"
internal const val ATTACHMENT_UPLOAD_IN_PROGRESS_MESSAGE = "附件还在上传，上传完成后再发送；可继续输入或移除附件。"
internal const val BOUND_DEVICE_REPLY_COMPLETED_MESSAGE = "已绑定设备回复完成。"
internal const val DEVICE_ACTIVATION_LINK_NOT_IMPORTED_MESSAGE = "等待导入设备激活链接；导入后才可发送或上传到已绑定设备。"
internal const val DEVICE_ALBUM_SYNC_CACHE_DIR = "lucy-album-auto-sync"
/**
 * Album auto-sync limits: at most 50 items per pass, and a per-source byte cap of 512 × 1024 ×
 * 1024 = 536,870,912 bytes.
 */
internal const val DEVICE_ALBUM_SYNC_MAX_ITEMS_PER_PASS = 50
internal const val DEVICE_ALBUM_SYNC_MAX_SOURCE_BYTES = 512L * 1024L * 1024L
internal const val DEVICE_INFO_DEVICE_REQUIRED_MESSAGE = "当前账号还没有绑定设备。"
internal const val DEVICE_INFO_LOGIN_REQUIRED_MESSAGE = ""
internal const val DEVICE_INFO_RUNTIME_REQUIRED_MESSAGE = "设备系统信息需要可用的设备数据流。"
/**
 * Cooldown before retrying a model-provisioning restart: 300,000 ms, which is five minutes.
 */
internal const val MODEL_PROVISIONING_RESTART_RETRY_COOLDOWN_MILLIS = 300_000L
internal const val NO_CONNECTABLE_DEVICE_MESSAGE = "当前没有任何可连接的脑花设备。"
internal const val UNREGISTERED_CEPHALON_ACCOUNT_MESSAGE = "这个手机号还没有账号，请先完成账号创建。"
/**
 * Cache subdirectory names for media previews, exports and chat viewers; each area has its own
 * directory name.
 */
internal const val DEVICE_MEDIA_VIEWER_CACHE_DIR = "lucy-device-media-preview"
internal const val DEVICE_MEDIA_EXPORT_CACHE_DIR = "lucy-device-media-export"
internal const val CHAT_IMAGE_PREVIEW_CACHE_DIR = "lucy-chat-image-previews"
internal const val CHAT_AUDIO_VIEWER_CACHE_DIR = "lucy-chat-audio-viewer"
internal const val CHAT_DOCUMENT_VIEWER_CACHE_DIR = "lucy-chat-document-viewer"
internal const val DEVICE_MEDIA_LOG_TAG = "LucyDeviceMedia"
internal const val CHAT_IMAGE_PREVIEW_LOG_TAG = "LucyChatImage"
/**
 * Thumbnail budgets: 512 px longest side and 96 × 1024 = 98,304 bytes per thumbnail, 256 KiB per
 * grid rendition, and a 16 MiB source cap. Range reads use 256 KiB chunks with a 64 KiB minimum,
 * and thumbnails are processed one per batch.
 */
internal const val DEVICE_MEDIA_THUMBNAIL_MAX_PIXEL_DIMENSION = 512
internal const val DEVICE_MEDIA_THUMBNAIL_MAX_BYTES = 96 * 1024
internal const val DEVICE_MEDIA_GRID_RENDITION_MAX_BYTES = 256 * 1024L
internal const val DEVICE_MEDIA_THUMBNAIL_SOURCE_BYTES = 16L * 1024L * 1024L
internal const val DEVICE_MEDIA_THUMBNAIL_RANGE_CHUNK_BYTES = 256 * 1024L
internal const val DEVICE_MEDIA_THUMBNAIL_MIN_RANGE_CHUNK_BYTES = 64 * 1024L
internal const val DEVICE_MEDIA_THUMBNAIL_BATCH_SIZE = 1

/**
 * Keeps only digits, then drops a leading country code 86 when exactly 13 digits remain. For
 * example, "+86 138-0013-8000" becomes "8613800138000", which is 13 digits, and is returned as
 * "13800138000". Digit strings of any other length are returned unchanged.
 */
internal fun normalizedLoginPhone(input: String): String {
    val digits = input.filter { it.isDigit() }
    return if (digits.length == 13 && digits.startsWith("86")) digits.drop(2) else digits
}

/**
 * Kotlin's lowercase() is locale-invariant, so the same address normalizes identically on every
 * device locale.
 */
internal fun normalizedLoginEmail(input: String): String =
    input.trim().lowercase()

/**
 * Both full and limited photo access permit album sync; every other authorization value returns
 * false.
 */
internal val DeviceAlbumPhotoAuthorization.allowsAlbumSync: Boolean
    get() = this == DeviceAlbumPhotoAuthorization.Authorized ||
        this == DeviceAlbumPhotoAuthorization.Limited

/**
 * Field-for-field mapping; a missing runtime section stays null rather than becoming an empty
 * runtime.
 */
internal fun DeviceInfoSnapshot.toDeviceInfoSnapshotState(): DeviceInfoSnapshotState =
    DeviceInfoSnapshotState(
        softwareVersion = softwareVersion,
        softwareBuildNumber = softwareBuildNumber,
        releasePath = releasePath,
        versionFormat = versionFormat,
        runtime = runtime?.toDeviceRuntimeSnapshotState(),
        refreshedAtMilliseconds = refreshedAtMilliseconds,
    )

/**
 * Each optional section is mapped only when present, so a null system, hardware, resources,
 * thermal, network or updater section stays null in the state. Network interfaces are mapped one
 * to one, in their original order.
 */
internal fun DeviceRuntimeSnapshot.toDeviceRuntimeSnapshotState(): DeviceRuntimeSnapshotState =
    DeviceRuntimeSnapshotState(
        system = system?.let {
            DeviceSystemSnapshotState(
                displayVersion = it.displayVersion,
                osName = it.osName,
                osVersion = it.osVersion,
                kernelName = it.kernelName,
                kernelRelease = it.kernelRelease,
                kernelVersion = it.kernelVersion,
                hostName = it.hostName,
                architecture = it.architecture,
            )
        },
        hardware = hardware?.let {
            DeviceHardwareSnapshotState(
                modelName = it.modelName,
                cpuBrand = it.cpuBrand,
                cpuCores = it.cpuCores,
                totalMemoryBytes = it.totalMemoryBytes,
            )
        },
        resources = resources?.let {
            DeviceResourceSnapshotState(
                cpuUsagePercent = it.cpuUsagePercent,
                loadAverage1m = it.loadAverage1m,
                loadAverage5m = it.loadAverage5m,
                memoryTotalBytes = it.memoryTotalBytes,
                memoryAvailableBytes = it.memoryAvailableBytes,
                diskTotalBytes = it.diskTotalBytes,
                diskAvailableBytes = it.diskAvailableBytes,
                uptimeSeconds = it.uptimeSeconds,
            )
        },
        thermal = thermal?.let {
            DeviceThermalSnapshotState(
                temperatureCelsius = it.temperatureCelsius,
                source = it.source,
                status = it.status,
                message = it.message,
            )
        },
        network = network?.let {
            DeviceNetworkSnapshotState(
                interfaces = it.interfaces.map { networkInterface ->
                    DeviceNetworkInterfaceSnapshotState(
                        name = networkInterface.name,
                        kind = networkInterface.kind,
                        ipv4Addresses = networkInterface.ipv4Addresses,
                        ipv6Addresses = networkInterface.ipv6Addresses,
                        isLoopback = networkInterface.isLoopback,
                        isDefaultRoute = networkInterface.isDefaultRoute,
                    )
                },
                lanAddresses = it.lanAddresses,
                defaultInterface = it.defaultInterface,
                message = it.message,
            )
        },
        updater = updater?.toDeviceUpdaterSnapshotState(),
        distributionName = distributionName,
        imageManaged = imageManaged,
        distributionImage = distributionImage,
        distributionImageTag = distributionImageTag,
        distributionPlatform = distributionPlatform,
    )

internal fun DeviceUpdaterSnapshot.toDeviceUpdaterSnapshotState(): DeviceUpdaterSnapshotState =
    DeviceUpdaterSnapshotState(
        status = status,
        currentVersion = currentVersion,
        availableVersion = availableVersion,
        channel = channel,
        detail = detail,
    )

/**
 * Builds the UI record. The raw source string is resolved together with manifestPath, grantReview
 * is always built, and health and lastError are mapped only when present.
 */
internal fun DeviceAppRecord.toDeviceAppRecordState(): DeviceAppRecordState =
    DeviceAppRecordState(
        packageId = packageId,
        packageVersion = packageVersion,
        appId = appId,
        displayName = displayName,
        state = state,
        source = source.toDeviceAppSourceState(manifestPath = manifestPath),
        availableOperations = availableOperations.map {
            DeviceAppOperationState(
                operation = it.operation,
                title = it.title,
                destructive = it.destructive,
                reason = it.reason,
            )
        },
        health = health?.let {
            DeviceAppHealthState(
                status = it.status,
                message = it.message,
                checks = it.checks.map { check ->
                    DeviceAppHealthCheckState(
                        checkId = check.checkId,
                        status = check.status,
                        message = check.message,
                        metadata = check.metadata,
                    )
                },
                checkedAtMilliseconds = it.checkedAtMilliseconds,
            )
        },
        grantReview = DeviceAppGrantReviewState(
            approvedGrants = grantReview.approvedGrants,
            requiredGrants = grantReview.requiredGrants.map {
                DeviceAppGrantRequirementState(
                    grant = it.grant,
                    appId = it.appId,
                    capabilityId = it.capabilityId,
                    reason = it.reason,
                )
            },
            deniedGrants = grantReview.deniedGrants,
        ),
        manifestPath = manifestPath,
        lastOperation = lastOperation,
        lastError = lastError?.let {
            DeviceAppLifecycleErrorState(
                code = it.code,
                message = it.message,
            )
        },
        discoveredAtMilliseconds = discoveredAtMilliseconds,
        updatedAtMilliseconds = updatedAtMilliseconds,
    )

/**
 * Inserts or replaces one app record by appId and returns a list sorted by lowercase effective
 * display name. Health-check results are merged with the existing record first; any other
 * operation replaces the record outright.
 */
internal fun List<DeviceAppRecordState>.mergingDeviceAppLifecycleRecord(
    updated: DeviceAppRecordState,
    operation: String,
): List<DeviceAppRecordState> {
    // Trimming and lowercasing with Locale.US means " Health_Check " is still treated as a health
    // check.
    val normalizedOperation = operation.trim().lowercase(Locale.US)
    // Only the first record with this appId is used as the merge base.
    val baseRecord = firstOrNull { it.appId == updated.appId }
    // A health check result may be partial; fill its blanks from the known record.
    val effectiveRecord = if (normalizedOperation == "health_check" && baseRecord != null) {
        // Blank strings, empty operation lists, review data with no grants, and null timestamps in
        // the update are filled from the base record. source and lastOperation always come from
        // the base record, so a health check never changes them.
        updated.copy(
            packageId = updated.packageId.ifBlank { baseRecord.packageId },
            packageVersion = updated.packageVersion.ifBlank { baseRecord.packageVersion },
            displayName = updated.displayName.ifBlank { baseRecord.displayName },
            source = baseRecord.source,
            availableOperations = updated.availableOperations.ifEmpty { baseRecord.availableOperations },
            grantReview = if (updated.grantReview.hasReviewData()) updated.grantReview else baseRecord.grantReview,
            manifestPath = updated.manifestPath.ifBlank { baseRecord.manifestPath },
            lastOperation = baseRecord.lastOperation,
            discoveredAtMilliseconds = updated.discoveredAtMilliseconds ?: baseRecord.discoveredAtMilliseconds,
            updatedAtMilliseconds = updated.updatedAtMilliseconds ?: baseRecord.updatedAtMilliseconds,
        )
    } else {
        updated
    }
    // Every existing entry with the same appId is removed before the new one is appended, so
    // duplicates collapse into one. With no base record, the update is simply added. The sort is
    // stable and uses the device's default locale, so ties keep their list order and the appended
    // record lands last among equal names.
    return ((this).filterNot { it.appId == effectiveRecord.appId } + effectiveRecord)
        .sortedBy { it.effectiveDisplayName.lowercase(Locale.getDefault()) }
}

/**
 * A review whose approved, required and denied lists are all empty counts as having no data, so
 * the merge keeps the base record's review instead.
 */
private fun DeviceAppGrantReviewState.hasReviewData(): Boolean =
    approvedGrants.isNotEmpty() || requiredGrants.isNotEmpty() || deniedGrants.isNotEmpty()

/**
 * An explicit source value of built_in or external_package, in any letter case, wins. Otherwise a
 * manifest path of "built-in", written with a hyphen, means BuiltIn. Anything else is
 * ExternalPackage. For example, source "unknown" with manifestPath " Built-In " resolves to
 * BuiltIn.
 */
private fun String.toDeviceAppSourceState(manifestPath: String): DeviceAppSource {
    val normalizedSource = trim()
    return when {
        normalizedSource.equals("built_in", ignoreCase = true) -> DeviceAppSource.BuiltIn
        normalizedSource.equals("external_package", ignoreCase = true) -> DeviceAppSource.ExternalPackage
        manifestPath.trim().equals("built-in", ignoreCase = true) -> DeviceAppSource.BuiltIn
        else -> DeviceAppSource.ExternalPackage
    }
}

internal fun HermesPrivilegeStatus.toHermesPrivilegeStatusState(): HermesPrivilegeStatusState =
    HermesPrivilegeStatusState(
        enabled = enabled,
        appId = appId,
        approvedGrants = approvedGrants,
        requiredGrants = requiredGrants,
        updatedAtMilliseconds = updatedAtMilliseconds,
    )

/**
 * Matches the capability after trimming and ignoring case, so " CAP.Terminal " counts as the
 * terminal capability.
 */
internal fun RegisteredLucyDevice.hasRemoteTerminalCapability(): Boolean =
    capabilities.any { it.trim().equals("cap.terminal", ignoreCase = true) }

/**
 * With no runtime yet, a new runtime is created that holds only the given updater, even when that
 * updater is null. With an existing runtime, a null updater keeps the current one, so a check that
 * returns no updater does not erase earlier data.
 */
internal fun DeviceInfoSnapshotState.withUpdater(
    updater: DeviceUpdaterSnapshotState?,
): DeviceInfoSnapshotState {
    val existingRuntime = runtime
    if (existingRuntime == null) {
        return copy(runtime = DeviceRuntimeSnapshotState(updater = updater))
    }
    return copy(runtime = existingRuntime.copy(updater = updater ?: existingRuntime.updater))
}

/**
 * Only non-null fields from the update check overwrite the snapshot. For example, an update with
 * softwareVersion "2.1" and a null buildNumber changes the version but keeps the old build number.
 * The updater is merged through withUpdater.
 */
internal fun DeviceInfoSnapshotState.mergingUpdateCheck(
    update: DeviceUpdateCheckSnapshot,
): DeviceInfoSnapshotState =
    withUpdater(update.updater?.toDeviceUpdaterSnapshotState()).copy(
        softwareVersion = update.softwareVersion ?: softwareVersion,
        softwareBuildNumber = update.softwareBuildNumber ?: softwareBuildNumber,
        releasePath = update.releasePath ?: releasePath,
        versionFormat = update.versionFormat ?: versionFormat,
    )

internal fun boundDeviceStatusCopy(deviceName: String): String = "已绑定设备：$deviceName"

/**
 * Prefers the bootstrap's own controlDeviceId and falls back to the claimed device's. The base
 * URL, token, account and device ID must all be non-blank. Relays must be non-empty, or explicitly
 * configured, in which case an empty relay list is accepted.
 */
internal fun LucyRuntimeBootstrap.isDeviceConnectionConfigReady(
    claimedDevice: ClaimedLucyDevice?,
): Boolean {
    val boundDeviceId = controlDeviceId ?: claimedDevice?.controlDeviceId
    return !controlBaseUrl.isNullOrBlank() &&
        !authToken.isNullOrBlank() &&
        !accountId.isNullOrBlank() &&
        !boundDeviceId.isNullOrBlank() &&
        (relayUrls.isNotEmpty() || relayUrlsExplicitlyConfigured)
}

/**
 * Same checks as the connection readiness test but without the relay requirement, so model
 * provisioning can be ready while device connection is not.
 */
internal fun LucyRuntimeBootstrap.isModelProvisioningConfigReady(
    claimedDevice: ClaimedLucyDevice?,
): Boolean {
    val boundDeviceId = controlDeviceId ?: claimedDevice?.controlDeviceId
    return !controlBaseUrl.isNullOrBlank() &&
        !authToken.isNullOrBlank() &&
        !accountId.isNullOrBlank() &&
        !boundDeviceId.isNullOrBlank()
}

/**
 * Checks run in order: closed account, then business code 40004, then an invalid-user-status
 * message, then a normalized message that passes the product-facing filter. Any branch that yields
 * null falls through to the generic login-unavailable message.
 */
internal fun Throwable.userFacingAccountError(): String =
    when {
        this is CephalonAccountClosedException ->
            ""
        this is CephalonServiceException && businessCode == 40004 ->
            accountCoolingOffPrompt()
        message.isInvalidUserStatusMessage() ->
            accountCoolingOffPrompt()
        else -> message?.normalizedLucyProductFacingCopy()?.takeIf { it.isLucyProductFacingError() }
    } ?: "账号登录暂时不可用，请稍后重试。"

/**
 * A closed account always expires the session. Any throwable other than a CephalonServiceException
 * never does. HTTP 401 or 403 always does. Otherwise the decision rests on the trimmed, lowercased
 * message, and a null message returns false.
 */
internal fun Throwable.shouldExpireCephalonSession(): Boolean {
    if (this is CephalonAccountClosedException) {
        return true
    }
    val serviceError = this as? CephalonServiceException ?: return false
    if (serviceError.httpStatus == 401 || serviceError.httpStatus == 403) {
        return true
    }
    val normalized = serviceError.message?.trim()?.lowercase(Locale.ROOT) ?: return false
    return listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    ).any { marker -> normalized.contains(marker) }
}

/**
 * Builds a one-line log entry from the exception class name, the HTTP status or status code, the
 * business code, and the normalized message cut to 160 characters. For example, a
 * CephalonServiceException with status 401, code 40004 and message "x" gives
 * "cause=CephalonServiceException httpStatus=401 businessCode=40004 message=x". Parts that are
 * absent are omitted.
 */
internal fun Throwable.sessionSafeLogSummary(): String {
    val status = when (this) {
        is CephalonServiceException -> httpStatus?.let { " httpStatus=$it" }.orEmpty()
        is LucyServiceHttpException -> " statusCode=$statusCode"
        else -> ""
    }
    val businessCode = (this as? CephalonServiceException)?.businessCode?.let { " businessCode=$it" }.orEmpty()
    val safeMessage = message
        ?.normalizedLucyProductFacingCopy()
        ?.take(160)
        ?.let { " message=$it" }
        .orEmpty()
    return "cause=${javaClass.simpleName}$status$businessCode$safeMessage"
}

/**
 * Lowercasing with Locale.ROOT lets camel-case, spaced and underscored spellings all match, so
 * "Invalid_User_Status" is detected. Any message containing the substring 40004 also matches.
 */
internal fun String?.isInvalidUserStatusMessage(): Boolean {
    if (this == null) {
        return false
    }
    val normalized = trim().lowercase(Locale.ROOT)
    return normalized.contains("invaliduserstatus") ||
        normalized.contains("invalid user status") ||
        normalized.contains("invalid_user_status") ||
        normalized.contains("40004") ||
        normalized.contains("") ||
        normalized.contains("") ||
        normalized.contains("") ||
        normalized.contains("")
}

internal fun Throwable.requiresCephalonCaptcha(): Boolean =
    message?.contains("") == true

/**
 * Typical pattern for the helpers below: the normalized message is shown only if the
 * product-facing filter accepts it, otherwise a fixed retry message for this area is returned. A
 * null message goes straight to the fallback.
 */
internal fun Throwable.userFacingDeviceBindingError(): String =
    message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf { it.isLucyProductFacingError() }
        ?: "服务连接暂时不可用，请稍后重试。"

internal fun Throwable.userFacingAttachmentUploadError(): String =
    message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf { it.isLucyProductFacingError() }
        ?: "附件上传暂时不可用，请稍后重试。"

/**
 * The media-listing notice is accepted by exact match whether or not the general filter would pass
 * it.
 */
internal fun Throwable.userFacingDeviceMediaError(): String =
    message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf {
            it == "媒体上传成功，但设备文件列表尚未返回该项目。" || it.isLucyProductFacingError()
        }
        ?: "设备媒体访问暂时不可用，请稍后重试。"

/**
 * Messages mentioning "P2P/Relay" are accepted explicitly, because the general filter rejects
 * anything containing "relay" in any case.
 */
internal fun Throwable.userFacingDeviceSpeedTestError(): String =
    message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf {
            it.contains("") ||
                it.contains("P2P/Relay") ||
                it.isLucyProductFacingError()
        }
        ?: "设备数据面测速暂时不可用，请稍后重试。"

/**
 * Same bypass as the speed-test helper: accepting "P2P/Relay" here keeps transport guidance
 * visible that isLucyProductFacingError alone would block.
 */
internal fun Throwable.userFacingDeviceInfoError(): String =
    message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf {
            it.contains("") ||
                it.contains("") ||
                it.contains("") ||
                it.contains("P2P/Relay") ||
                it.isLucyProductFacingError()
        }
        ?: "设备系统信息暂时不可用，请稍后重试。"

internal fun Throwable.userFacingDeviceUpdateError(): String =
    message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf {
            it.contains("") ||
                it.contains("") ||
                it.contains("") ||
                it.contains("P2P/Relay") ||
                it.isLucyProductFacingError()
        }
        ?: "设备更新暂时不可用，请稍后重试。"

internal fun Throwable.userFacingDeviceAppsError(): String =
    message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf {
            it.contains("") ||
                it.contains("") ||
                it.contains("") ||
                it.contains("") ||
                it.contains("P2P/Relay") ||
                it.isLucyProductFacingError()
        }
        ?: "设备应用暂时不可用，请稍后重试。"

/**
 * "Hermes" and "sudo" mentions are accepted explicitly; without this, "Hermes" is a blocked marker
 * in the general filter, and every Hermes-specific message would fall back.
 */
internal fun Throwable.userFacingHermesPrivilegeError(): String =
    message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf {
            it.contains("Hermes") ||
                it.contains("sudo") ||
                it.contains("") ||
                it.contains("") ||
                it.contains("") ||
                it.contains("P2P/Relay") ||
                it.isLucyProductFacingError()
        }
        ?: "Hermes 权限暂时不可用，请稍后重试。"

/**
 * Accepts "P2P/Relay" guidance that the general filter would reject; everything else must pass
 * isLucyProductFacingError or falls back to the terminal-capability message.
 */
internal fun Throwable.userFacingRemoteTerminalCapabilityError(): String =
    message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf {
            it.contains("") ||
                it.contains("") ||
                it.contains("") ||
                it.contains("") ||
                it.contains("P2P/Relay") ||
                it.isLucyProductFacingError()
        }
        ?: "远程终端能力暂时不可修改，请稍后重试。"

internal fun Throwable.userFacingModelProvisioningError(): String =
    message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf { it.isLucyProductFacingError() }
        ?: "设备模型配置写入暂不可用，请稍后重试。"

/**
 * Feedback HTTP errors map purely by status code and never consult the exception message; for
 * example, 413 yields the content-too-large prompt. Other throwables go through the usual filter
 * with the feedback fallback.
 */
internal fun Throwable.userFacingFeedbackError(): String {
    if (this is FeedbackServiceHttpException) {
        return when (statusCode) {
            400 -> "反馈内容格式有误，请检查后重试。"
            401, 403 -> "反馈服务暂时拒绝了请求，请稍后重试。"
            413 -> "反馈内容太大，请删减后重试。"
            429 -> ""
            else -> "反馈提交暂时不可用，请稍后重试。"
        }
    }
    return message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf { it.isLucyProductFacingError() }
        ?: "反馈提交暂时不可用，请稍后重试。"
}

/**
 * A message must pass both the product-facing filter and the composer-actionable check; failing
 * either gives the generic connection message.
 */
internal fun Throwable.userFacingComposerError(): String =
    message
        ?.normalizedLucyProductFacingCopy()
        ?.takeIf { it.isLucyProductFacingError() && it.isComposerActionableError() }
        ?: "设备连接不可用，请稍后重试。"

/**
 * Writes JSONObject.NULL for null so the key stays present with an explicit JSON null, whereas
 * org.json's put with a plain null removes the key.
 */
internal fun JSONObject.putNullableString(name: String, value: String?): JSONObject =
    put(name, value ?: JSONObject.NULL)

/**
 * Builds the send-failure text. A blank base becomes the generic connection message. A note that
 * the text was restored to the input box is appended when submittedText is not blank, followed by
 * a pending-attachment count when attachmentCount is positive. Zero or negative counts add
 * nothing, and with neither note the cleaned base is returned alone.
 */
internal fun composerSendFailureMessage(
    baseMessage: String,
    submittedText: String,
    attachmentCount: Int,
): String {
    val cleanBase = baseMessage.trim().ifBlank { "设备连接不可用，请稍后重试。" }.trimEnd(*charArrayOf())
    val preservedItems = mutableListOf<String>()
    if (submittedText.isNotBlank()) {
        preservedItems.add("消息未发送，已恢复到输入框")
    }
    if (attachmentCount > 0) {
        preservedItems.add("${attachmentCount} 个待发送附件")
    }
    return if (preservedItems.isEmpty()) {
        cleanBase
    } else {
        "$cleanBase${preservedItems.joinToString(separator = "")}"
    }
}

/**
 * When no listed case matches, the original receiver is returned, not its trimmed form, so
 * surrounding whitespace is preserved.
 */
internal fun String.normalizedLucyProductFacingCopy(): String =
    when (trim().trimEnd(*charArrayOf())) {
        "" -> ""
        "" -> ""
        "" -> ""
        else -> this
    }

/**
 * The title line always comes first, using the blank fallback. The preview is added only when
 * non-null and non-blank, and the note only when non-blank. distinct() then drops repeats, keeping
 * the first occurrence, so a note equal to the title shows once.
 */
internal fun executionStepDisplayLines(step: ExecutionStep): List<String> =
    listOf(step.title.executionDetailDisplayText("")).let { baseLines ->
        baseLines + listOfNotNull(
            step.preview?.executionDetailDisplayText().takeIf { !it.isNullOrBlank() },
            step.note.executionDetailDisplayText().takeIf { it.isNotBlank() },
        )
    }.distinct()

internal fun String.isComposerActionableError(): Boolean =
    listOf(
        "",
        "",
        "",
    ).none { contains(it, ignoreCase = true) }

// Whether a message is safe to show to the user without leaking internals.
internal fun String.isLucyProductFacingError(): Boolean {
    // Blank text is never shown; it always leads to the caller's fallback message.
    if (isBlank()) {
        return false
    }
    // Markers are matched as case-insensitive substrings, so short entries reject more than their
    // exact word. For example, "auth" rejects "author", and "status" rejects any message
    // containing it.
    val blockedMarkers = listOf(
        "HTTP ",
        "{",
        "}",
        "Exception",
        "java.",
        "org.json",
        "localhost",
        "",
        "0.0.0.0",
        "Connection refused",
        "UnknownHost",
        "SocketTimeout",
        "timed out",
        "SSL",
        "TLS",
        "JNI",
        "stack trace",
        "token",
        "auth",
        "Authorization",
        "Bearer",
        "secret",
        "credential",
        "",
        "is_exist",
        "is_online",
        "devices",
        "request_id",
        "device_id",
        "peer_id",
        "requester_install_id",
        "account_id",
        "absolute_path",
        "relay_urls",
        "relay_urls_explicitly_configured",
        "disable_system_proxy",
        "size_bytes",
        "asset_id",
        "upload_id",
        "media locator",
        "locator",
        "backendMode",
        "transfer_ref",
        "Android",
        "Hermes",
        "Rust",
        "Rust Edge",
        "Edge media",
        "connect intent",
        "",
        "NATS",
        "",
        "relay",
        "native bridge",
        "endpoint",
        "stream",
        "frame",
        "frame_type",
        "event_type",
        "tool_name",
        "preview",
        "status",
        "terminal",
        "sequence",
        "chunk",
        "binary",
        "",
        "ticket",
        "media.upload",
        "edge_media",
        "local_file",
        "external_url",
        "signed_url",
        "file://",
        "inline_base64",
        "content://",
        "ContentProvider",
        "content provider",
        "No content provider",
        "FileNotFound",
    )
    // A match here makes the result false before any other check runs, including the
    // exact-sentence allowance below.
    val hasAllowedMediaTransportVocabulary = listOf(
        "设备上传失败",
        "设备上传连接",
        "设备上传响应",
    ).any { contains(it, ignoreCase = true) }
    // The ECONN pattern rejects whole-word errno names in any case, such as "ECONNRESET" or
    // "econnaborted".
    val blockedPatterns = listOf(
        Regex(""),
        Regex("""\bECONN[A-Z_]*\b""", RegexOption.IGNORE_CASE),
    )
    if (listOf("", "", "", "").any { contains(it, ignoreCase = true) }) {
        return false
    }
    // Order matters: media upload vocabulary rejects first, then the exact reply-interrupted
    // sentence is accepted before any pattern or marker is consulted, then patterns and markers
    // reject.
    return when {
        hasAllowedMediaTransportVocabulary -> false
        trim().trimEnd(*charArrayOf()) == "设备回复连接已中断，无法确认本次结果。".trimEnd(*charArrayOf()) -> true
        blockedPatterns.any { pattern -> pattern.containsMatchIn(this) } -> false
        blockedMarkers.any { marker -> contains(marker, ignoreCase = true) } -> false
        else -> true
    }
}

internal fun String.executionDetailDisplayText(blankFallback: String? = null): String =
    displayExecutionDetailText(blankFallback)

/**
 * Returns the trimmed text when it is not blank, otherwise blankFallback when one is given,
 * otherwise an empty string.
 */
internal fun String.displayExecutionDetailText(blankFallback: String?): String {
    val normalized = trim()
    return when {
        normalized.isNotBlank() -> normalized
        blankFallback != null -> blankFallback
        else -> ""
    }
}

/**
 * Opposite sense to isLucyProductFacingError: true means the text contains an internal detail. It
 * has no allow-list, and its markers differ; for example, bare "Edge" and "Permission denied"
 * match here. Blank text returns false.
 */
internal fun String.containsInternalExecutionDetail(): Boolean {
    if (isBlank()) {
        return false
    }

    val blockedMarkers = listOf(
        "Hermes",
        "Rust",
        "Edge",
        "",
        "NATS",
        "relay",
        "ticket",
        "endpoint",
        "frame",
        "stream",
        "transfer_ref",
        "account_id",
        "device_id",
        "asset_id",
        "upload_id",
        "absolute_path",
        "media.upload",
        "edge_media",
        "local_file",
        "external_url",
        "signed_url",
        "inline_base64",
        "chunk",
        "binary",
        "tool_name",
        "backendMode",
        "localhost",
        "",
        "0.0.0.0",
        "Connection refused",
        "UnknownHost",
        "SocketTimeout",
        "timed out",
        "SSL",
        "TLS",
        "JNI",
        "stack trace",
        "token",
        "auth",
        "Authorization",
        "Bearer",
        "secret",
        "credential",
        "file://",
        "content://",
        "ContentProvider",
        "content provider",
        "No content provider",
        "FileNotFound",
        "Permission denied",
    )
    val blockedPatterns = listOf(
        Regex(""),
        Regex("""\bECONN[A-Z_]*\b""", RegexOption.IGNORE_CASE),
    )

    return blockedMarkers.any { marker -> contains(marker, ignoreCase = true) } ||
        blockedPatterns.any { pattern -> pattern.containsMatchIn(this) }
}

/**
 * Null-tolerant entry point: a missing bootstrap is never ready; otherwise the connection
 * readiness check decides.
 */
internal fun LucyRuntimeBootstrap?.isReadyForDevice(claimedDevice: ClaimedLucyDevice?): Boolean =
    this != null && isDeviceConnectionConfigReady(claimedDevice)
