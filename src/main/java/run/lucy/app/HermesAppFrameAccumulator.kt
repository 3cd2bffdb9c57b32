/*
 * Folds the frames of one response stream into a running reply state and exposes it as a
 * HermesChatSnapshot. apply is called per frame in arrival order; snapshot may be read at any time
 * and returns null until a frame has been applied. Once a terminal or error frame is applied,
 * later frames are ignored.
 */
package run.lucy.app

import org.json.JSONException

class HermesAppFrameAccumulator {
    /**
     * Holds every sequence seen, including those of frames ignored after the stream ended.
     */
    private val seenSequences = mutableSetOf<Long>()
    /**
     * A later attachment with the same id replaces the earlier one but keeps its first position.
     */
    private val attachmentsById = linkedMapOf<String, HermesChatAttachment>()
    private var requestId: String? = null
    private var lastFrame: HermesAppFrame? = null
    private var assistantText: String = ""
    private var assistantTextIsError = false
    private var events: List<HermesChatEvent> = emptyList()
    private var error: HermesAppFrameError? = null
    private var terminal = false
    private var terminalFrameType: String? = null
    private var followUpSuggestions: List<String> = emptyList()
    private var threadTitle: String? = null
    private var threadTitleSource: ThreadTitleOrigin? = null

    /**
     * Returns true when the frame changed state, false when its sequence was already seen or the
     * stream had already ended.
     */
    fun apply(frame: HermesAppFrame): Boolean {
        // The first frame fixes the request id; a different one later throws even if that frame
        // would be a duplicate.
        val existingRequestId = requestId
        if (existingRequestId == null) {
            requestId = frame.requestId
        } else if (existingRequestId != frame.requestId) {
            throw JSONException("Hermes App frame request_id changed within one response stream")
        }
        if (!seenSequences.add(frame.sequence)) return false
        // Frames arriving after a terminal frame are ignored.
        if (terminal) return false
        lastFrame = frame
        // Full text wins over a delta in the same frame: starting from empty, deltas Hel and lo
        // give Hello, and a later assistantText Hi replaces it with Hi.
        when {
            frame.assistantText != null -> {
                assistantTextIsError = false
                assistantText = frame.assistantText
            }
            frame.assistantDelta != null -> {
                assistantTextIsError = false
                assistantText += frame.assistantDelta
            }
        }
        frame.attachments.forEach { attachmentsById[it.id] = it }
        // A non-empty list replaces all events; an empty list keeps the previous ones.
        if (frame.events.isNotEmpty()) events = frame.events
        // An error ends the stream; its message becomes the text only if the text, including any
        // set by this same frame, is still blank.
        frame.error?.let {
            error = it
            terminal = true
            terminalFrameType = frame.frameType
            if (assistantText.isBlank()) {
                it.message?.let { message ->
                    assistantTextIsError = true
                    assistantText = message
                }
            }
        }
        // New suggestions are appended after existing ones, skipping blanks and any already held.
        if (frame.followUpSuggestions.isNotEmpty()) {
            val existing = followUpSuggestions.toSet()
            val merged = followUpSuggestions.toMutableList()
            frame.followUpSuggestions.forEach { suggestion ->
                if (suggestion.isNotBlank() && suggestion !in existing) merged += suggestion
            }
            followUpSuggestions = merged
        }
        // The last non-blank trimmed title wins; the source updates separately whenever a frame
        // has one.
        frame.threadTitle?.trim()?.takeIf { it.isNotEmpty() }?.let { threadTitle = it }
        frame.threadTitleSource?.let { threadTitleSource = it }
        if (frame.terminal || isHermesTerminalFrameType(frame.frameType)) {
            terminal = true
            terminalFrameType = frame.frameType
        }
        return true
    }

    fun snapshot(): HermesChatSnapshot? {
        lastFrame ?: return null
        // The error is appended as an extra event on each snapshot rather than stored, and the
        // execution trace is built from that same list.
        val normalizedEvents = error?.let { events + it.toHermesChatEvent() } ?: events
        val cleaned = extractAssistantMediaMarkerAttachments(assistantText)
        return HermesChatSnapshot(
            assistantText = cleaned.cleanedText,
            terminal = terminal,
            terminalFrameType = terminalFrameType,
            events = normalizedEvents,
            attachments = mergeAssistantAttachmentsWithMediaMarkers(attachmentsById.values.toList(), cleaned.attachments),
            executionTrace = ExecutionTrace.fromEvents(
                events = normalizedEvents,
                terminal = terminal,
                terminalFrameType = terminalFrameType,
            ),
            followUpSuggestions = followUpSuggestions,
            assistantTextIsError = assistantTextIsError,
            threadTitle = threadTitle,
            threadTitleSource = threadTitleSource,
        )
    }
}
