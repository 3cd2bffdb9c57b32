/*
 * Holds one claimed device record, stores it as a snake_case JSON object, and can make and hash a
 * random Wi-Fi recovery secret. The only required key when reading JSON is control_device_id. A
 * missing channel id falls back to the control id, and a missing display name falls back to that
 * channel id. The key names in toJson match the ones fromJson reads.
 */
package run.lucy.app

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

data class ClaimedLucyDevice(
    val channelDeviceId: String,
    val controlDeviceId: String,
    val displayName: String,
    val customDisplayName: String?,
    val deviceType: String?,
    val capabilities: List<String>,
    val claimedAtMilliseconds: Long,
    val wifiRecoverySecret: String? = null,
) {
    /**
     * Prefers a non-blank custom name, then displayName, both passed through
     * displayDeviceNameOrNull, and finally a fixed fallback label.
     */
    val effectiveDisplayName: String
        get() =
            customDisplayName?.takeIf { it.isNotBlank() }?.let { displayDeviceNameOrNull(it) } ?:
                displayDeviceNameOrNull(displayName)
                    ?: "Lucy 设备"

    /**
     * Writes claimed_at_ms so that a reload keeps the original claim time instead of falling back
     * to the current time.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("channel_device_id", channelDeviceId)
            .put("control_device_id", controlDeviceId)
            .put("display_name", displayName)
            .putNullable("custom_display_name", customDisplayName)
            .putNullable("device_type", deviceType)
            .put("capabilities", JSONArray(capabilities))
            .put("claimed_at_ms", claimedAtMilliseconds)
            .putNullable("wifi_recovery_secret", wifiRecoverySecret)
    }

    fun withWiFiRecoverySecret(secret: String): ClaimedLucyDevice {
        // Trims the secret, and an all-whitespace input becomes null. For example, " abc " gives
        // "abc" and "   " gives null.
        val normalizedSecret = secret.trim().ifEmpty { null }
        return copy(wifiRecoverySecret = normalizedSecret)
    }

    companion object {
        fun fromJson(payload: JSONObject): ClaimedLucyDevice {
            val controlDeviceId = payload.requiredNonBlankString(
                name = "control_device_id",
                context = "服务连接已绑定设备响应",
            )
            // The channel id is trimmed, and a blank or missing value falls back to
            // controlDeviceId. The display name is not trimmed.
            val channelDeviceId = payload.optStringStrictOrNull(
                name = "channel_device_id",
                context = "服务连接已绑定设备响应",
            )?.trim().takeIf { !it.isNullOrBlank() } ?: controlDeviceId

            // If claimed_at_ms is missing, the current time is used, so that record gets a new
            // timestamp on every parse.
            return ClaimedLucyDevice(
                channelDeviceId = channelDeviceId,
                controlDeviceId = controlDeviceId,
                displayName = payload.optStringStrictOrNull(
                    name = "display_name",
                    context = "服务连接已绑定设备响应",
                ) ?: channelDeviceId,
                customDisplayName = payload.optStringStrictOrNull(
                    name = "custom_display_name",
                    context = "服务连接已绑定设备响应",
                ),
                deviceType = payload.optStringStrictOrNull(
                    name = "device_type",
                    context = "服务连接已绑定设备响应",
                ),
                capabilities = payload.optJSONArrayStrictOrNull(
                    name = "capabilities",
                    context = "服务连接已绑定设备响应",
                ).toStringList(
                    context = "服务连接已绑定设备响应 capabilities",
                ),
                claimedAtMilliseconds = payload.optLongOrNull("claimed_at_ms")
                    ?: System.currentTimeMillis(),
                wifiRecoverySecret = payload.optStringStrictOrNull(
                    name = "wifi_recovery_secret",
                    context = "服务连接已绑定设备响应",
                ),
            )
        }

        fun makeWiFiRecoverySecret(): String {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            // 32 random bytes become 43 URL-safe Base64 characters with no padding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        fun wifiRecoverySecretSHA256Hex(secret: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(secret.toByteArray(Charsets.UTF_8))
            // The 32-byte digest becomes 64 lowercase hex characters. Negative bytes print as
            // unsigned values, so -1 gives "ff".
            return digest.joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
