/*
 * Tracks a terminal request that is still waiting for a reply. It keeps the request ID and the
 * command name the reply must carry, and each subtype fixes its own command.
 */
package run.lucy.app.ui.device

import run.lucy.app.LucyBluetoothEmergencyTerminalResult

sealed class BluetoothTerminalPendingRequest (
    open val requestId: String,
    val responseCommand: String,
) {
    /**
     * Both the request ID and the command must be equal, so a reply carrying the same ID but sent
     * for another step is not accepted.
     */
    fun matches(result: LucyBluetoothEmergencyTerminalResult): Boolean {
        return result.requestID == requestId && result.command == responseCommand
    }

    data class Setup(override val requestId: String) :
        BluetoothTerminalPendingRequest(requestId = requestId, responseCommand = "terminal_setup")

    data class Challenge(
        val shellCommand: String,
        override val requestId: String,
    ) : BluetoothTerminalPendingRequest(requestId = requestId, responseCommand = "terminal_challenge")

    data class Shell(
        val shellCommand: String,
        override val requestId: String,
    ) : BluetoothTerminalPendingRequest(requestId = requestId, responseCommand = "shell")
}
