/*
 * Draws one assistant reply in the chat list from a HermesChatSnapshot: an optional folded trace
 * of execution steps, then the reply text or a waiting spinner, then attachments, then controls
 * that appear only when the last trace step asks for approval or clarification, and finally a
 * timing line once the run is terminal. The snapshot drives the whole layout. The only local state
 * is the trace's expanded flag, saved per message id, and the draft answer in the clarification
 * field. Approval and clarification are decided from the last step alone by the private
 * ExecutionStep checks below, and a null callback hides its control.
 */
package run.lucy.app.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.ExecutionStep
import run.lucy.app.ExecutionStepKind
import run.lucy.app.HermesChatAttachment
import run.lucy.app.HermesChatSnapshot

/**
 * One assistant reply: the execution trace (folded), the markdown text, its attachments, and while
 * the run waits on the user an approve / deny row or a clarification field. onApprovalAction and
 * onClarificationSubmit are null for every message but the one of the live run.
 */
@Composable
internal fun AssistantMessageBlock(
    messageId: String,
    chunk: HermesChatSnapshot,
    markdownRenderStyle: ChatMarkdownRenderStyle,
    startedAtMs: Long?,
    firstVisibleAtMs: Long?,
    completedAtMs: Long?,
    imagePreviewStates: Map<String, ChatImageAttachmentPreviewState>,
    audioPlaybackStates: Map<String, ChatAudioAttachmentPlaybackState>,
    documentOpenStates: Map<String, ChatDocumentAttachmentOpenState>,
    attachmentActionsEnabled: Boolean,
    searchHighlightQuery: String?,
    highlighted: Boolean,
    onLoadImagePreview: (HermesChatAttachment) -> Unit,
    onOpenImageAttachment: (HermesChatAttachment) -> Unit,
    onOpenAudioAttachment: (HermesChatAttachment) -> Unit,
    onOpenDocumentAttachment: (HermesChatAttachment) -> Unit,
    onApprovalAction: ((String) -> Unit)?,
    onClarificationSubmit: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The trace summary, the approval row and the clarification field all read this list, and the
    // last two look only at its final element. Once a later step is appended, an earlier approval
    // step no longer shows buttons.
    val steps = chunk.executionTrace.steps
    Column(
        modifier = modifier.fillMaxWidth().testTag("chatAssistantMessage"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An empty trace draws no summary card at all, so a plain text reply has nothing to fold.
        if (steps.isNotEmpty()) {
            // The spinner shows only while the trace says it is running and the snapshot is not
            // terminal, so a trace still flagged running after the run ends stops spinning. Steps
            // are reduced to title, note and preview, the only fields the summary draws.
            ExecutionTraceSummary(
                messageId = messageId,
                title = chunk.executionTrace.title,
                subtitle = chunk.executionTrace.subtitle,
                isRunning = chunk.executionTrace.isRunning && !chunk.terminal,
                steps = steps.map { ExecutionStepDisplay(it.title, it.note, it.preview) },
            )
        }
        when {
            // Text takes priority over the spinner: the thinking row goes away as soon as any
            // non-blank text arrives. The search query is passed only when this message is
            // highlighted, so every other row gets null. Error text uses its own fixed colour
            // instead of the primary text colour.
            chunk.assistantText.isNotBlank() -> AssistantMarkdownText(
                markdown = chunk.assistantText,
                markdownRenderStyle = markdownRenderStyle,
                searchHighlightQuery = searchHighlightQuery.takeIf { highlighted },
                textColor = if (chunk.assistantTextIsError) Color(0xFFFF3B30) else LucySurfaceColors.PrimaryText,
            )
            // When there is no text yet, the thinking row shows only while the run is live and
            // there are no attachments. A terminal reply with blank text and no attachments draws
            // nothing in this slot, and a live reply that already has attachments shows them
            // instead.
            !chunk.terminal && chunk.attachments.isEmpty() -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                Text(text = "正在思考…", color = LucySurfaceColors.TertiaryText, fontSize = 14.sp)
            }
        }
        // Attachments are laid out with alignEnd false. The per-attachment state maps and the open
        // callbacks are only forwarded from the caller.
        if (chunk.attachments.isNotEmpty()) {
            ChatMessageAttachments(
                attachments = chunk.attachments,
                imagePreviewStates = imagePreviewStates,
                audioPlaybackStates = audioPlaybackStates,
                documentOpenStates = documentOpenStates,
                actionsEnabled = attachmentActionsEnabled,
                alignEnd = false,
                onLoadImagePreview = onLoadImagePreview,
                onOpenImageAttachment = onOpenImageAttachment,
                onOpenAudioAttachment = onOpenAudioAttachment,
                onOpenDocumentAttachment = onOpenDocumentAttachment,
            )
        }
        // Both conditions must hold: the callback is present and the final step looks like an
        // approval request. The two buttons send the fixed strings /approve and /deny through the
        // same callback.
        if (onApprovalAction != null && steps.lastOrNull()?.isAwaitingApproval() == true) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = { onApprovalAction("/approve") }) { Text("批准") }
                OutlinedButton(onClick = { onApprovalAction("/deny") }) { Text("拒绝") }
            }
        }
        // takeIf with the method reference yields the last step only when its event type mentions
        // clarification. The step is used only as a presence check.
        val clarification = steps.lastOrNull()?.takeIf(ExecutionStep::isAwaitingClarification)
        if (onClarificationSubmit != null && clarification != null) {
            ClarificationField(onClarificationSubmit = onClarificationSubmit)
        }
        // Timing appears only for terminal replies that have both timestamps and a non-negative
        // duration, so a completion time earlier than the start hides the line instead of showing
        // a negative value.
        if (chunk.terminal && startedAtMs != null && completedAtMs != null && completedAtMs >= startedAtMs) {
            // The first-visible delay is measured from the start and dropped when absent or
            // negative. For example, start 1000, first visible 1800 and completed 4200 give 0.8 s
            // and 3.2 s, joined with a middle dot. Without firstVisibleAtMs only the total is
            // shown.
            val firstMs = firstVisibleAtMs?.let { it - startedAtMs }?.takeIf { it >= 0 }
            Text(
                text = listOfNotNull(
                    firstMs?.let { "首字 %.1f 秒".format(it / 1000.0) },
                    "用时 %.1f 秒".format((completedAtMs - startedAtMs) / 1000.0),
                ).joinToString(" · "),
                color = LucySurfaceColors.TertiaryText,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Only Warning steps can count as approval requests. An event type containing "approval" in any
 * letter case is enough. Otherwise title, note and preview are joined, lowercased and checked for
 * any of the listed keywords, so a warning whose wording mentions approval also qualifies.
 */
private fun ExecutionStep.isAwaitingApproval(): Boolean {
    if (kind != ExecutionStepKind.Warning) return false
    if (eventType.orEmpty().lowercase().contains("approval")) return true
    val text = listOf(title, note, preview.orEmpty()).joinToString(" ").lowercase()
    return listOf("批准", "授权", "危险命令", "approve", "approval").any { text.contains(it) }
}

/**
 * Matches any event type that contains "clarif" after lowercasing, so both "clarify" and
 * "clarification" count. Unlike the approval check, neither kind nor text is examined, and a null
 * event type never matches.
 */
private fun ExecutionStep.isAwaitingClarification(): Boolean =
    eventType.orEmpty().lowercase().contains("clarif")

/**
 * Foldable card that summarises the trace; the whole card is the click target that toggles it. The
 * expanded flag is saved with messageId as its key, so each message keeps its own fold state
 * across recomposition and saved-state restore. A slot that switches to a different message id
 * starts folded.
 */
@Composable
private fun ExecutionTraceSummary(
    messageId: String,
    title: String,
    subtitle: String,
    isRunning: Boolean,
    steps: List<ExecutionStepDisplay>,
) {
    var expanded by rememberSaveable(messageId) { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LucySurfaceColors.ButtonSoftBackground, RoundedCornerShape(14.dp))
            .clickable { expanded = !expanded }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (isRunning) CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 1.5.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, color = LucySurfaceColors.PrimaryText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle.isNotBlank()) {
                    Text(text = subtitle, color = LucySurfaceColors.TertiaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Icon(
                imageVector = if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
                tint = LucySurfaceColors.TertiaryText,
                modifier = Modifier.size(18.dp),
            )
        }
        // Step details are composed only while expanded, and collapsing animates them out. A blank
        // note, or a null or blank preview, draws nothing, and previews are capped at six lines
        // with an ellipsis.
        AnimatedVisibility(visible = expanded) {
            Column(modifier = Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                steps.forEach { step ->
                    Column {
                        Text(text = step.title, color = LucySurfaceColors.PrimaryText, fontSize = 13.sp)
                        if (step.note.isNotBlank()) Text(text = step.note, color = LucySurfaceColors.TertiaryText, fontSize = 12.sp)
                        step.preview?.takeIf { it.isNotBlank() }?.let { preview ->
                            Text(text = preview, color = LucySurfaceColors.TertiaryText, fontSize = 12.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Single-line reply box for a clarification request. The draft is held in plain remember, not
 * rememberSaveable, so it is lost on configuration change, unlike the trace fold state.
 */
@Composable
private fun ClarificationField(onClarificationSubmit: (String) -> Unit) {
    var answer by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = answer,
            onValueChange = { answer = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
        )
        // The button is disabled while the draft is blank. On click it sends the trimmed text and
        // clears the field, so "  yes " is submitted as "yes".
        Button(
            onClick = {
                onClarificationSubmit(answer.trim())
                answer = ""
            },
            enabled = answer.isNotBlank(),
        ) { Text("回复") }
    }
}
