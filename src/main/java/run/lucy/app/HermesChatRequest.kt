/*
 * Builds the outgoing chat request, whose fields hold the message, thread and routing options;
 * toJson turns them into a versioned JSON object with a fixed kind and each attachment serialized
 * in turn.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * The defaults describe a plain send through the gateway with no attachments, model override or
 * busy-input mode.
 */
data class HermesChatRequest(
    val threadId: String,
    val messageId: String,
    val text: String,
    val operation: String = "send",
    val busyInputMode: BusyInputMode? = null,
    val suppressBusyAck: Boolean = false,
    val modelId: String? = null,
    val deliveryMode: String = "gateway",
    val requesterInstallId: String? = null,
    val threadTitle: String? = null,
    val agentName: String? = null,
    val attachments: List<HermesChatAttachment> = emptyList(),
) {
    /**
     * A blank operation falls back to send, so "  " becomes send and " edit " becomes edit.
     * Optional ids and names are trimmed and passed as null when nothing is left, while text is
     * not trimmed. client_sent_at_ms is read on every call, so two calls on the same request can
     * differ.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("version", 1)
            .put("kind", "hermes.chat")
            .put("operation", operation.trim().ifBlank { "send" })
            .putNullable("busy_input_mode", busyInputMode?.storageValue)
            .put("suppress_busy_ack", suppressBusyAck)
            .put("delivery_mode", deliveryMode)
            .putNullable("requester_install_id", requesterInstallId?.trim()?.takeIf { it.isNotEmpty() })
            .put("thread_id", threadId)
            .put("message_id", messageId)
            .putNullable("thread_title", threadTitle?.trim()?.takeIf { it.isNotEmpty() })
            .putNullable("agent_name", agentName?.trim()?.takeIf { it.isNotEmpty() })
            .putNullable("model_id", modelId?.trim()?.takeIf { it.isNotEmpty() })
            .put("text", text)
            .put("attachments", JSONArray(attachments.map { it.toHermesOutboundJson() }))
            .put("client_sent_at_ms", System.currentTimeMillis())
}
