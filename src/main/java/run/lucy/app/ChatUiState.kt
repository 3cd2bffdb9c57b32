/*
 * Holds the chat screen's immutable state and derives the views the UI reads from it. These
 * include the selected thread, its display items, the latest run per thread and the threads worth
 * listing. `fromCachedThreads` rebuilds state from cached threads: it drops those matched by
 * deletion tombstones and makes sure a thread is always selectable. Top-level helpers map messages
 * to display items, build placeholder titles, decide list persistence and normalize conversation
 * keys.
 */
package run.lucy.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Changes go through `copy`, and `withPersistenceBump` gives each persisted change a new revision
 * number.
 */
data class ChatUiState(
    val session: CephalonSession? = null,
    val claimedDevice: ClaimedLucyDevice? = null,
    val runtimeBootstrap: LucyRuntimeBootstrap? = null,
    val threads: List<AndroidChatThread> = listOf(AndroidChatThread.empty()),
    val deletedThreadTombstones: List<AndroidChatThreadDeletionTombstone> = emptyList(),
    val selectedThreadId: String = "local-current-thread",
    val composer: ChatComposerUiState = ChatComposerUiState(),
    val pendingAttachments: List<HermesChatAttachment> = emptyList(),
    val attachmentUploads: List<ComposerAttachmentUploadUiState> = emptyList(),
    val currentRunsById: Map<String, ChatCurrentRun> = emptyMap(),
    val pendingSearchHighlightRequest: ChatSearchHighlightRequest? = null,
    /** Revision counter, incremented by [withPersistenceBump]. */
    val persistenceRevision: Long = 0,
) {
    /**
     * Among runs of the selected thread, the highest `sequence` wins, with ties broken by later
     * `startedAtMs`. For example, runs with (sequence 2, start 100) and (sequence 2, start 150)
     * yield the second. It is null when the thread has no run.
     */
    val currentRun: ChatCurrentRun?
        get() = currentRunsById.values
            .filter { run -> run.threadId == selectedThreadId }
            .maxWithOrNull(compareBy<ChatCurrentRun> { run -> run.sequence }.thenBy { run -> run.startedAtMs })

    /**
     * Checks runs of every thread, not only the selected one.
     */
    val hasActiveRun: Boolean
        get() = currentRunsById.values.any { run -> !run.terminal }

    val isComposerBusyForSelectedThread: Boolean
        get() = composer.busyThreadId == selectedThreadId

    /**
     * Falls back to the first thread when the selected id is missing, so it needs `threads` to be
     * non-empty.
     */
    val selectedThread: AndroidChatThread
        get() = threads.firstOrNull { it.id == selectedThreadId } ?: threads.first()

    val displayItems: List<ChatDisplayItem>
        get() = selectedThread.messages.map(AndroidChatMessage::toDisplayItem)

    /**
     * Hides archived threads and threads that `shouldPersistThreadInList` rejects, such as
     * untouched placeholder threads.
     */
    val activeThreads: List<AndroidChatThread>
        get() = threads.filterNot(AndroidChatThread::isArchived).filter { thread ->
            thread.shouldPersistThreadInList()
        }

    /**
     * True if any draft text, attachment, upload, status text, busy flag or selected-thread
     * message exists.
     */
    fun hasLocalConversationState(): Boolean =
        composer.draftText.isNotBlank() ||
            pendingAttachments.isNotEmpty() ||
            attachmentUploads.isNotEmpty() ||
            !composer.statusText.isNullOrBlank() ||
            composer.isBusy ||
            selectedThread.messages.isNotEmpty()

    fun withPersistenceBump(): ChatUiState = copy(persistenceRevision = persistenceRevision + 1)

    /**
     * Uses the same ordering as `currentRun`, but for any thread id.
     */
    fun runForThread(threadId: String): ChatCurrentRun? = currentRunsById.values
        .filter { run -> run.threadId == threadId }
        .maxWithOrNull(compareBy<ChatCurrentRun> { run -> run.sequence }.thenBy { run -> run.startedAtMs })

    fun runsForThread(threadId: String): List<ChatCurrentRun> = currentRunsById.values.filter { run -> run.threadId == threadId }

    /**
     * Surrounding whitespace is ignored, and a blank id returns null without a map lookup.
     */
    fun runById(runId: String): ChatCurrentRun? {
        val normalized = runId.trim()
        return if (normalized.isBlank()) null else currentRunsById[normalized]
    }

    companion object {
        fun initial(
            session: CephalonSession? = null,
            claimedDevice: ClaimedLucyDevice? = null,
            runtimeBootstrap: LucyRuntimeBootstrap? = null,
        ): ChatUiState = ChatUiState(
            session = session,
            claimedDevice = claimedDevice,
            runtimeBootstrap = runtimeBootstrap,
        )

        fun fromCachedThreads(
            threads: List<AndroidChatThread>,
            deletedThreadTombstones: List<AndroidChatThreadDeletionTombstone> = emptyList(),
            selectedThreadId: String? = null,
            session: CephalonSession? = null,
            claimedDevice: ClaimedLucyDevice? = null,
            runtimeBootstrap: LucyRuntimeBootstrap? = null,
        ): ChatUiState {
            // `ifEmpty` keeps at least one thread, which `selectedThread` relies on.
            val availableThreads = threads
                .filterNot { thread -> deletedThreadTombstones.any { tombstone -> tombstone.matchesThread(thread) } }
                .ifEmpty { listOf(AndroidChatThread.empty()) }
            // Keep the requested thread only if it exists and is not archived; otherwise fall back to
            // the first non-archived thread, then to the first thread.
            val resolvedSelectedThreadId = availableThreads
                .firstOrNull { thread -> thread.id == selectedThreadId && !thread.isArchived }
                ?.id
                ?: availableThreads.firstOrNull { thread -> !thread.isArchived }?.id
                ?: availableThreads.first().id
            return ChatUiState(
                session = session,
                claimedDevice = claimedDevice,
                runtimeBootstrap = runtimeBootstrap,
                threads = availableThreads,
                deletedThreadTombstones = deletedThreadTombstones,
                selectedThreadId = resolvedSelectedThreadId,
            )
        }
    }
}

