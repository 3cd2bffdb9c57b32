package run.lucy.app

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import run.lucy.stubs.agent.DeviceAgentStandIn

// The real bridge class over the JNI stand-in of lucy_mobile_bridge and the device-agent stand-in.
@RunWith(RobolectricTestRunner::class)
class DataPlaneStandInTest {
    init {
        DeviceAgentStandIn.start()
    }

    private val device = ClaimedLucyDevice("lucy-stub-device", "lucy-stub-device", "Lucy", null, null, emptyList(), 0L)
    private val bootstrap = LucyRuntimeBootstrap(
        "https://control-plane.example/", null, null, null, "account-1", "install-1",
        "lucy-stub-device", null, emptyList(), false, null, null,
    )
    private val target = HermesConnectionTarget(
        ConnectIntent("lucy-stub-device", "account-1", "install-1", "peer-1", "lucy-stub-agent:${System.getProperty("lucy.stubs.agent")}"),
        emptyList(),
    )
    private val bridge = NativeAndroidIrohBridge()

    @Test
    fun chatPromptStreamsDeltasIntoAReplyComputedFromThePrompt() = runBlocking {
        val snapshots = CopyOnWriteArrayList<HermesChatSnapshot>()
        val final = HermesChatClient(bridge = bridge).send(
            device, bootstrap, "install-1", "12 * 7 等于多少", threadId = "thread-math", connectionTarget = target,
            onSnapshot = { snapshots += it },
        )
        assertTrue(final.terminal)
        assertEquals("12 * 7 = 84", final.assistantText)
        assertTrue(snapshots.any { !it.terminal && it.assistantText.isNotEmpty() })
    }

    @Test
    fun approvalRequestWaitsForApproveThenRunsTheCommand() = runBlocking {
        val run = async(kotlinx.coroutines.Dispatchers.IO) {
            HermesChatClient(bridge = bridge).send(device, bootstrap, "install-1", "执行：echo approved-run", threadId = "thread-approval", connectionTarget = target)
        }
        // The command is refused until the run is waiting for a decision.
        val commands = HermesCommandClient(bridge = bridge)
        for (attempt in 1..40) {
            val approved = runCatching {
                commands.invokeRunningCommand(device, bootstrap, "install-1", "thread-approval", "approve-$attempt", "/approve", connectionTarget = target)
            }
            if (approved.isSuccess) break
            delay(100)
        }
        val final = run.await()
        assertTrue(final.assistantText.contains("approved-run"))
        assertTrue(final.events.any { it.eventType == "approval.required" })
    }

    @Test
    fun deviceInfoComesFromTheAgentsMachine() = runBlocking {
        var path = AndroidRealtimePath.Unknown
        val info = MediaDataPlaneClient(bridge = bridge, onPathChanged = { path = it })
            .fetchDeviceInfo(target.intent, emptyList())
        assertEquals(AndroidRealtimePath.Direct, path)
        assertEquals(Runtime.getRuntime().availableProcessors(), info.runtime?.hardware?.cpuCores)
    }
}
