/*
 * Decides whether emergency terminal setup may proceed, returning the first failure message, or
 * null when allowed. IDs are normalized once at construction, so blank ones are dropped. Checks
 * run in order: terminal support, pairing permission, device allowlist, then bound user.
 */
package run.lucy.app

class LucyBluetoothEmergencyTerminalSetupAuthorization(
    val requiresLocalPairing: Boolean,
    requiredUserID: String?,
    allowedDeviceIDs: Set<String>,
) {
    val requiredUserID: String? = requiredUserID.normalized()

    val allowedDeviceIDs: Set<String> =
        allowedDeviceIDs.mapNotNull { it.normalized() }.toSet()

    fun validationFailure(
        deviceInfo: LucyBluetoothDeviceInfo?,
        pairingState: LucyBluetoothPairingState?,
        supportsEmergencyTerminal: Boolean,
    ): String? {
        if (!supportsEmergencyTerminal) return "蓝牙应急终端未连接。"
        // When local pairing is required and no device is allowed, the check fails outright
        // instead of skipping the device check below.
        if (requiresLocalPairing && allowedDeviceIDs.isEmpty()) {
            return "没有蓝牙 Shell 终端权限。"
        }
        if (allowedDeviceIDs.isNotEmpty()) {
            val deviceID =
                deviceInfo
                    ?.deviceID
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: return "还没有读取到蓝牙设备信息。"
            if (!allowedDeviceIDs.contains(deviceID)) {
                return "当前蓝牙连接的设备不是已绑定的 Lucy 设备。"
            }
        }

        val pairedUserID =
            pairingState
                ?.bindInfo
                ?.userID
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        // A missing paired user ID passes, and only a present, differing one fails, e.g. required
        // "a" against paired "b".
        if (requiredUserID != null && pairedUserID != null && pairedUserID != requiredUserID) {
            return "当前蓝牙连接的设备不是当前账号绑定的 Lucy 设备。"
        }
        return null
    }

    /**
     * Trims the input and maps null, empty or whitespace-only values to null, so " x " becomes
     * "x".
     */
    private fun String?.normalized(): String? = this?.trim().orEmpty().takeIf { it.isNotEmpty() }
}
