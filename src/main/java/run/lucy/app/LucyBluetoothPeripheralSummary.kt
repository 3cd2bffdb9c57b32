/*
 * Summarizes one peripheral by ID, name, signal strength and connectability; deviceID defaults to
 * null when not passed.
 */
package run.lucy.app

data class LucyBluetoothPeripheralSummary(
    val id: String,
    val name: String,
    val deviceID: String? = null,
    val rssi: Int,
    val isConnectable: Boolean
)
