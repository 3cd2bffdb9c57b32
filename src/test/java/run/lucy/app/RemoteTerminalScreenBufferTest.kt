package run.lucy.app

import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RemoteTerminalScreenBufferTest {
    @Test
    fun rendersHostOutputFramesWithEscapesOverwritesAndSplitUtf8() {
        val buffer = RemoteTerminalScreenBuffer(columns = 40, rows = 5)
        val text = "$ ls\r\n\u001b[1;32mok\u001b[0m 终端\r\nprogress 10%\rprogress 100%\r\n".toByteArray()
        val split = text.indexOfFirst { it.toInt() and 0xff == 0xe7 } + 1 // inside the first CJK char
        listOf(text.copyOfRange(0, split), text.copyOfRange(split, text.size))
            .map { chunk ->
                RemoteTerminalHostEnvelope.fromJson(
                    JSONObject().put("event", "output").put("session_id", "s-1")
                        .put("output_base64", Base64.getEncoder().encodeToString(chunk)),
                ).hostFrame as RemoteTerminalHostFrame.Output
            }
            .forEach { frame -> buffer.feed(frame.bytes) }

        assertEquals("$ ls\nok 终端\nprogress 100%", buffer.visibleText)

        // A line exactly as wide as the terminal waits to wrap: its CR LF starts the very next row, and
        // erasing to the cursor at the end of a full line clears all of it.
        val narrow = RemoteTerminalScreenBuffer(columns = 5, rows = 3)
        narrow.feed("abcde\r\nnext\r\nvwxyz\u001b[1K".toByteArray())
        assertEquals("abcde\nnext", narrow.visibleText)
    }
}
