/*
 * Stand-in for the device's remote terminal (not the real device): hermes.terminal.client opens a
 * real interactive `sh -i` session in the agent's workspace folder (pipes, no pty: input is echoed
 * and CR becomes LF, as a terminal's line discipline would), and answers open/input/poll/resize/signal/close with
 * the host frames (opened, output, title, exited) the client reads. runOnce runs one approved command for
 * the chat side.
 */
package run.lucy.stubs.agent

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class AgentTerminal(private val agent: DeviceAgentStandIn) {
    private class Session(val id: String, val process: Process) {
        val pending = ByteArrayOutputStream()
        var exitReported = false
        var title: String? = null
    }

    private val sessions = mutableMapOf<String, Session>()

    fun runOnce(command: String): String {
        val process = ProcessBuilder("sh", "-c", command).directory(agent.workspace).redirectErrorStream(true).start()
        process.outputStream.close()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly()
        return output
    }

    fun handle(request: JSONObject, sink: DeviceAgentStandIn.FrameSink) {
        if (!agent.device.terminalEnabled) {
            sink.json(DeviceAgentStandIn.errorEnvelope(request, "terminal_disabled", "远程终端未启用，请先在设备上开启终端权限。"))
            return
        }
        val payload = request.optJSONObject("payload") ?: JSONObject()
        val sessionId = payload.text("session_id").ifBlank { "terminal-${System.nanoTime()}" }
        val frames = JSONArray()
        val operation = payload.text("operation")
        if (operation == "open") {
            val open = payload.optJSONObject("open") ?: JSONObject()
            val builder = ProcessBuilder(open.text("shell").ifBlank { "sh" }, "-i")
                .directory(agent.workspace)
                .redirectErrorStream(true)
            open.optJSONObject("environment")?.let { env -> env.keys().forEach { key -> builder.environment()[key] = env.optString(key) } }
            builder.environment()["PS1"] = "$ "
            val session = Session(sessionId, builder.start())
            synchronized(sessions) { sessions[sessionId]?.process?.destroy(); sessions[sessionId] = session }
            Thread({ pump(session) }, "terminal-$sessionId").apply { isDaemon = true }.start()
            session.title = "sh — ${agent.workspace.name}"
            frames.put(JSONObject().put("event", "opened").put("session_id", sessionId).apply { payload.optJSONObject("size")?.let { put("size", it) } })
            frames.put(JSONObject().put("event", "title").put("session_id", sessionId).put("title", session.title))
        } else {
            val session = synchronized(sessions) { sessions[sessionId] }
                ?: return sink.json(DeviceAgentStandIn.errorEnvelope(request, "session_not_found", "远程终端会话已结束，请重新打开。"))
            // Unlike a terminal, where interrupt sends SIGINT to the foreground job and
            // end-of-file ends only the current read, here interrupt ends every descendant of the
            // shell through destroy (SIGTERM on Unix) while the shell itself lives on, endOfFile
            // closes the shell's input for good, and resize changes nothing the shell can see.
            when (operation) {
                "input" -> {
                    val bytes = Base64.getDecoder().decode(payload.text("input_base64"))
                    val translated = bytes.map { if (it == '\r'.code.toByte()) '\n'.code.toByte() else it }.toByteArray()
                    echo(session, String(translated, Charsets.UTF_8).replace("\n", "\r\n").toByteArray())
                    if (session.process.isAlive) {
                        runCatching {
                            session.process.outputStream.write(translated)
                            session.process.outputStream.flush()
                        }
                    }
                    Thread.sleep(150)
                }
                "signal" -> when (payload.text("signal")) {
                    "interrupt" -> session.process.descendants().forEach { it.destroy() }
                    "endOfFile" -> session.process.outputStream.close()
                    else -> session.process.destroy()
                }
                "close" -> {
                    session.process.destroy()
                    session.process.waitFor(2, TimeUnit.SECONDS)
                }
                "resize", "poll" -> Unit
                else -> return sink.json(DeviceAgentStandIn.errorEnvelope(request, "unknown_operation", "不支持的终端操作 $operation。"))
            }
            drain(session, frames)
            if (operation == "close") synchronized(sessions) { sessions.remove(sessionId) }
        }
        sink.json(DeviceAgentStandIn.okEnvelope(request, JSONObject().put("session_id", sessionId).put("frames", frames)))
    }

    private fun echo(session: Session, bytes: ByteArray) = synchronized(session.pending) { session.pending.write(bytes) }

    private fun pump(session: Session) {
        val buffer = ByteArray(4096)
        val input = session.process.inputStream
        while (true) {
            val read = runCatching { input.read(buffer) }.getOrDefault(-1)
            if (read < 0) break
            val text = String(buffer, 0, read, Charsets.UTF_8).replace("\r\n", "\n").replace("\n", "\r\n")
            echo(session, text.toByteArray())
        }
    }

    private fun drain(session: Session, frames: JSONArray) {
        val bytes = synchronized(session.pending) { session.pending.toByteArray().also { session.pending.reset() } }
        if (bytes.isNotEmpty()) {
            frames.put(JSONObject().put("event", "output").put("session_id", session.id).put("output_base64", Base64.getEncoder().encodeToString(bytes)))
        }
        if (!session.process.isAlive && !session.exitReported) {
            session.exitReported = true
            frames.put(JSONObject().put("event", "exited").put("session_id", session.id).put("exit_code", session.process.exitValue()))
        }
    }
}
