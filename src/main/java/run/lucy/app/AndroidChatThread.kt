/*
 * Models a chat thread as an immutable record: its messages, the identifiers a backend may know it
 * by, its title and list state, device bindings and unread counters. Threads go to and from a JSON
 * cache. toCacheJson writes every field, and fromCacheJson reads them back, using a default
 * wherever a read yields null, so a partial cache entry still builds a thread. The identifier
 * fields feed deletionConversationKeys, which matchesDurableConversationId searches, so an
 * incoming conversation id can match any alias the thread holds. empty builds a new thread with no
 * messages.
 */
package run.lucy.app

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class AndroidChatThread(
    val id: String,
    val title: String,
    val groupTitle: String,
    val timeLabel: String,
    val agentName: String,
    val messages: List<AndroidChatMessage>,
    val serverThreadId: String? = null,
    val remoteSessionKey: String? = null,
    val backendSessionKey: String? = null,
    val backendSessionLineage: List<String> = emptyList(),
    val titleOrigin: ThreadTitleOrigin = ThreadTitleOrigin.Placeholder,
    val listState: ThreadListState = ThreadListState.Active,
    val threadKind: ChatThreadKind = ChatThreadKind.Chat,
    val hasAutoTitleAttempted: Boolean = false,
    val boundControlDeviceId: String? = null,
    val boundChannelDeviceId: String? = null,
    val unreadCount: Long = 0,
    val latestUnreadMessageId: String? = null,
    val latestUnreadSequence: Long = 0,
) {
    val isArchived: Boolean
        get() = listState == ThreadListState.Archived

    // Prefers the trimmed backend session key and falls back to the local id.
    fun resolvedBackendSessionKey(): String {
        // For example, a key of " abc " gives "abc", while a null, empty or whitespace-only key
        // gives id.
        return backendSessionKey?.trim()?.takeIf { it.isNotEmpty() } ?: id
    }

    val hasUnreadMessages: Boolean
        get() = unreadCount > 0

    /**
     * A title of only whitespace shows the fixed fallback text; any other title is shown trimmed.
     */
    val displayTitle: String
        get() = title.trim().ifBlank { "新对话" }

    /**
     * Both sides pass through normalizedConversationKey before comparison. If the input normalizes
     * to blank, the method returns false at once, so a blank id never matches, even when some
     * candidate key would also normalize to blank.
     */
    fun matchesDurableConversationId(conversationId: String): Boolean {
        val normalizedConversationId = normalizedConversationKey(conversationId)
        if (normalizedConversationId.isBlank()) {
            return false
        }
        return deletionConversationKeys().any { candidate ->
            normalizedConversationKey(candidate) == normalizedConversationId
        }
    }

    /**
     * Keys come in a fixed order: id, backendSessionKey, remoteSessionKey, then serverThreadId,
     * with null ones dropped, followed by every lineage entry. Duplicates are kept. The list
     * always has at least one entry, because id is non-null.
     */
    fun deletionConversationKeys(): List<String> {
        return listOfNotNull(
            id,
            backendSessionKey,
            remoteSessionKey,
            serverThreadId,
        ) + backendSessionLineage
    }

    /**
     * The keys written here must stay in step with the keys fromCacheJson reads. The three enum
     * fields are stored as their storageValue strings, and fromCacheJson turns those back through
     * fromStorageValue. Nullable fields go through putNullable rather than put.
     */
    fun toCacheJson(): JSONObject {
        val json = JSONObject()
            .put("id", id)
            .put("title", title)
            .put("groupTitle", groupTitle)
            .put("timeLabel", timeLabel)
            .put("agentName", agentName)
            .put(
                "messages",
                JSONArray(messages.map(AndroidChatMessage::toCacheJson)),
            )
            .putNullable("serverThreadId", serverThreadId)
            .putNullable("remoteSessionKey", remoteSessionKey)
            .putNullable("backendSessionKey", backendSessionKey)
            .put("backendSessionLineage", JSONArray(backendSessionLineage))
            .put("titleOrigin", titleOrigin.storageValue)
            .put("listState", listState.storageValue)
            .put("threadKind", threadKind.storageValue)
            .put("hasAutoTitleAttempted", hasAutoTitleAttempted)
            .putNullable("boundControlDeviceId", boundControlDeviceId)
            .putNullable("boundChannelDeviceId", boundChannelDeviceId)
            .put("unreadCount", unreadCount)
            .putNullable("latestUnreadMessageId", latestUnreadMessageId)
            .put("latestUnreadSequence", latestUnreadSequence)
        return json
    }

    companion object {
        /**
         * Server ids, lineage and unread counters keep their constructor defaults, and
         * hasAutoTitleAttempted is set to false. Without an explicit id, each call returns the
         * same fixed local id, so two such threads share that id.
         */
        fun empty(
            id: String = "local-current-thread",
            title: String = placeholderThreadTitle(),
            groupTitle: String = "今天",
            timeLabel: String = "现在",
            agentName: String = "Lucy",
            titleOrigin: ThreadTitleOrigin = ThreadTitleOrigin.Placeholder,
            listState: ThreadListState = ThreadListState.Active,
            threadKind: ChatThreadKind = ChatThreadKind.Chat,
            boundControlDeviceId: String? = null,
            boundChannelDeviceId: String? = null,
        ): AndroidChatThread {
            return AndroidChatThread(
                id = id,
                title = title,
                groupTitle = groupTitle,
                timeLabel = timeLabel,
                agentName = agentName,
                messages = emptyList(),
                titleOrigin = titleOrigin,
                listState = listState,
                threadKind = threadKind,
                hasAutoTitleAttempted = false,
                boundControlDeviceId = boundControlDeviceId,
                boundChannelDeviceId = boundChannelDeviceId,
            )
        }

        /**
         * Each field is read with the same context label. When a read yields null, a default fills
         * in: a missing id becomes a random UUID, so it differs on every load, and missing
         * counters become 0. The three enum fields pass the raw string, or null, to
         * fromStorageValue, which picks the value.
         */
        fun fromCacheJson(payload: JSONObject): AndroidChatThread {
            return AndroidChatThread(
                id = payload.optStringStrictOrNull("id", "chat thread") ?: UUID.randomUUID().toString(),
                title = payload.optStringStrictOrNull("title", "chat thread") ?: placeholderThreadTitle(),
                groupTitle = payload.optStringStrictOrNull("groupTitle", "chat thread") ?: "今天",
                timeLabel = payload.optStringStrictOrNull("timeLabel", "chat thread") ?: "现在",
                agentName = payload.optStringStrictOrNull("agentName", "chat thread") ?: "Lucy",
                messages = payload.optJSONArrayStrictOrNull("messages", "chat thread")?.let { array ->
                    buildList {
                        // getJSONObject throws a JSONException for an element that is not an
                        // object. That ends the whole thread parse rather than skipping the one
                        // message.
                        for (index in 0 until array.length()) {
                            add(AndroidChatMessage.fromCacheJson(array.getJSONObject(index)))
                        }
                    }
                } ?: emptyList(),
                serverThreadId = payload.optStringStrictOrNull("serverThreadId", "chat thread"),
                remoteSessionKey = payload.optStringStrictOrNull("remoteSessionKey", "chat thread"),
                backendSessionKey = payload.optStringStrictOrNull("backendSessionKey", "chat thread"),
                backendSessionLineage = payload.optJSONArrayStrictOrNull("backendSessionLineage", "chat thread")?.let { array ->
                    buildList {
                        for (index in 0 until array.length()) {
                            // Entries are kept in array order, which is the order
                            // deletionConversationKeys appends them in.
                            add(array.getString(index))
                        }
                    }
                } ?: emptyList(),
                titleOrigin = ThreadTitleOrigin.fromStorageValue(
                    payload.optStringStrictOrNull("titleOrigin", "chat thread"),
                ),
                listState = ThreadListState.fromStorageValue(
                    payload.optStringStrictOrNull("listState", "chat thread"),
                ),
                threadKind = ChatThreadKind.fromStorageValue(
                    payload.optStringStrictOrNull("threadKind", "chat thread"),
                ),
                hasAutoTitleAttempted = payload.optBooleanOrNull("hasAutoTitleAttempted", "chat thread") ?: false,
                boundControlDeviceId = payload.optStringStrictOrNull("boundControlDeviceId", "chat thread"),
                boundChannelDeviceId = payload.optStringStrictOrNull("boundChannelDeviceId", "chat thread"),
                unreadCount = payload.optNonNegativeLongOrNull("unreadCount", "chat thread") ?: 0,
                latestUnreadMessageId = payload.optStringStrictOrNull("latestUnreadMessageId", "chat thread"),
                latestUnreadSequence = payload.optNonNegativeLongOrNull("latestUnreadSequence", "chat thread") ?: 0,
            )
        }
    }
}