const val DEFAULT_CHAT_AGENT_NAME = "Lucy"
/**
 * Same literal as the default `selectedThreadId` of `ChatUiState`.
 */
const val DEFAULT_CHAT_THREAD_ID = "local-current-thread"

fun AndroidChatMessage.toDisplayItem(): ChatDisplayItem {
    return when (this) {
        is AndroidChatMessage.User -> ChatDisplayItem.User(
            messageId = id,
            text = text,
            attachments = attachments,
            createdAtMs = createdAtMs,
        )

        is AndroidChatMessage.Assistant -> ChatDisplayItem.Assistant(
            messageId = id,
            snapshot = snapshot,
            startedAtMs = startedAtMs,
            firstVisibleAtMs = firstVisibleAtMs,
            completedAtMs = completedAtMs,
        )
    }
}

/**
 * Uses month, day and a 24-hour clock, so March 5 at 14:07 gives "3月5日 14:07". A new formatter is
 * built on each call.
 */
fun placeholderThreadTitle(date: Date = Date()): String {
    return SimpleDateFormat(
        "M月d日 HH:mm",
        Locale.getDefault(),
    ).format(date)
}

/**
 * Any one signal keeps the thread. A fresh placeholder-titled thread with no messages, no unread
 * flag, no title attempt and no session or server ids is left out.
 */
fun AndroidChatThread.shouldPersistThreadInList(): Boolean {
    return threadKind == ChatThreadKind.Notification ||
        messages.isNotEmpty() ||
        hasUnreadMessages ||
        titleOrigin != ThreadTitleOrigin.Placeholder ||
        hasAutoTitleAttempted ||
        !backendSessionKey.isNullOrBlank() ||
        !remoteSessionKey.isNullOrBlank() ||
        !serverThreadId.isNullOrBlank()
}

/**
 * `Locale.US` keeps lowercasing independent of the device locale, so " AbC " becomes "abc".
 */
internal fun normalizedConversationKey(rawValue: String): String {
    return rawValue.trim().lowercase(Locale.US)
}
