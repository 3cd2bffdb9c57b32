/*
 * Models one device entry from a service's device list response and relates it to devices the app
 * already knows. fromJson builds the record with strict per-field JSON readers. The match methods
 * compare its several identifiers (deviceId, channelDeviceId, cdi, mediaDeviceId) against a
 * claimed device, a persisted id or a binding payload. isOnlineAt derives liveness from the
 * presence fields, and toClaimedLucyDevice merges the record with a cached claimed device.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

data class RegisteredLucyDevice(
    val deviceId: String,
    val accountId: String,
    val ownerInstallId: String,
    val displayName: String,
    val deviceType: String?,
    val cdi: String?,
    val capabilities: List<String>,
    val peerId: String,
    val ticket: String?,
    val channelDeviceId: String?,
    val lastSeenAtMilliseconds: Long?,
    val presenceTtlSeconds: Long?,
    val presenceExpiresAtMilliseconds: Long?,
    val relayUrls: List<String>,
    val mediaBaseUrl: String?,
    val mediaAuthToken: String?,
    val mediaDeviceId: String?,
    val isOnline: Boolean?,
) {
    /**
     * The control id alone is enough to match. The channel id only counts when it is non-blank
     * after trimming, so a blank local channel id never matches. Only the local side is trimmed,
     * not the claimed one.
     */
    fun matchesClaimedDevice(claimedDevice: ClaimedLucyDevice): Boolean {
        return deviceId == claimedDevice.controlDeviceId ||
            (channelDeviceId?.trim().orEmpty().isNotEmpty() && channelDeviceId?.trim() == claimedDevice.channelDeviceId)
    }

    /**
     * Only the input and the optional ids are trimmed; deviceId is compared as stored. For
     * example, " abc " matches a cdi of "abc", while blank input never matches.
     */
    fun matchesPersistedDeviceId(persistedDeviceId: String): Boolean {
        val normalizedPersistedDeviceId = persistedDeviceId.trim()
        if (normalizedPersistedDeviceId.isEmpty()) return false
        return deviceId == normalizedPersistedDeviceId ||
            channelDeviceId?.trim() == normalizedPersistedDeviceId ||
            cdi?.trim() == normalizedPersistedDeviceId ||
            mediaDeviceId?.trim() == normalizedPersistedDeviceId
    }

    /**
     * Each payload id takes part only when it is non-blank after trimming. The payload control id
     * may equal deviceId or the channel id, and the payload cdi may equal the channel id or cdi.
     * For example, a payload cdi "X" matches a record whose channelDeviceId is "X", even if its
     * own cdi differs.
     */
    fun matchesBindingPayload(payload: LucyCdiBindPayload): Boolean {
        val payloadDeviceId = payload.controlDeviceId?.trim().orEmpty()
        val payloadCdi = payload.cdi?.trim().orEmpty()
        val localCdi = cdi?.trim().orEmpty()
        val localChannelDeviceId = channelDeviceId?.trim().orEmpty()
        return (payloadDeviceId.isNotEmpty() && deviceId == payloadDeviceId) ||
            (payloadDeviceId.isNotEmpty() && localChannelDeviceId == payloadDeviceId) ||
            (payloadCdi.isNotEmpty() && localChannelDeviceId == payloadCdi) ||
            (payloadCdi.isNotEmpty() && localCdi == payloadCdi)
    }

    /**
     * A payload whose name normalizes to null never matches. Otherwise both names pass through the
     * same normalizer before comparing.
     */
    fun matchesBindingPayloadDisplayName(payload: LucyCdiBindPayload): Boolean {
        val payloadDisplayName = normalizedBindingDeviceDisplayName(payload.deviceDisplayName)
            ?: return false
        return normalizedBindingDeviceDisplayName(displayName) == payloadDisplayName
    }

    /**
     * An explicit expiry wins; otherwise it is lastSeen plus the TTL, which defaults to 90 s. For
     * example, lastSeen 10_000 with no TTL gives 100_000, which counts as online at 99_999 and
     * offline at 100_000. With no timestamps the device is offline. A null isOnline does not veto;
     * only an explicit false does.
     */
    fun isOnlineAt(nowMilliseconds: Long): Boolean {
        val expiresAt = presenceExpiresAtMilliseconds
            ?: lastSeenAtMilliseconds?.let { it + ((presenceTtlSeconds ?: 90L).coerceAtLeast(0L) * 1000L) }
            ?: return false
        return expiresAt > nowMilliseconds && isOnline != false
    }

    // Local-only fields (custom name, claim time, recovery secret) are kept only when the cached device is this one.
    fun toClaimedLucyDevice(cachedDevice: ClaimedLucyDevice?, nowMilliseconds: Long): ClaimedLucyDevice {
        // The channel id falls back from this record's non-blank value, to the cached one when the
        // cache is this device, then to deviceId, so it is never null.
        val resolvedChannelDeviceId = channelDeviceId?.trim()?.takeIf { it.isNotEmpty() }
            ?: cachedDevice?.takeIf { matchesClaimedDevice(it) }?.channelDeviceId
            ?: deviceId
        val matchedCachedDevice = cachedDevice?.takeIf { matchesClaimedDevice(it) }
        // Arguments are positional, so their order must follow ClaimedLucyDevice's constructor;
        // swapping adjacent strings would compile silently.
        return ClaimedLucyDevice(
            resolvedChannelDeviceId,
            deviceId,
            displayName,
            matchedCachedDevice?.customDisplayName,
            deviceType ?: cachedDevice?.deviceType,
            capabilities.takeIf { it.isNotEmpty() } ?: cachedDevice?.capabilities ?: emptyList(),
            matchedCachedDevice?.claimedAtMilliseconds ?: nowMilliseconds,
            matchedCachedDevice?.wifiRecoverySecret,
        )
    }

    companion object {
        /**
         * device_id and account_id must be non-blank. owner_install_id and peer_id default to
         * empty, and display_name falls back to device_id. Absent arrays still go through
         * toStringList.
         */
        @Throws(JSONException::class)
        fun fromJson(payload: JSONObject): RegisteredLucyDevice {
            // The same label goes to every reader, with the field name appended for the array
            // conversions.
            val context = "服务连接设备列表响应"
            return RegisteredLucyDevice(
                deviceId = payload.requiredNonBlankString("device_id", context),
                accountId = payload.requiredNonBlankString("account_id", context),
                ownerInstallId = payload.optStringStrictOrNull("owner_install_id", context).orEmpty(),
                displayName = payload.optStringStrictOrNull("display_name", context)
                    ?: payload.requiredNonBlankString("device_id", context),
                deviceType = payload.optStringStrictOrNull("device_type", context),
                cdi = payload.optStringStrictOrNull("cdi", context),
                capabilities = payload.optJSONArrayStrictOrNull("capabilities", context).toStringList("$context capabilities"),
                peerId = payload.optStringStrictOrNull("peer_id", context).orEmpty(),
                ticket = payload.optStringStrictOrNull("ticket", context),
                channelDeviceId = payload.optStringStrictOrNull("channel_device_id", context),
                lastSeenAtMilliseconds = payload.optNonNegativeLongOrNull("last_seen_at_ms", context),
                presenceTtlSeconds = payload.optNonNegativeLongOrNull("presence_ttl_secs", context),
                presenceExpiresAtMilliseconds = payload.optNonNegativeLongOrNull("presence_expires_at_ms", context),
                relayUrls = payload.optJSONArrayStrictOrNull("relay_urls", context).toStringList("$context relay_urls"),
                mediaBaseUrl = payload.optStringStrictOrNull("media_base_url", context),
                mediaAuthToken = payload.optStringStrictOrNull("media_auth_token", context),
                mediaDeviceId = payload.optStringStrictOrNull("media_device_id", context),
                isOnline = payload.optBooleanOrNull("is_online", context),
            )
        }
    }
}
