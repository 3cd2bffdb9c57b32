package run.lucy.app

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
            .map { RemoteTerminalHostFrame.Output(it) }
            .forEach { frame -> buffer.feed(frame.bytes) }

        assertEquals("$ ls\nok 终端\nprogress 100%", buffer.visibleText)
    }
}
