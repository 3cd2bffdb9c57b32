/*
 * Models one reported network interface and counts it online when it is not loopback, its state
 * starts with connected and it has addresses.
 */
package run.lucy.app

data class LucyBluetoothNetworkInterface(
    val device: String,
    val type: String,
    val state: String,
    val connection: String?,
    val addresses: List<String>,
    val gateway: String?,
) {
    fun isOnline(): Boolean {
        return !type.equals("loopback", ignoreCase = true) &&
            state.startsWith("connected", ignoreCase = true) &&
            addresses.isNotEmpty()
    }
}
