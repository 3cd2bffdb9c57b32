/*
 * Models the outcome of automatically enabling the local emergency terminal as a sealed set of
 * five cases, each of which maps to an optional action message.
 */
package run.lucy.app

sealed class LucyBluetoothEmergencyTerminalAutoSetupResult {
    data class Unavailable(val message: String) : LucyBluetoothEmergencyTerminalAutoSetupResult()

    data class Blocked(val message: String) : LucyBluetoothEmergencyTerminalAutoSetupResult()

    data class AlreadyConfigured(val ownerID: String?) : LucyBluetoothEmergencyTerminalAutoSetupResult()

    data class Configured(val ownerID: String?) : LucyBluetoothEmergencyTerminalAutoSetupResult()

    data class Failed(val message: String) : LucyBluetoothEmergencyTerminalAutoSetupResult()

    /**
     * Unavailable yields null. Blocked passes its message through unchanged. Failed wraps its
     * detail in text saying the device is bound but auto-enable failed.
     */
    val actionMessage: String?
        get() =
            when (this) {
                is Unavailable -> null
                is Blocked -> message
                is AlreadyConfigured -> "本机应急终端已启用"
                is Configured -> "已自动启用本机应急终端"
                is Failed -> "设备已绑定；应急终端自动启用失败：$message"
            }
}
