/*
 * Stand-in for the device agent's chat side (not the real agent): answers hermes.chat with a
 * streamed reply computed from the prompt, runs approval ("执行：<command>" / "run: <command>")
 * and clarification ("澄清：<question>" / "clarify: <question>") requests, lasts N seconds when asked
 * ("等待 N 秒" / "wait N s"), handles interrupt,
 * queue and steer of a busy conversation, the command catalogue and command invocations
 * (/stop, /steer, /approve, /deny, /clarify, /help, /status), and keeps every message for the
 * durable message kinds (message.inbox.unread, message.sync, message.read,
 * message.conversation.delete).
 */
package run.lucy.stubs.agent

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class AgentChat(private val agent: DeviceAgentStandIn) {
    class Message(
        val messageId: String,
        val requestId: String?,
        val conversationId: String,
        val sequence: Long,
        val role: String,
        val frameType: String,
        val text: String,
        val events: JSONArray,
        val createdAtMs: Long,
    )

    class Conversation(val id: String, var title: String?) {
        val messages = mutableListOf<Message>()
        val lastRead = mutableMapOf<String, Long>()
        var updatedAtMs: Long = System.currentTimeMillis()
    }

    inner class Run(val conversationId: String, val messageId: String) {
        val cancelled = AtomicBoolean(false)
        val steers = LinkedBlockingQueue<String>()
        val answers = LinkedBlockingQueue<String>()
        @Volatile var waitingFor: String? = null
        val finished = CountDownLatch(1)
    }

    private val lock = Object()
    private val conversations = linkedMapOf<String, Conversation>()
    private val runs = mutableMapOf<String, Run>()
    private var nextSequence = 1L

    // ---- hermes.chat -------------------------------------------------------------------------

    fun handleChat(request: JSONObject, sink: DeviceAgentStandIn.FrameSink) {
        val conversationId = request.text("thread_id").ifBlank { "android-default" }
        val messageId = request.text("message_id").ifBlank { "message-${System.nanoTime()}" }
        val text = request.text("text")
        val busyMode = request.text("busy_input_mode").takeIf { request.has("busy_input_mode") && !request.isNull("busy_input_mode") }
        record(conversationId, null, messageId, null, "user", "user.message", text, JSONArray())

        val run = Run(conversationId, messageId)
        while (true) {
            val active = synchronized(lock) {
                runs[conversationId] ?: null.also { runs[conversationId] = run }
            } ?: break
            val trimmed = text.trim()
            when {
                active.waitingFor == "approval" && (trimmed.startsWith("/approve") || trimmed.startsWith("/deny")) -> {
                    active.answers.put(trimmed.substringBefore(' '))
                    ack(sink, messageId, if (trimmed.startsWith("/approve")) "已授权，设备继续执行。" else "已拒绝，设备不会执行该命令。")
                    return
                }
                active.waitingFor == "clarification" -> {
                    active.answers.put(trimmed)
                    ack(sink, messageId, "已收到补充信息：$trimmed")
                    return
                }
                busyMode == "steer" -> {
                    active.steers.put(trimmed)
                    ack(sink, messageId, "已调整：$trimmed")
                    return
                }
                busyMode == "interrupt" -> {
                    active.cancelled.set(true)
                    active.answers.put("/deny")
                    active.finished.await(10, TimeUnit.SECONDS)
                }
                // queue (and a message sent without a busy mode) waits for the current run
                else -> active.finished.await(10, TimeUnit.MINUTES)
            }
        }
        try {
            execute(run, text, sink)
        } finally {
            synchronized(lock) { if (runs[conversationId] === run) runs.remove(conversationId) }
            run.finished.countDown()
        }
    }

    private fun ack(sink: DeviceAgentStandIn.FrameSink, messageId: String, text: String) {
        sink.json(frame(messageId, 0, "assistant.final", assistantText = text, terminal = true))
    }

    private fun execute(run: Run, prompt: String, sink: DeviceAgentStandIn.FrameSink) {
        var sequence = 0L
        val events = JSONArray()
        fun send(frameType: String, delta: String? = null, text: String? = null, terminal: Boolean = false, metadata: JSONObject? = null) {
            sink.json(frame(run.messageId, sequence++, frameType, delta, text, terminal, JSONArray(events.toString()), metadata))
        }
        val approval = Regex("^(?:执行|run)[:：]\\s*(.+)$", RegexOption.IGNORE_CASE).find(prompt.trim())
        val clarification = Regex("^(?:澄清|clarify)[:：]\\s*(.+)$", RegexOption.IGNORE_CASE).find(prompt.trim())
        val reply = StringBuilder()
        when {
            approval != null -> {
                val command = approval.groupValues[1].trim()
                events.put(event("approval.required", "需要授权：执行命令", "设备要执行一条命令，请批准或拒绝。", command, "warning"))
                run.waitingFor = "approval"
                send("status")
                val decision = run.answers.poll(5, TimeUnit.MINUTES)
                run.waitingFor = null
                if (run.cancelled.get()) return cancelled(run, sink, sequence)
                if (decision == "/approve") {
                    events.put(event("tool.exec.started", "正在执行：$command", null, command, "running"))
                    send("status")
                    val output = agent.terminal.runOnce(command)
                    events.put(event("tool.exec.completed", "已完成：$command", null, output.take(2000), "ok"))
                    reply.append("命令 `").append(command).append("` 的输出：\n\n").append(output.ifBlank { "（无输出）" })
                } else {
                    events.put(event("approval.denied", "已拒绝：$command", null, command, "ok"))
                    reply.append("已拒绝，未执行 `").append(command).append("`。")
                }
            }
            clarification != null -> {
                val question = clarification.groupValues[1].trim()
                events.put(event("clarification.required", "需要补充信息", question, null, "warning"))
                run.waitingFor = "clarification"
                send("status")
                val answer = run.answers.poll(5, TimeUnit.MINUTES)
                run.waitingFor = null
                if (run.cancelled.get() || answer == null) return cancelled(run, sink, sequence)
                reply.append("关于「").append(question).append("」，你的补充是「").append(answer).append("」。\n\n")
                    .append(computeReply(answer))
            }
            else -> {
                // "等待 N 秒" / "wait N s": a run that lasts N seconds, so stop, steer, interrupt and queue can meet it.
                Regex("(?:等待|wait)\\s*(\\d+)\\s*(?:秒|s)", RegexOption.IGNORE_CASE).find(prompt)?.let { wait ->
                    val seconds = wait.groupValues[1].toInt().coerceAtMost(60)
                    events.put(event("tool.timer.running", "正在执行：等待 $seconds 秒", null, null, "running"))
                    send("status")
                    repeat(seconds * 10) {
                        if (run.cancelled.get()) return cancelled(run, sink, sequence)
                        Thread.sleep(100)
                    }
                    events.put(event("tool.timer.completed", "已完成：等待 $seconds 秒", null, null, "ok"))
                    reply.append("已等待 $seconds 秒。")
                }
                reply.append(computeReply(prompt))
            }
        }
        // Stream the reply in small deltas; steer text that arrives meanwhile is folded in.
        var streamed = 0
        var text = reply.toString()
        while (streamed < text.length) {
            if (run.cancelled.get()) return cancelled(run, sink, sequence)
            run.steers.poll()?.let { steer ->
                text += "\n\n已按补充方向调整：$steer（${computeReply(steer)}）"
            }
            val end = minOf(text.length, streamed + 6)
            send("assistant.delta", delta = text.substring(streamed, end))
            streamed = end
            Thread.sleep(15)
        }
        run.steers.poll()?.let { steer -> text += "\n\n已按补充方向调整：$steer（${computeReply(steer)}）" }
        val title = prompt.trim().lineSequence().first().take(16).ifBlank { "新对话" }
        val metadata = JSONObject()
            .put("thread_title", title)
            .put("thread_title_source", "auto")
            .put("follow_up_suggestions", JSONArray(listOf("再详细说说", "换个说法")))
        send("assistant.final", text = text, terminal = true, metadata = metadata)
        record(run.conversationId, title, "reply-${run.messageId}", run.messageId, "assistant", "assistant.final", text, events)
    }

    private fun cancelled(run: Run, sink: DeviceAgentStandIn.FrameSink, sequence: Long) {
        sink.json(frame(run.messageId, sequence, "cancelled", terminal = true))
        record(run.conversationId, null, "reply-${run.messageId}", run.messageId, "assistant", "cancelled", "已停止。", JSONArray())
    }

    /** The stand-in's "model": arithmetic is evaluated, anything else is summarised. */
    fun computeReply(prompt: String): String {
        val trimmed = prompt.trim()
        Regex("(-?\\d+(?:\\.\\d+)?)\\s*([+\\-*/×÷])\\s*(-?\\d+(?:\\.\\d+)?)").find(trimmed)?.let { match ->
            val a = match.groupValues[1].toDouble()
            val b = match.groupValues[3].toDouble()
            val value = when (match.groupValues[2]) {
                "+" -> a + b
                "-" -> a - b
                "*", "×" -> a * b
                else -> if (b == 0.0) Double.NaN else a / b
            }
            val shown = if (value.isNaN()) "无法计算（除数为 0）" else if (value == Math.rint(value)) value.toLong().toString() else value.toString()
            return "${match.value} = $shown"
        }
        val words = trimmed.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return "你说的是「$trimmed」，共 ${trimmed.length} 个字符、${words.size} 个词；倒过来是「${trimmed.reversed()}」。"
    }

    private fun frame(
        requestId: String,
        sequence: Long,
        frameType: String,
        delta: String? = null,
        assistantText: String? = null,
        terminal: Boolean = false,
        events: JSONArray? = null,
        metadata: JSONObject? = null,
    ): JSONObject = JSONObject()
        .put("request_id", requestId)
        .put("sequence", sequence)
        .put("frame_type", frameType)
        .put("terminal", terminal)
        .apply {
            delta?.let { put("assistant_delta", it) }
            assistantText?.let { put("assistant_text", it) }
            events?.let { put("events", it) }
            metadata?.let { put("metadata", it) }
        }

    private fun event(type: String, title: String, text: String?, preview: String?, status: String?): JSONObject =
        JSONObject().put("event_type", type).put("title", title).apply {
            text?.let { put("text", it) }
            preview?.let { put("preview", it) }
            status?.let { put("status", it) }
        }

    // ---- commands ----------------------------------------------------------------------------

    fun commandCatalog(request: JSONObject): JSONObject {
        fun command(key: String, alias: String, zh: String, en: String, args: String? = null, policy: String = "interrupt_current_run") =
            JSONObject().put("key", key).put("primary_alias", alias).put("aliases", JSONArray())
                .put("description_zh", zh).put("description_en", en)
                .put("accepts_arguments", args != null).apply { args?.let { put("argument_hint", it) } }
                .put("active_run_policy", policy)
        val commands = JSONArray()
            .put(command("stop", "/stop", "停止当前执行", "Stop the current run"))
            .put(command("steer", "/steer", "调整当前执行的方向", "Steer the current run", "<补充方向>", "forward_to_hermes"))
            .put(command("approve", "/approve", "批准待授权的命令", "Approve the pending command", policy = "forward_to_hermes"))
            .put(command("deny", "/deny", "拒绝待授权的命令", "Deny the pending command", policy = "forward_to_hermes"))
            .put(command("clarify", "/clarify", "回答设备的追问", "Answer the pending question", "<回答>", "forward_to_hermes"))
            .put(command("status", "/status", "查看设备运行状态", "Show the agent status"))
            .put(command("help", "/help", "列出可用命令", "List the commands"))
        return DeviceAgentStandIn.okEnvelope(request, JSONObject().put("profile", "lucy-stub").put("commands", commands))
    }

    fun invokeCommand(request: JSONObject): JSONObject {
        val payload = request.optJSONObject("payload") ?: JSONObject()
        val conversationId = payload.text("conversation_id").ifBlank { "android-default" }
        val command = payload.text("command").trim()
        val name = command.substringBefore(' ')
        val argument = command.substringAfter(' ', "").trim()
        val run = synchronized(lock) { runs[conversationId] }
        val note: String = when (name) {
            "/stop" -> {
                run?.cancelled?.set(true)
                run?.answers?.put("/deny")
                if (run == null) "当前没有正在执行的任务。" else "已停止。"
            }
            "/steer" -> run?.let { it.steers.put(argument); "已调整：$argument" }
                ?: return DeviceAgentStandIn.errorEnvelope(request, "no_active_run", "当前没有可调整的执行。")
            "/approve", "/deny" -> run?.takeIf { it.waitingFor == "approval" }?.let { it.answers.put(name); "已提交：$name" }
                ?: return DeviceAgentStandIn.errorEnvelope(request, "no_pending_approval", "当前没有待授权的命令。")
            "/clarify" -> run?.takeIf { it.waitingFor == "clarification" }?.let { it.answers.put(argument); "已收到补充信息。" }
                ?: return DeviceAgentStandIn.errorEnvelope(request, "no_pending_question", "当前没有待回答的问题。")
            "/status" -> if (run == null) "空闲" else "正在执行 ${run.messageId}"
            "/help" -> "可用命令：/stop /steer /approve /deny /clarify /status /help"
            else -> return DeviceAgentStandIn.errorEnvelope(request, "unknown_command", "设备不认识命令 $name。")
        }
        return DeviceAgentStandIn.okEnvelope(request, JSONObject().put("accepted", true).put("message", note))
    }

    // ---- durable messages --------------------------------------------------------------------

    private fun record(conversationId: String, title: String?, messageId: String, requestId: String?, role: String, frameType: String, text: String, events: JSONArray) {
        synchronized(lock) {
            val conversation = conversations.getOrPut(conversationId) { Conversation(conversationId, title) }
            // The conversation keeps the title its replies gave, which sync reports as "auto".
            if (title != null) conversation.title = title
            conversation.messages += Message(messageId, requestId, conversationId, nextSequence++, role, frameType, text, events, System.currentTimeMillis())
            conversation.updatedAtMs = System.currentTimeMillis()
        }
    }

    fun handleDurable(request: JSONObject): JSONObject {
        val payload = request.optJSONObject("payload") ?: JSONObject()
        val installId = payload.text("install_id")
        return synchronized(lock) {
            when (request.text("kind")) {
                "message.inbox.unread" -> {
                    val rows = JSONArray()
                    conversations.values.forEach { conversation ->
                        val assistant = conversation.messages.filter { it.role == "assistant" }
                        val lastRead = conversation.lastRead[installId] ?: 0L
                        val unread = assistant.count { it.sequence > lastRead }
                        if (unread == 0) return@forEach
                        val latest = assistant.last()
                        rows.put(
                            JSONObject()
                                .put("conversation_id", conversation.id)
                                .put("thread_title", conversation.title ?: JSONObject.NULL)
                                .put("thread_title_source", "auto")
                                .put("latest_message_id", latest.messageId)
                                .put("latest_sequence", latest.sequence)
                                .put("unread_count", unread)
                                .put("last_read_sequence", lastRead)
                                .put("updated_at_ms", conversation.updatedAtMs)
                                .put("conversation_kind", "chat"),
                        )
                    }
                    DeviceAgentStandIn.okEnvelope(request, JSONObject().put("conversations", rows))
                }
                "message.sync" -> {
                    val conversation = conversations[payload.text("conversation_id")]
                    val after = if (payload.isNull("after_sequence")) 0L else payload.optLong("after_sequence")
                    val limit = payload.optInt("limit", 100).coerceIn(1, 500)
                    val page = conversation?.messages.orEmpty().filter { it.sequence > after }.take(limit)
                    val messages = JSONArray()
                    page.forEach { message ->
                        messages.put(
                            JSONObject()
                                .put("message_id", message.messageId)
                                .put("request_id", message.requestId ?: JSONObject.NULL)
                                .put("conversation_id", message.conversationId)
                                .put("sequence", message.sequence)
                                .put("role", message.role)
                                .put("frame_type", message.frameType)
                                .put("text", message.text)
                                .put("events", message.events)
                                .put("terminal", true)
                                .put("created_at_ms", message.createdAtMs)
                                .put("metadata", JSONObject().apply {
                                    message.requestId?.let { put("reply_to", it) }
                                    conversation?.title?.let { put("thread_title", it).put("thread_title_source", "auto") }
                                }),
                        )
                    }
                    DeviceAgentStandIn.okEnvelope(
                        request,
                        JSONObject().put("messages", messages).apply { page.lastOrNull()?.let { put("next_after_sequence", it.sequence) } },
                    )
                }
                "message.read" -> {
                    val conversation = conversations[payload.text("conversation_id")]
                    val message = conversation?.messages?.firstOrNull { it.messageId == payload.text("message_id") }
                        ?: return@synchronized DeviceAgentStandIn.errorEnvelope(request, "not_found", "设备上没有这条消息。")
                    conversation.lastRead[installId] = maxOf(conversation.lastRead[installId] ?: 0L, message.sequence)
                    DeviceAgentStandIn.okEnvelope(request, JSONObject().put("last_read_sequence", conversation.lastRead[installId]))
                }
                "message.conversation.delete" -> {
                    val id = payload.text("conversation_id")
                    val run = runs[id]
                    if (run != null && !payload.optBoolean("stop_running")) {
                        return@synchronized DeviceAgentStandIn.errorEnvelope(request, "conversation_running", "设备上的会话仍在执行，无法删除。")
                    }
                    run?.cancelled?.set(true)
                    run?.answers?.put("/deny")
                    val removed = conversations.remove(id) != null
                    DeviceAgentStandIn.okEnvelope(request, JSONObject().put("conversation_id", id).put("deleted", removed).put("stopped_running", run != null))
                }
                else -> DeviceAgentStandIn.errorEnvelope(request, "unknown_kind", "设备不支持 ${request.text("kind")}。")
            }
        }
    }
}
