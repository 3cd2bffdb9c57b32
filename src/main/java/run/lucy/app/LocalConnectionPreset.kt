/*
 * Lists the local connection presets with their display texts and default API base URL; fromRaw
 * turns a stored name back into a preset.
 */
package run.lucy.app

enum class LocalConnectionPreset {
    Hotspot,
    Usb,
    Custom;

    val title: String
        get() = when (this) {
            Hotspot -> "设备热点"
            Usb -> "USB"
            Custom -> "自定义"
        }

    val subtitle: String
        get() = when (this) {
            Hotspot -> "手机连上设备热点后，直接访问本地 API"
            Usb -> "适合插线调试和实验室直连"
            Custom -> "手动填写设备提供的本地 API 地址"
        }

    /**
     * Custom returns null, so callers need another source for its address.
     */
    val defaultBaseURL: String?
        get() = when (this) {
            Hotspot -> "http://10.42.0.1:8787"
            Usb -> "http://10.55.0.1:8787"
            Custom -> null
        }

    val settingsLabel: String
        get() = when (this) {
            Hotspot -> "热点"
            Usb -> "USB"
            Custom -> "自定义"
        }

    companion object {
        fun fromRaw(rawValue: String?): LocalConnectionPreset {
            val normalized = rawValue?.trim().orEmpty()
            // Matches enum names case-insensitively after trimming, so " usb " gives Usb; null,
            // blank or unknown input falls back to Hotspot.
            return entries.firstOrNull { it.name.equals(normalized, ignoreCase = true) } ?: Hotspot
        }
    }
}
