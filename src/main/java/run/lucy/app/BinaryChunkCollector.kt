/*
 * Appends each chunk it is called with to the caller's list.
 */
package run.lucy.app

internal class BinaryChunkCollector(
    private val chunks: MutableList<ByteArray>,
) : (ByteArray) -> Unit {
    override fun invoke(chunk: ByteArray) {
        chunks += chunk
    }
}
