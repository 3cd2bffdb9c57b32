/*
 * A typed, sequenced piece of result data with an id and a final flag.
 */
package run.lucy.app

internal data class EmergencyTerminalResultChunk(
    val type: String,
    val id: String,
    val sequence: Int,
    val isFinal: Boolean,
    val data: ByteArray,
)
