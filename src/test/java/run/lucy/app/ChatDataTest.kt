/*
 * Checks chat data handling without launching an activity. ChatReducer folds frames gathered by
 * HermesAppFrameAccumulator into thread state, and FileChatThreadCacheStore round-trips threads
 * under an account key. The slash-command catalogue is checked merging device commands into the
 * built-in set. Frames are built as JSON and parsed by HermesAppFrame.fromJson, so they take the
 * same parsing path as received ones.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import run.lucy.app.ui.chat.chatSlashCommandCatalog
import run.lucy.app.ui.chat.chatSlashCommandInvocation

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatDataTest {
    /**
     * Every frame shares one request id and is terminal only for assistant.final. putOpt leaves
     * out the delta and text keys when they are null.
     */
    private fun frame(sequence: Long, type: String, delta: String? = null, text: String? = null) =
        HermesAppFrame.fromJson(
            JSONObject()
                .put("request_id", "req-1")
                .put("sequence", sequence)
                .put("frame_type", type)
                .put("terminal", type == "assistant.final")
                .putOpt("assistant_delta", delta)
                .putOpt("assistant_text", text),
        )

    @Test
    fun reducerFoldsStreamedDeltasAndFinalIntoTheReply() {
        // Submitting adds the user message and opens a current run, whose id each later snapshot
        // must name.
        var state = ChatReducer.reduce(ChatUiState(), ChatAction.SubmitUserMessage("你好"))
        val runId = state.currentRun!!.id
        val accumulator = HermesAppFrameAccumulator()
        // The second frame with sequence 2 repeats the first, and the expected partials show it
        // yields no snapshot. "Hel" plus "lo" gives "Hello", and the final text then replaces the
        // accumulated text with "Hello there".
        val frames = listOf(
            frame(1, "assistant.delta", delta = "Hel"),
            frame(2, "assistant.delta", delta = "lo"),
            frame(2, "assistant.delta", delta = "lo"),
            frame(3, "assistant.final", text = "Hello there"),
        )
        val partials = mutableListOf<String>()
        frames.forEach { next ->
            if (accumulator.apply(next)) {
                state = ChatReducer.reduce(state, ChatAction.ApplyHermesSnapshot(accumulator.snapshot()!!, runId))
                val reply = state.selectedThread.messages.last() as AndroidChatMessage.Assistant
                partials += reply.snapshot.assistantText
            }
        }
        assertEquals(listOf("Hel", "Hello", "Hello there"), partials)
        val messages = state.selectedThread.messages
        // Two messages: every snapshot updated the same assistant reply instead of adding one.
        assertEquals(2, messages.size)
        assertEquals("你好", (messages[0] as AndroidChatMessage.User).text)
        val reply = messages[1] as AndroidChatMessage.Assistant
        assertTrue(reply.snapshot.terminal)
        assertFalse(reply.snapshot.executionTrace.isRunning)
        assertFalse(state.hasActiveRun)

        // A late snapshot naming the ended run leaves the next run and its reply alone.
        state = ChatReducer.reduce(state, ChatAction.CompleteCurrentRun(runId, emptyList()))
        state = ChatReducer.reduce(state, ChatAction.SubmitUserMessage("再见"))
        // A stale snapshot still tagged with the old run id arrives after the new run has started.
        state = ChatReducer.reduce(state, ChatAction.ApplyHermesSnapshot(accumulator.snapshot()!!, runId))
        assertTrue(state.hasActiveRun)
        // The new run's reply keeps its own text rather than taking the stale "Hello there".
        assertNotEquals("Hello there", (state.selectedThread.messages.last() as AndroidChatMessage.Assistant).snapshot.assistantText)
    }

    @Test
    fun threadSavedByFileCacheReadsBackInANewStore() {
        val context = RuntimeEnvironment.getApplication()
        var state = ChatReducer.reduce(ChatUiState(), ChatAction.SubmitUserMessage("记住这句话"))
        state = ChatReducer.reduce(state, ChatAction.RenameThread(state.selectedThreadId, "备忘"))
        // Saved under the key account-1. The assistant reply from the submit is still open at this
        // point.
        FileChatThreadCacheStore(context, "account-1").saveThreads(state.threads, state.deletedThreadTombstones, state.selectedThreadId)

        // A new store instance has to read from storage instead of reusing the saving instance.
        val loaded = FileChatThreadCacheStore(context, "account-1").loadThreads()
        assertNotNull(loaded)
        assertEquals(state.selectedThreadId, loaded!!.selectedThreadId)
        val thread = loaded.threads.single()
        assertEquals("备忘", thread.title)
        assertEquals("记住这句话", (thread.messages.first() as AndroidChatMessage.User).text)
        // The reply was still streaming when saved, so it comes back marked interrupted.
        assertFalse((thread.messages[1] as AndroidChatMessage.Assistant).snapshot.executionTrace.isRunning)
        // A different account key finds no cache and yields null rather than an empty result.
        assertNull(FileChatThreadCacheStore(context, "account-2").loadThreads())
    }

    @Test
    fun slashCatalogueMergesBuiltInAndDeviceCommands() {
        // Three device commands: "new" shares its key with a built-in command and adds the alias
        // fresh. "deploy" is new and takes arguments. "again" has the primary alias /retry.
        val deviceCommands = JSONArray()
            .put(JSONObject().put("key", "new").put("primary_alias", "new").put("aliases", JSONArray().put("fresh")))
            .put(JSONObject().put("key", "deploy").put("primary_alias", "/deploy").put("description", "Deploy the app").put("accepts_arguments", true))
            .put(JSONObject().put("key", "again").put("primary_alias", "/retry"))
            .toHermesSlashCommands()
        val builtIn = chatSlashCommandCatalog()
        val merged = chatSlashCommandCatalog(deviceCommands)

        // Only deploy adds an entry: new merges into the built-in entry, and again is left out.
        assertEquals(builtIn.size + 1, merged.size)
        // The built-in aliases come first, then the device alias, with a slash prefix added.
        assertEquals(listOf("/new", "/reset", "/fresh"), merged.first { it.key == "new" }.aliases)
        assertNull(merged.firstOrNull { it.key == "again" })
        // The text after the alias becomes the invocation's arguments.
        val invocation = chatSlashCommandInvocation("/deploy staging", merged)
        assertEquals("deploy", invocation?.command?.key)
        assertEquals("staging", invocation?.arguments)
        // Alias lookup ignores case, so "/FRESH" resolves to the new command.
        assertEquals("new", chatSlashCommandInvocation("/FRESH", merged)?.command?.key)
    }
}
