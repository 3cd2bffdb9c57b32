package run.lucy.app

import android.net.Uri

data class LucyCdiBindPayload(
    val cdi: String?,
    val userCenterBaseUrl: String,
    val deviceType: String?,
    val controlDeviceId: String? = null,
    val deviceDisplayName: String? = null,
    val ownerInstallId: String? = null,
) {
    fun withOwnerInstallId(ownerInstallId: String?): LucyCdiBindPayload {
        // Blank or whitespace-only ids become null, so "  " clears the field instead of storing
        // spaces.
        val normalizedOwnerInstallId = ownerInstallId?.trim()?.takeIf { it.isNotEmpty() }
        return copy(ownerInstallId = normalizedOwnerInstallId)
    }

    companion object {
        fun parse(rawValue: String): LucyCdiBindPayload {
            val normalizedRawValue = rawValue.trim()
            require(normalizedRawValue.isNotBlank()) { "请输入设备绑定链接。" }
            val uri = runCatching { Uri.parse(normalizedRawValue) }.getOrNull()
                ?: throw IllegalArgumentException("这不是 Lucy 设备绑定链接。")
            require(uri.scheme.equals("lucy", ignoreCase = true)) { "这不是 Lucy 设备绑定链接。" }

            val route = (uri.host ?: uri.path.orEmpty()).trim('/').lowercase()
            if (route == "activate") {
                throw IllegalArgumentException("这是旧版设备激活链接，请使用安装器输出的 lucy://bind CDI 链接。")
            }
            require(route == "bind") { "这不是 Lucy 设备绑定链接。" }
            // A bind link that still carries old activation parameters gets the legacy-link
            // message instead of the generic one.
            if (uri.queryParam("activation_code") != null || uri.queryParam("claim_token") != null) {
                throw IllegalArgumentException("这是旧版设备激活链接，请使用安装器输出的 lucy://bind CDI 链接。")
            }

            val allowedQueryNames = setOf("cdi", "user_center_base_url", "device_type")
            // Any query name outside the three allowed ones fails, even when all required values
            // are present.
            require(uri.queryParameterNames.all(allowedQueryNames::contains)) {
                "设备绑定链接包含不支持的绑定参数，请使用最新的设备绑定二维码。"
            }
            val cdi = uri.queryParam("cdi")
            require(!cdi.isNullOrBlank()) { "设备绑定链接里的 CDI 缺失。" }
            return LucyCdiBindPayload(
                cdi = cdi,
                userCenterBaseUrl = requireNotNull(uri.queryParam("user_center_base_url")) {
                    "设备绑定链接里的 User Center 地址缺失。"
                },
                deviceType = uri.queryParam("device_type"),
            )
        }
    }
}
