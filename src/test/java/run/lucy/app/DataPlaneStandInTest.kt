/*
 * Runs the app's chat, command, inbox, media, terminal and model clients over one
 * NativeAndroidIrohBridge against the agent that DeviceAgentStandIn.start() brings up, and checks
 * what each exchange returns. Every test shares the device, bootstrap and connection target built
 * in the fields; the target's ticket is "lucy-stub-agent:" followed by the lucy.stubs.agent system
 * property, so requests reach the agent at that host and port. Most tests suspend on one client
 * call inside runBlocking. The approval test runs a send on Dispatchers.IO while it keeps trying
 * /approve. The drop test puts a one-frame socket proxy between the app and the agent.
 */
package run.lucy.app

import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import run.lucy.app.ui.device.RemoteTerminalRuntime
import run.lucy.app.ui.device.RemoteTerminalUiSession
import run.lucy.stubs.agent.DeviceAgentStandIn

// The real bridge class over the JNI stand-in of lucy_mobile_bridge and the device-agent stand-in.
@RunWith(RobolectricTestRunner::class)
class DataPlaneStandInTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the agent is
     * started before the fields below are built; JUnit makes a new instance for each test, so this
     * runs once per test.
     */
    init {
        DeviceAgentStandIn.start()
    }

    /**
     * The id "lucy-stub-device" recurs in the bootstrap and in the connect intent, so every
     * request names the same device.
     */
    private val device = ClaimedLucyDevice("lucy-stub-device", "lucy-stub-device", "Lucy", null, null, emptyList(), 0L)
    private val bootstrap = LucyRuntimeBootstrap(
        "https://control-plane.example/", null, null, null, "account-1", "install-1",
        "lucy-stub-device", null, emptyList(), false, null, null,
    )
    private val target = HermesConnectionTarget(
        ConnectIntent("lucy-stub-device", "account-1", "install-1", "peer-1", "lucy-stub-agent:${System.getProperty("lucy.stubs.agent")}"),
        emptyList(),
    )
    /**
     * One bridge per test instance, shared by every client that test creates.
     */
    private val bridge = NativeAndroidIrohBridge()

    @Test
    fun chatPromptStreamsDeltasIntoAReplyComputedFromThePrompt() = runBlocking {
        // A copy-on-write list, so snapshots appended from the callback can be read here whatever
        // thread the client calls it on.
        val snapshots = CopyOnWriteArrayList<HermesChatSnapshot>()
        val final = HermesChatClient(bridge = bridge).send(
            device, bootstrap, "install-1", "12 * 7 等于多少", threadId = "thread-math", connectionTarget = target,
            onSnapshot = { snapshots += it },
        )
        assertTrue(final.terminal)
        assertEquals("12 * 7 = 84", final.assistantText)
        // At least one non-terminal snapshot with text must have arrived before the final one,
        // which shows the reply came in deltas rather than as a single final frame.
        assertTrue(snapshots.any { !it.terminal && it.assistantText.isNotEmpty() })
    }

    @Test
    fun approvalRequestWaitsForApproveThenRunsTheCommand() = runBlocking {
        // The send runs on the IO dispatcher through async, so this coroutine is free to keep
        // issuing /approve while the run waits for a decision.
        val run = async(kotlinx.coroutines.Dispatchers.IO) {
            HermesChatClient(bridge = bridge).send(device, bootstrap, "install-1", "执行：echo approved-run", threadId = "thread-approval", connectionTarget = target)
        }
        // The command is refused until the run is waiting for a decision.
        val commands = HermesCommandClient(bridge = bridge)
        // Up to 40 attempts 100 ms apart, about 4 s, each with its own id ("approve-1",
        // "approve-2", ...); runCatching swallows each refusal, and the loop stops at the first
        // success. If none succeeds the loop simply ends and the assertions below decide.
        for (attempt in 1..40) {
            val approved = runCatching {
                commands.invokeRunningCommand(device, bootstrap, "install-1", "thread-approval", "approve-$attempt", "/approve", connectionTarget = target)
            }
            if (approved.isSuccess) break
            delay(100)
        }
        val final = run.await()
        assertTrue(final.assistantText.contains("approved-run"))
        // The approval.required event shows that the run paused for a decision, and the echoed
        // text shows that the command ran afterwards.
        assertTrue(final.events.any { it.eventType == "approval.required" })
    }

    @Test
    fun deviceInfoComesFromTheAgentsMachine() = runBlocking {
        // Starts as Unknown, so the assertion only passes if onPathChanged was actually called
        // with Direct.
        var path = AndroidRealtimePath.Unknown
        val info = MediaDataPlaneClient(bridge = bridge, onPathChanged = { path = it })
            .fetchDeviceInfo(target.intent, emptyList())
        assertEquals(AndroidRealtimePath.Direct, path)
        // The agent runs on the same machine as this JVM, so the core count it reports must equal
        // availableProcessors here.
        assertEquals(Runtime.getRuntime().availableProcessors(), info.runtime?.hardware?.cpuCores)
    }

    @Test
    fun durableInboxListsTheAgentsUnreadReplyUntilItIsRead() = runBlocking {
        // The send leaves the agent's reply to "3 + 4" in thread-inbox, where the inbox can list
        // it as unread.
        HermesChatClient(bridge = bridge).send(device, bootstrap, "install-1", "3 + 4", threadId = "thread-inbox", connectionTarget = target)
        val durable = HermesDurableMessageClient(bridge = bridge)
        // single throws if thread-inbox is missing from the unread list or appears in it twice.
        val unread = durable.listUnreadConversations(device, bootstrap, "install-1", connectionTarget = target)
            .conversations.single { it.conversationId == "thread-inbox" }
        val synced = durable.syncMessages(device, bootstrap, "install-1", "thread-inbox", null, connectionTarget = target)
        assertEquals("3 + 4 = 7", synced.messages.last { it.role == "assistant" }.text)
        // Marks the message read by the latestMessageId from the unread listing; the !! fails the
        // test if that listing carried no id.
        durable.markMessageRead(device, bootstrap, "install-1", "thread-inbox", unread.latestMessageId!!, connectionTarget = target)
        assertFalse(durable.listUnreadConversations(device, bootstrap, "install-1", connectionTarget = target)
            .conversations.any { it.conversationId == "thread-inbox" })
    }

    @Test
    fun aConnectionDroppedMidRunEndsWithTheInterruptedReplyError() = runBlocking {
        // Passes the request on to the agent, hands back its first frame, then drops both sides.
        val agent = System.getProperty("lucy.stubs.agent").split(":")
        // Port 0 makes the OS pick a free port, which is read back through localPort when the
        // ticket is built.
        val proxy = ServerSocket(0)
        // A daemon thread, so a pending accept cannot keep the JVM alive if the app never
        // connects.
        thread(isDaemon = true) {
            val app = proxy.accept()
            val upstream = Socket(agent[0], agent[1].toInt())
            // App-to-agent bytes are copied on their own thread; runCatching absorbs the exception
            // raised once both sockets are closed below.
            thread(isDaemon = true) { runCatching { app.getInputStream().copyTo(upstream.getOutputStream()) } }
            val input = DataInputStream(upstream.getInputStream())
            // A frame is a 4-byte big-endian length followed by that many bytes. ByteBuffer is
            // big-endian by default, so the prefix is rewritten unchanged: a 120-byte frame goes
            // out as 00 00 00 78 and then its 120 bytes.
            val length = input.readInt()
            val frame = ByteArray(length).also { input.readFully(it) }
            app.getOutputStream().apply { write(java.nio.ByteBuffer.allocate(4).putInt(length).array()); write(frame); flush() }
            // Closing both sockets after the first frame is what cuts the run off mid-reply.
            app.close(); upstream.close()
        }
        val dropped = HermesConnectionTarget(target.intent.copy(ticket = "lucy-stub-agent:127.0.0.1:${proxy.localPort}"), emptyList())
        val started = System.currentTimeMillis()
        val error = runCatching {
            HermesChatClient(bridge = bridge).send(device, bootstrap, "install-1", "wait 30 s", threadId = "thread-drop", connectionTarget = dropped)
        }.exceptionOrNull()
        assertTrue(error is HermesChatResponseInterruptedException)
        // The error must come back within 20 s of sending, so the client has to report the drop
        // rather than wait out the run the prompt asks for.
        assertTrue(System.currentTimeMillis() - started < 20_000)
    }

    @Test
    fun uploadedFileIsListedAndDownloadsToTheSameBytes() = runBlocking {
        val media = MediaDataPlaneClient(bridge = bridge)
        // 700,000 bytes of (i * 31) % 251, so neighbouring bytes differ: index 0 gives 0, index 1
        // gives 31, index 9 gives 279 % 251 = 28. Bytes that land out of place then fail the array
        // comparison.
        val bytes = ByteArray(700_000) { (it * 31 % 251).toByte() }
        val source = File.createTempFile("upload", ".bin").apply { writeBytes(bytes) }
        val uploaded = media.uploadFile(target.intent, emptyList(), "account-1", "lucy-stub-device", source, "file", "application/octet-stream", "blob.bin")
        // The download below uses the id and size reported by this listing, not the upload's own
        // result.
        val listed = media.awaitListedAsset(target.intent, emptyList(), "account-1", "lucy-stub-device", uploaded.assetId)
        assertEquals("blob.bin", listed.displayName)
        val copy = media.downloadAssetToFile(target.intent, emptyList(), "account-1", "lucy-stub-device", listed.assetId, listed.sizeBytes, File.createTempFile("download", ".bin"))
        assertArrayEquals(bytes, copy.readBytes())
    }

    @Test
    fun terminalCommandOutputIsReadBackFromTheScreen() = runBlocking {
        val terminal = RemoteTerminalDataPlaneClient(bridge = bridge)
        // The terminal runtime is switched on before the session opens, and the session is built
        // over the same client.
        terminal.setTerminalRuntimeEnabled(device, bootstrap, "install-1", true, connectionTarget = target)
        val session = RemoteTerminalUiSession(RemoteTerminalRuntime(device, bootstrap, "install-1", target, terminal))
        session.reconnect()
        // Kotlin leaves "$((" as literal text, so the remote shell receives the arithmetic and
        // expands it to 42. "42-done" therefore appears only if the command ran, not if the input
        // was merely echoed; "\r" submits the line.
        session.sendInput("echo $((6*7))-done\r")
        // Up to 30 rounds 100 ms apart; each round calls poll to pull in new screen output before
        // the next check.
        for (attempt in 1..30) {
            if (session.outputText.contains("42-done")) break
            delay(100)
            session.poll()
        }
        // The failure message carries the session's state, status and output, so a timeout shows
        // how far the session got.
        assertTrue("${session.state} ${session.statusText} ${session.outputText}", session.outputText.contains("42-done"))
    }

    @Test
    fun provisionedModelIsReadBackInTheConfigSnapshot() = runBlocking {
        val models = ModelProvisioningClient(bridge = bridge)
        val request = ModelProvisioningRequest("openai", "OpenAI", "sk-test", "https://api.example/v1", "gpt-test")
        models.provisionModel(device, bootstrap, "install-1", request, connectionTarget = target)
        // The !! fails the test if the snapshot has no main model.
        val main = models.fetchModelConfigSnapshot(device, bootstrap, "install-1", connectionTarget = target).main!!
        assertEquals("openai" to "gpt-test", main.provider to main.model)
        // The same request with an empty apiKey must be refused, while the first request was
        // accepted.
        val refused = runCatching { models.provisionModel(device, bootstrap, "install-1", request.copy(apiKey = ""), connectionTarget = target) }
        assertTrue(refused.isFailure)
    }
}
