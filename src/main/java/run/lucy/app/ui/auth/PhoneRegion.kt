/*
 * Describes a dialing region by ISO code, display name and calling code, and checks user-typed
 * phone numbers against that region's digit pattern. The dial code is derived once from the
 * calling code, while the flag emoji is rebuilt from the ISO letters on every read.
 * validationMessage reduces the input to digits, tests it with a per-region rule, and returns null
 * on success or a localized error string on failure. The companion holds a short common list and a
 * longer full list, and both start with the same mainlandChina instance that defaultRegion
 * returns.
 */
package run.lucy.app.ui.auth

import java.util.Locale

internal data class PhoneRegion(
    val isoCode: String,
    val name: String,
    val callingCode: String,
) {
    /**
     * Computed once at construction, so "86" yields "+86"; the calling code itself is stored
     * without the plus sign.
     */
    val dialCode: String = "+$callingCode"

    // Maps each ASCII letter of the ISO code to its regional indicator symbol.
    val flag: String
        get() = isoCode.uppercase(Locale.US)
            .mapNotNull { character ->
                if (character in 'A'..'Z') {
                    // The offset is U+1F1E6 minus 'A' (0x41), so 'C' becomes U+1F1E8 and 'N'
                    // becomes U+1F1F3, and "CN" yields a two-symbol flag; toChars returns a
                    // surrogate pair for each symbol, and Locale.US keeps uppercasing free of
                    // locale-specific rules.
                    String(Character.toChars((character.code + 0x1F1A5)))
                } else {
                    // Any character outside A–Z is dropped, so a code without letters yields an
                    // empty flag.
                    null
                }
            }
            .joinToString("")

    fun validationMessage(phoneNumber: String): String? {
        // Spaces, dashes and a leading plus are discarded, so "138 0013 8000" becomes
        // "13800138000", which passes the CN rule; any calling-code digits the user types are
        // kept.
        val digits = phoneNumber.filter(Char::isDigit)
        if (digits.isEmpty()) return "请输入手机号。"
        // Each rule matches the whole digit string. TW accepts "912345678" (9 digits) or
        // "0912345678" (10 digits), JP needs 10 digits starting 70, 80 or 90, and any ISO code not
        // listed only needs 5 to 15 digits.
        val valid = when (isoCode) {
            "CN" -> Regex("^1\\d{10}$").matches(digits)
            "HK", "MO" -> Regex("^\\d{8}$").matches(digits)
            "TW" -> Regex("^(9\\d{8}|09\\d{8})$").matches(digits)
            "SG" -> Regex("^[689]\\d{7}$").matches(digits)
            "JP" -> Regex("^(70|80|90)\\d{8}$").matches(digits)
            "US", "CA" -> Regex("^\\d{10}$").matches(digits)
            "GB" -> Regex("^7\\d{9}$").matches(digits)
            else -> digits.length in 5..15
        }
        if (valid) return null
        // HK, MO, US, CA and every unlisted region fall through to the else branch, which inserts
        // the region's name into the message.
        return when (isoCode) {
            "CN" -> "请输入有效的中国大陆手机号。"
            "TW" -> "请输入有效的中国台湾手机号。"
            "SG" -> "请输入有效的新加坡手机号。"
            "JP" -> "请输入有效的日本手机号。"
            "GB" -> "请输入有效的英国手机号。"
            else -> "请输入有效的${name}手机号。"
        }
    }

    companion object {
        /**
         * This one instance appears first in both lists and is the value defaultRegion returns.
         */
        val mainlandChina = PhoneRegion(isoCode = "CN", name = "中国大陆", callingCode = "86")

        /**
         * The other seven entries here are separate objects from those in allRegions, but as data
         * class instances with equal fields they compare equal.
         */
        val commonRegions: List<PhoneRegion> = listOf(
            mainlandChina,
            PhoneRegion(isoCode = "HK", name = "中国香港", callingCode = "852"),
            PhoneRegion(isoCode = "MO", name = "中国澳门", callingCode = "853"),
            PhoneRegion(isoCode = "TW", name = "中国台湾", callingCode = "886"),
            PhoneRegion(isoCode = "US", name = "美国", callingCode = "1"),
            PhoneRegion(isoCode = "SG", name = "新加坡", callingCode = "65"),
            PhoneRegion(isoCode = "JP", name = "日本", callingCode = "81"),
            PhoneRegion(isoCode = "GB", name = "英国", callingCode = "44"),
        )

        /**
         * US and CA share calling code "1", so the same dialCode maps to two entries and cannot
         * identify a region on its own.
         */
        val allRegions: List<PhoneRegion> = listOf(
            mainlandChina,
            PhoneRegion(isoCode = "HK", name = "中国香港", callingCode = "852"),
            PhoneRegion(isoCode = "MO", name = "中国澳门", callingCode = "853"),
            PhoneRegion(isoCode = "TW", name = "中国台湾", callingCode = "886"),
            PhoneRegion(isoCode = "SG", name = "新加坡", callingCode = "65"),
            PhoneRegion(isoCode = "MY", name = "马来西亚", callingCode = "60"),
            PhoneRegion(isoCode = "TH", name = "泰国", callingCode = "66"),
            PhoneRegion(isoCode = "VN", name = "越南", callingCode = "84"),
            PhoneRegion(isoCode = "ID", name = "印度尼西亚", callingCode = "62"),
            PhoneRegion(isoCode = "PH", name = "菲律宾", callingCode = "63"),
            PhoneRegion(isoCode = "IN", name = "印度", callingCode = "91"),
            PhoneRegion(isoCode = "JP", name = "日本", callingCode = "81"),
            PhoneRegion(isoCode = "KR", name = "韩国", callingCode = "82"),
            PhoneRegion(isoCode = "AU", name = "澳大利亚", callingCode = "61"),
            PhoneRegion(isoCode = "NZ", name = "新西兰", callingCode = "64"),
            PhoneRegion(isoCode = "US", name = "美国", callingCode = "1"),
            PhoneRegion(isoCode = "CA", name = "加拿大", callingCode = "1"),
            PhoneRegion(isoCode = "MX", name = "墨西哥", callingCode = "52"),
            PhoneRegion(isoCode = "BR", name = "巴西", callingCode = "55"),
            PhoneRegion(isoCode = "AR", name = "阿根廷", callingCode = "54"),
            PhoneRegion(isoCode = "GB", name = "英国", callingCode = "44"),
            PhoneRegion(isoCode = "IE", name = "爱尔兰", callingCode = "353"),
            PhoneRegion(isoCode = "FR", name = "法国", callingCode = "33"),
            PhoneRegion(isoCode = "DE", name = "德国", callingCode = "49"),
            PhoneRegion(isoCode = "IT", name = "意大利", callingCode = "39"),
            PhoneRegion(isoCode = "ES", name = "西班牙", callingCode = "34"),
            PhoneRegion(isoCode = "NL", name = "荷兰", callingCode = "31"),
            PhoneRegion(isoCode = "BE", name = "比利时", callingCode = "32"),
            PhoneRegion(isoCode = "CH", name = "瑞士", callingCode = "41"),
            PhoneRegion(isoCode = "AT", name = "奥地利", callingCode = "43"),
            PhoneRegion(isoCode = "SE", name = "瑞典", callingCode = "46"),
            PhoneRegion(isoCode = "NO", name = "挪威", callingCode = "47"),
            PhoneRegion(isoCode = "DK", name = "丹麦", callingCode = "45"),
            PhoneRegion(isoCode = "FI", name = "芬兰", callingCode = "358"),
            PhoneRegion(isoCode = "PL", name = "波兰", callingCode = "48"),
            PhoneRegion(isoCode = "RU", name = "俄罗斯", callingCode = "7"),
            PhoneRegion(isoCode = "UA", name = "乌克兰", callingCode = "380"),
            PhoneRegion(isoCode = "TR", name = "土耳其", callingCode = "90"),
            PhoneRegion(isoCode = "AE", name = "阿联酋", callingCode = "971"),
            PhoneRegion(isoCode = "SA", name = "沙特阿拉伯", callingCode = "966"),
            PhoneRegion(isoCode = "ZA", name = "南非", callingCode = "27"),
        )

        /**
         * Returns mainlandChina whatever locale is passed in.
         */
        fun defaultRegion(locale: Locale = Locale.getDefault()): PhoneRegion {
            return mainlandChina
        }
    }
}
