/*
 * Turns a scanned lucy link into a bind payload, accepting only the bind or activate action.
 * Activation links need a pending device id, an activation code and a bootstrap with a control
 * base URL. Bind links need a channel device id, and may carry bootstrap settings only together
 * with a claim token.
 */
package run.lucy.app

import android.net.Uri
import java.util.Locale

data class LucyBindPayload(
    val channelDeviceId: String,
    val activationDeviceId: String?,
    val activationCode: String?,
    val otp: String?,
    val claimToken: String?,
    val runtimeBootstrap: LucyRuntimeBootstrap?
) {
    /**
     * True for activation links and claim-token bind links; plain bind links leave both fields
     * null.
     */
    val requiresCloudClaim: Boolean
        get() = activationCode != null || claimToken != null

    companion object {
        fun parse(rawValue: String): LucyBindPayload {
            val trimmed = rawValue.trim()
            val uri = runCatching { Uri.parse(trimmed) }.getOrNull()
                ?: throw IllegalArgumentException("这不是 Lucy 设备激活链接。")

            if (!uri.scheme.equals("lucy", ignoreCase = true)) {
                throw IllegalArgumentException("这不是 Lucy 设备激活链接。")
            }

            // Uses the path only when the host is null, then strips slashes and lowercases, so
            // /BIND becomes bind.
            val action = (uri.host ?: uri.path ?: "")
                .trim('/')
                .lowercase(Locale.ROOT)
            if (action != "bind" && action != "activate") {
                throw IllegalArgumentException("这不是 Lucy 设备激活链接。")
            }

            // device_id wins when both keys are present.
            val activationDeviceId = uri.queryParam("device_id")
                ?: uri.queryParam("control_device_id")
            val activationCode = uri.queryParam("activation_code")
            val channelDeviceId = uri.queryParam("channel_device_id")

            // Activation links carry an activation code; bind links only a channel device id
            if (action == "activate" || activationCode != null) {
                val pendingDeviceId = activationDeviceId
                    ?: throw IllegalArgumentException("设备激活链接里的待激活设备标识缺失。")
                val activation = activationCode
                    ?: throw IllegalArgumentException("设备激活链接里的设备激活码缺失。")
                val bootstrap = LucyRuntimeBootstrap.fromUri(uri)
                // Other bootstrap fields don't help here: without a control base URL the link is
                // rejected.
                if (bootstrap.controlBaseUrl == null) {
                    throw IllegalArgumentException("设备激活链接里的服务连接配置缺失，无法导入设备。")
                }

                // When channel_device_id is absent, the pending device id serves as the channel id
                // too.
                return LucyBindPayload(
                    channelDeviceId = channelDeviceId ?: pendingDeviceId,
                    activationDeviceId = pendingDeviceId,
                    activationCode = activation,
                    otp = uri.queryParam("otp"),
                    claimToken = null,
                    runtimeBootstrap = bootstrap
                )
            }

            val resolvedChannelDeviceId = channelDeviceId
                ?: throw IllegalArgumentException("设备激活链接里的设备标识缺失。")

            val claimToken = uri.queryParam("claim_token")
            val bootstrap = if (claimToken != null) {
                // A claim token makes the bootstrap mandatory, and it must carry a control base
                // URL.
                val parsed = LucyRuntimeBootstrap.fromUri(uri, true)
                if (parsed.controlBaseUrl == null) {
                    throw IllegalArgumentException("设备激活链接里的服务连接配置缺失，无法导入设备。")
                }
                parsed
            } else {
                // Without a claim token, any bootstrap value rejects the link, so plain bind links
                // always end with a null bootstrap.
                val legacyBootstrap = LucyRuntimeBootstrap.fromUri(uri)
                if (legacyBootstrap.hasAnyValue) {
                    throw IllegalArgumentException("设备激活链接不能直接携带设备连接凭证，请使用最新的设备激活链接。")
                }
                null
            }

            return LucyBindPayload(
                channelDeviceId = resolvedChannelDeviceId,
                activationDeviceId = null,
                activationCode = null,
                otp = uri.queryParam("otp"),
                claimToken = claimToken,
                runtimeBootstrap = bootstrap
            )
        }
    }
}
