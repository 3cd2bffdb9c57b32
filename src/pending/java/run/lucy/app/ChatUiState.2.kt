package run.lucy.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

const val DEFAULT_CHAT_AGENT_NAME = "Lucy"
const val DEFAULT_CHAT_THREAD_ID = "local-current-thread"

/**
 * Maps stored messages to display items one-to-one; the `when` is exhaustive, so a new message
 * subtype fails to compile here until it is handled.
 */
fun AndroidChatMessage.toDisplayItem(): ChatDisplayItem {
    return when (this) {
        is AndroidChatMessage.User -> ChatDisplayItem.User(
            id = id,
            text = text,
            attachments = attachments,
            createdAtMs = createdAtMs,
        )

        is AndroidChatMessage.Assistant -> ChatDisplayItem.Assistant(
            id = id,
            snapshot = snapshot,
            startedAtMs = startedAtMs,
            firstVisibleAtMs = firstVisibleAtMs,
            completedAtMs = completedAtMs,
        )
    }
}

/**
 * Formats with the device's default locale at call time, so the same date can render differently
 * after a locale change.
 */
fun placeholderThreadTitle(date: Date = Date()): String {
    return SimpleDateFormat(
        "M月d日 HH:mm",
        Locale.getDefault(),
    ).format(date)
}

/**
 * A thread is dropped from the list only when it is an empty, untitled, unsynced local thread; any
 * content, unread state, custom title, title attempt or server key keeps it.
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

private fun JSONObject.putNullable(name: String, value: Any?): JSONObject {
    return put(name, value ?: JSONObject.NULL)
}

/**
 * Uses Locale.US so lowercasing does not change with the device locale, keeping keys comparable
 * across devices.
 */
internal fun normalizedConversationKey(rawValue: String): String {
    return rawValue.trim().lowercase(Locale.US)
}
