/*
 * Pairs a request identifier with a failure message; as a data class it compares by value.
 */
package run.lucy.app

data class LucyBluetoothEmergencyTerminalTransportFailure(
    val requestID: String,
    val message: String,
)
