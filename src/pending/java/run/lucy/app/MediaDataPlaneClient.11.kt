package run.lucy.app

private const val MEDIA_DATA_PLANE_UNAVAILABLE_MESSAGE = "暂时不可用，设备媒体访问请稍后重试。"
private const val MEDIA_UPLOAD_LIST_CONFIRMATION_MISSING_MESSAGE = "媒体上传成功，但设备文件列表尚未返回该项目。"
private const val ATTACHMENT_UPLOAD_UNAVAILABLE_MESSAGE = "附件上传暂时不可用，请稍后重试。"
private const val DATA_PLANE_SPEEDTEST_KIND = "data_plane.speedtest"
private const val DEVICE_APPS_LIST_KIND = "device.apps.list"
private const val DEVICE_APPS_LIFECYCLE_KIND = "device.apps.lifecycle"
private const val DEVICE_INFO_KIND = "device.info"
private const val DEVICE_UPDATE_APPLY_KIND = "device.update.apply"
private const val DEVICE_UPDATE_CHECK_KIND = "device.update.check"
private const val MEDIA_DELETE_ASSET_KIND = "media.delete_asset.v2"
private const val MEDIA_GET_ASSET_CONTENT_KIND = "media.get_asset_content.v2"
private const val MEDIA_GET_PLAYBACK_PLAN_KIND = "media.get_playback_plan.v2"
private const val MEDIA_LIBRARY_INDEX_REFRESH_KIND = "media.library_index.refresh.v1"
private const val MEDIA_LIBRARY_ROOTS_ADD_KIND = "media.library_roots.add.v1"
private const val MEDIA_LIBRARY_ROOTS_LIST_KIND = "media.library_roots.list.v1"
private const val MEDIA_LIBRARY_ROOTS_REMOVE_KIND = "media.library_roots.remove.v1"
private const val HERMES_PRIVILEGES_STATUS_KIND = "runtime.hermes_privileges.status.v1"
private const val HERMES_PRIVILEGES_SET_KIND = "runtime.hermes_privileges.set.v1"

private const val MEDIA_LIBRARY_ROOTS_UNAVAILABLE_MESSAGE = "设备文件夹路径管理暂时不可用，请稍后重试。"
private const val MEDIA_LIBRARY_INDEX_UNAVAILABLE_MESSAGE = "设备媒体索引刷新暂时不可用，请稍后重试。"
private const val HERMES_PRIVILEGES_UNAVAILABLE_MESSAGE = "Hermes 权限暂时不可用，请稍后重试。"
private const val MEDIA_LIST_ASSETS_KIND = "media.list_assets"
private const val MEDIA_READ_ASSET_RANGE_KIND = "media.read_asset_range.v2"
private const val MEDIA_UPLOAD_BEGIN_KIND = "media.upload.begin.v2"
private const val MEDIA_UPLOAD_CHUNK_KIND = "media.upload.chunk.v2"
private const val MEDIA_UPLOAD_COMMIT_KIND = "media.upload.commit.v2"
private const val DEVICE_INFO_UNAVAILABLE_MESSAGE = "设备系统信息暂时不可用，请稍后重试。"
private const val DEVICE_UPDATE_CHECK_UNAVAILABLE_MESSAGE = "设备更新检查暂时不可用，请稍后重试。"
private const val DEVICE_UPDATE_APPLY_UNAVAILABLE_MESSAGE = "设备更新暂时不可用，请稍后重试。"
private const val DEVICE_APPS_LIST_UNAVAILABLE_MESSAGE = "设备应用列表暂时不可用，请稍后重试。"
private const val DEVICE_APPS_LIFECYCLE_UNAVAILABLE_MESSAGE = "设备应用操作暂时不可用，请稍后重试。"
private const val MEDIA_LIST_ASSETS_PAGE_LIMIT = 100
/**
 * Upload chunks are kept much smaller than the download chunk size below, so each upload request
 * stays small.
 */
private const val MEDIA_UPLOAD_CHUNK_BYTES = 48 * 1024
/**
 * Commit confirmation polls the asset list up to 6 times, 250 ms apart, which waits about 1.5
 * seconds in all before reporting the missing-item message.
 */
private const val MEDIA_UPLOAD_LIST_CONFIRMATION_ATTEMPTS = 6
private const val MEDIA_UPLOAD_LIST_CONFIRMATION_DELAY_MS = 250L
private const val MEDIA_UPLOAD_RETRY_ATTEMPTS = 4
private const val MEDIA_DOWNLOAD_CHUNK_BYTES = 512 * 1024L
private const val SPEED_TEST_LATENCY_SAMPLES = 3
private const val SPEED_TEST_DOWNLOAD_BYTES = 512 * 1024
private const val SPEED_TEST_UPLOAD_BYTES = 32 * 1024
private const val SPEED_TEST_UNAVAILABLE_MESSAGE = "设备数据面测速暂时不可用，请稍后重试。"
private const val MEDIA_DATA_PLANE_LOG_TAG = "LucyMedia"
/**
 * These magic prefixes mark binary request and response frames, so they must match what the device
 * side expects.
 */
