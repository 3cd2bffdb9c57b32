/*
 * Pairs a terminal's publicKeyX963Base64 string with its ownerID, compared by value.
 */
package run.lucy.app

data class LucyBluetoothTerminalIdentity(
    val publicKeyX963Base64: String,
    val ownerID: String
)
