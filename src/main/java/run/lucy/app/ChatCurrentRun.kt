/*
 * Immutable state of one chat run: its thread, message ids, attachments and per-step approval
 * decisions.
 */
package run.lucy.app

import java.util.UUID

/**
 * Defaults give each instance a fresh UUID id and a startedAtMs taken when it is constructed.
 */
data class ChatCurrentRun(
    val id: String = UUID.randomUUID().toString(),
    val threadId: String,
    val userMessageId: String,
    val assistantMessageId: String? = null,
    val backendMessageId: String,
    val submittedAttachments: List<HermesChatAttachment> = emptyList(),
    val terminal: Boolean = false,
    val startedAtMs: Long = System.currentTimeMillis(),
    val sequence: Long = 0L,
    val resolvedApprovalSteps: Map<String, ChatRunApprovalDecision> = emptyMap(),
)
