/*
 * Stand-in for the user's device and its agent (a plain stand-in, not the real device software).
 * It listens on 127.0.0.1 for the JNI stand-in of `lucy_mobile_bridge` (stubs/native) and answers
 * every request kind the app's data-plane clients send, doing the work on its own state: chat runs,
 * durable messages, a media folder, a shell terminal, apps, updates and provisioning.
 *
 * Wire (shared with stubs/native/lucy_mobile_bridge.c): one request per connection, u32 big-endian
 * length + payload; the answer is any number of u32 big-endian length + frame, then close.
 * The payload is a JSON request ({version, kind, request_id, payload} or a hermes.chat message) or
 * a binary media frame "LMB1" + u32 header length + JSON header + body (answered with "LMR1").
 *
 * Start: DeviceAgentStandIn.start() (idempotent). It sets the system properties
 *   lucy.stubs.agent = <host>:<port>   (ticket for the control-plane stand-in:
 *                                      "lucy-stub-agent:<host>:<port>")
 */
package run.lucy.stubs.agent

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.Executors
import org.json.JSONObject

class DeviceAgentStandIn private constructor(val root: File) {
    val deviceId: String = "lucy-stub-device"
    val displayName: String = "Lucy 设备（本机替身）"
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val workers = Executors.newCachedThreadPool { r -> Thread(r, "device-agent-stand-in").apply { isDaemon = true } }

    val port: Int get() = server.localPort
    val address: String get() = "127.0.0.1:$port"
    val ticket: String get() = "$TICKET_PREFIX$address"

    val workspace: File = File(root, "workspace").apply { mkdirs() }
    val chat = AgentChat(this)
    val device = AgentDevice(this)
    val media = AgentMedia(this, File(root, "media").apply { mkdirs() })
    val terminal = AgentTerminal(this)
    val provisioning = AgentProvisioning(this)

    private fun startServing() {
        Thread({
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: continue
                workers.execute { serve(socket) }
            }
        }, "device-agent-stand-in-accept").apply { isDaemon = true }.start()
    }

    private fun serve(socket: Socket) {
        socket.use {
            val input = DataInputStream(socket.getInputStream().buffered())
            val output = DataOutputStream(socket.getOutputStream().buffered())
            val length = runCatching { input.readInt() }.getOrNull() ?: return
            if (length < 0) return
            val payload = ByteArray(length)
            runCatching { input.readFully(payload) }.getOrNull() ?: return
            val sink = FrameSink(output)
            try {
                dispatch(payload, sink)
            } catch (_: IOException) {
                // The app side hung up; nothing left to answer.
            }
        }
    }

    private fun dispatch(payload: ByteArray, sink: FrameSink) {
        if (payload.size >= 8 && String(payload, 0, 4, Charsets.US_ASCII) == "LMB1") {
            media.handleBinary(payload, sink)
            return
        }
        val request = runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrElse {
            sink.json(errorEnvelope(JSONObject(), "bad_request", "请求不是 JSON。"))
            return
        }
        val kind = request.text("kind")
        val answer: JSONObject? = when {
            kind == "hermes.chat" -> { chat.handleChat(request, sink); null }
            kind == "hermes.command_catalog" -> chat.commandCatalog(request)
            kind == "hermes.command.invoke" -> chat.invokeCommand(request)
            kind.startsWith("message.") -> chat.handleDurable(request)
            kind == "hermes.terminal.client" -> { terminal.handle(request, sink); null }
            kind.startsWith("media.") -> media.handleJson(request)
            kind in AgentProvisioning.KINDS -> { provisioning.handle(request, sink); null }
            else -> device.handle(request)
        }
        answer?.let(sink::json)
    }

    /** One response stream; each call writes one length-prefixed frame. */
    class FrameSink(private val output: DataOutputStream) {
        @Synchronized
        fun frame(bytes: ByteArray) {
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
        }

        fun json(value: JSONObject) = frame(value.toString().toByteArray(Charsets.UTF_8))
    }

    companion object {
        const val TICKET_PREFIX = "lucy-stub-agent:"
        const val ADDRESS_PROPERTY = "lucy.stubs.agent"

        @Volatile
        private var running: DeviceAgentStandIn? = null

        /** Starts the agent once per class loader and publishes its address; returns the running one. */
        @JvmStatic
        @Synchronized
        fun start(): DeviceAgentStandIn {
            running?.let { return it }
            val root = Files.createTempDirectory("lucy-device-agent").toFile()
            Runtime.getRuntime().addShutdownHook(Thread { root.deleteRecursively() })
            return DeviceAgentStandIn(root).also { agent ->
                agent.startServing()
                System.setProperty(ADDRESS_PROPERTY, agent.address)
                running = agent
            }
        }

        fun okEnvelope(request: JSONObject, payload: JSONObject): JSONObject =
            JSONObject()
                .put("version", 1)
                .put("kind", request.text("kind"))
                .put("request_id", request.text("request_id"))
                .put("ok", true)
                .put("payload", payload)

        fun errorEnvelope(request: JSONObject, code: String, message: String): JSONObject =
            JSONObject()
                .put("version", 1)
                .put("kind", request.text("kind"))
                .put("request_id", request.text("request_id"))
                .put("ok", false)
                .put("error", JSONObject().put("code", code).put("message", message))
    }
}

/** The string at [name], or "" when it is absent or JSON null (optString would give "null"). */
internal fun JSONObject.text(name: String): String = if (isNull(name)) "" else optString(name)