private const val MEDIA_BINARY_REQUEST_MAGIC = "LMB1"
private const val MEDIA_BINARY_RESPONSE_MAGIC = "LMR1"

/**
 * Picks the first non-blank id: the registered media device id, then the fallback id, both
 * trimmed, and only then the raw registered device id. The bootstrap parameter is accepted but not
 * read.
 */
internal fun mediaDataPlaneDeviceId(
    registeredDevice: RegisteredLucyDevice,
    fallbackDeviceId: String,
    @Suppress("UNUSED_PARAMETER") runtimeBootstrap: LucyRuntimeBootstrap? = null,
): String =
    registeredDevice.mediaDeviceId?.trim()?.takeIf { value -> value.isNotEmpty() }
        ?: fallbackDeviceId.trim().takeIf { value -> value.isNotEmpty() }
        ?: registeredDevice.deviceId

// Fills gaps in the registered device from a matching control-plane record;
// presence and routing fields prefer the control-plane values.
internal fun mergeRegisteredDeviceForDataPlane(
    registeredDevice: RegisteredLucyDevice,
    controlPlaneDevice: RegisteredLucyDevice?,
): RegisteredLucyDevice {
    // A record for another account or another device is ignored, so its presence, ticket or relays
    // can never leak into this device.
    if (controlPlaneDevice == null || !controlPlaneDevice.matchesRegisteredDeviceIdentity(registeredDevice)) {
        return registeredDevice
    }
    // Identity and media access fields keep the registered values and only fill blanks from the
    // control plane, while presence and routing fields take the control-plane values when present.
    return registeredDevice.copy(
        ownerInstallId = registeredDevice.ownerInstallId.takeIf { value -> value.isNotBlank() }
            ?: controlPlaneDevice.ownerInstallId,
        deviceType = registeredDevice.deviceType ?: controlPlaneDevice.deviceType,
        cdi = registeredDevice.cdi ?: controlPlaneDevice.cdi,
        capabilities = registeredDevice.capabilities.takeIf { value -> value.isNotEmpty() }
            ?: controlPlaneDevice.capabilities,
        peerId = controlPlaneDevice.peerId.takeIf { value -> value.isNotBlank() } ?: registeredDevice.peerId,
        ticket = controlPlaneDevice.ticket?.takeIf { value -> value.isNotBlank() } ?: registeredDevice.ticket,
        lastSeenAtMilliseconds = controlPlaneDevice.lastSeenAtMilliseconds ?: registeredDevice.lastSeenAtMilliseconds,
        presenceTtlSeconds = controlPlaneDevice.presenceTtlSeconds ?: registeredDevice.presenceTtlSeconds,
        presenceExpiresAtMilliseconds = controlPlaneDevice.presenceExpiresAtMilliseconds
            ?: registeredDevice.presenceExpiresAtMilliseconds,
        relayUrls = controlPlaneDevice.relayUrls.takeIf { value -> value.isNotEmpty() }
            ?: registeredDevice.relayUrls,
        mediaBaseUrl = registeredDevice.mediaBaseUrl ?: controlPlaneDevice.mediaBaseUrl,
        mediaAuthToken = registeredDevice.mediaAuthToken ?: controlPlaneDevice.mediaAuthToken,
        mediaDeviceId = registeredDevice.mediaDeviceId ?: controlPlaneDevice.mediaDeviceId,
        isOnline = controlPlaneDevice.isOnline,
    )
}

/**
 * Two records are the same device when the account matches and either the device ids are equal or
 * both carry the same non-blank trimmed channel device id.
 */
private fun RegisteredLucyDevice.matchesRegisteredDeviceIdentity(other: RegisteredLucyDevice): Boolean {
    if (accountId != other.accountId) {
        return false
    }
    if (deviceId == other.deviceId) {
        return true
    }
    // Trimming and blank checks stop two records that both lack a channel device id from matching
    // on an empty string.
    val stableChannelDeviceId = channelDeviceId?.trim().orEmpty()
    val otherStableChannelDeviceId = other.channelDeviceId?.trim().orEmpty()
    return stableChannelDeviceId.isNotEmpty() && stableChannelDeviceId == otherStableChannelDeviceId
}
