/*
 * Closed set of host frame kinds that callers can match exhaustively; Output overrides equals and
 * hashCode so its bytes compare by content.
 */
package run.lucy.app

sealed interface RemoteTerminalHostFrame {
    data class Exited(val code: Int) : RemoteTerminalHostFrame

    data class Output(val bytes: ByteArray) : RemoteTerminalHostFrame {
        override fun equals(other: Any?): Boolean = this === other || (other is Output && bytes.contentEquals(other.bytes))
        override fun hashCode(): Int = bytes.contentHashCode()
    }

    data class Title(val title: String) : RemoteTerminalHostFrame
}
