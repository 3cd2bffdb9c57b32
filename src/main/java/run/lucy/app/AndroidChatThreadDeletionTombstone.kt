/*
 * Records a deleted chat thread as a tombstone that can be matched against threads by conversation
 * key. It also round-trips through a JSON cache, where toCacheJson writes the same four field
 * names that fromCacheJson reads back.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

data class AndroidChatThreadDeletionTombstone(
    val threadId: String,
    val conversationKeys: List<String>,
    val deletedAtMilliseconds: Long,
    val title: String,
) {
    fun matchesConversationKey(rawKey: String): Boolean {
        val key = normalizedConversationKey(rawKey)
        // A key that normalizes to blank never matches. Each stored key is normalized again on
        // every call rather than once at construction.
        return key.isNotBlank() && conversationKeys.any { normalizedConversationKey(it) == key }
    }

    /**
     * True if any of the thread's deletion keys matches, so a thread with no such keys never
     * matches.
     */
    fun matchesThread(thread: AndroidChatThread): Boolean =
        thread.deletionConversationKeys().any(::matchesConversationKey)

    fun toCacheJson(): JSONObject = JSONObject()
        .put("threadId", threadId)
        .put("conversationKeys", JSONArray(conversationKeys))
        .put("deletedAtMilliseconds", deletedAtMilliseconds)
        .put("title", title)

    companion object {
        fun fromCacheJson(payload: JSONObject): AndroidChatThreadDeletionTombstone {
            val context = "chat thread deletion tombstone"
            val keys = payload.optJSONArrayStrictOrNull("conversationKeys", context)
                ?.let { array -> List(array.length(), array::getString) }
                ?: emptyList()
            return AndroidChatThreadDeletionTombstone(
                threadId = payload.optStringStrictOrNull("threadId", context).orEmpty(),
                conversationKeys = keys,
                deletedAtMilliseconds = payload.optLongOrNull("deletedAtMilliseconds", context)
                    ?: System.currentTimeMillis(),
                title = payload.optStringStrictOrNull("title", context).orEmpty(),
            )
        }
    }
}
