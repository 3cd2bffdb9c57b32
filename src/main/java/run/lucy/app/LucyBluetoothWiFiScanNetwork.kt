/*
 * One scanned network: SSID, optional security, signal value and in-use flag.
 */
package run.lucy.app

data class LucyBluetoothWiFiScanNetwork(
    val ssid: String,
    val security: String?,
    val signal: Int,
    val inUse: Boolean
)
