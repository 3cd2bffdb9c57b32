/*
 * Adds every chunk it receives to the supplied list, in call order.
 */
package run.lucy.app

internal class JsonChunkCollector(private val chunks: MutableList<ByteArray>) : (ByteArray) -> Unit {
    override fun invoke(chunk: ByteArray) {
        chunks.add(chunk)
    }
}
