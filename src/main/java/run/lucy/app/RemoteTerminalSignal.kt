/*
 * Signals that a client can send, each paired with a fixed protocolValue string.
 */
package run.lucy.app

enum class RemoteTerminalSignal(
    val protocolValue: String,
) {
    Interrupt("interrupt"),
    Terminate("terminate"),
    EndOfFile("endOfFile"),
}
