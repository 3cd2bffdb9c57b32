/*
 * Exercises the binary framing behind MediaDataPlaneClient.readAssetRange through an inline
 * AndroidIrohBridge. client() takes the raw request frame, checks its LMB1 magic, and splits it
 * into a JSON header and a body. It hands both to a per-test reply function, whose returned bytes
 * go back through onFrame. frame() builds replies in the same layout. One test round-trips a range
 * read, and the other expects a reply that carries the request magic to be refused.
 */
package run.lucy.app

import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The LMB1/LMR1 framing is private to MediaDataPlaneClient, so it is driven through readAssetRange
// with a bridge that reads the request frame and answers with a response frame.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MediaDataPlaneBinaryFrameTest {
    /**
     * Layout: four magic bytes, a big-endian int giving the header's byte length, the UTF-8 JSON
     * header, then the raw body; the 8 covers magic plus length. For example, a 20-byte header and
     * a 5-byte body give a 33-byte frame.
     */
    private fun frame(magic: String, header: JSONObject, body: ByteArray): ByteArray {
        val h = header.toString().toByteArray()
        return ByteBuffer.allocate(8 + h.size + body.size).put(magic.toByteArray()).putInt(h.size).put(h).put(body).array()
    }

    private fun client(reply: (JSONObject, ByteArray) -> ByteArray) = MediaDataPlaneClient(bridge = object : AndroidIrohBridge {
        // Any call to sendStream throws, so these tests fail if readAssetRange takes that path
        // instead of the raw stream.
        override suspend fun sendStream(intent: ConnectIntent, relayUrls: List<String>, payload: ByteArray, onFrame: (HermesAppFrame) -> Unit) = error("unused")
        override suspend fun sendRawStream(intent: ConnectIntent, relayUrls: List<String>, payload: ByteArray, onFrame: (ByteArray) -> Unit) {
            assertEquals("LMB1", String(payload, 0, 4))
            val length = ByteBuffer.wrap(payload, 4, 4).int
            onFrame(reply(JSONObject(String(payload, 8, length)), payload.copyOfRange(8 + length, payload.size)))
        }
    })

    private val intent = ConnectIntent("dev-1", "acct-1", "install-1", "peer-1", "ticket")

    @Test
    fun rangeRequestAndReplyFramesRoundTripHeaderAndBody() = runBlocking {
        // ISO-8859-1 maps each char to one byte, so the NUL and 0xFF survive as raw bytes and the
        // content is 15 bytes long.
        val content = "hello, \u0000binary\u00ff".toByteArray(Charsets.ISO_8859_1)
        val range = client { header, body ->
            assertEquals("media.read_asset_range.v2", header.getString("kind"))
            assertEquals(0, body.size)
            val offset = header.getLong("offset").toInt()
            // With offset 0 and length 64, the slice ends at min(15, 64) = 15, so the whole
            // content comes back in one reply and eof is true.
            val slice = content.copyOfRange(offset, minOf(content.size, offset + header.getLong("length").toInt()))
            frame("LMR1", JSONObject().put("ok", true).put("asset_id", header.getString("asset_id")).put("offset", offset)
                .put("length", slice.size).put("size_bytes", content.size).put("eof", true).put("mime_type", "application/octet-stream"), slice)
        }.readAssetRange(intent, emptyList(), "acct-1", "dev-1", "asset-7", 0, 64)
        assertEquals("asset-7", range.assetId)
        assertEquals(content.size.toLong(), range.sizeBytes)
        assertArrayEquals(content, range.bytes)
    }

    @Test(expected = HermesTransportUnavailableException::class)
    fun aReplyWithoutTheResponseMagicIsRefused(): Unit = runBlocking {
        // The reply is framed with LMB1, the request magic, instead of LMR1, so readAssetRange
        // must throw HermesTransportUnavailableException.
        client { _, _ -> frame("LMB1", JSONObject().put("ok", true), ByteArray(0)) }
            .readAssetRange(intent, emptyList(), "acct-1", "dev-1", "asset-7", 0, 8)
        Unit
    }
}
