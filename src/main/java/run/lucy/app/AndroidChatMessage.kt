/*
 * Models chat history entries as user or assistant messages and converts them to and from JSON
 * objects for caching. toCacheJson writes a "kind" tag, and fromCacheJson switches on that tag to
 * rebuild the matching subtype. Attachments and assistant snapshots are serialized by
 * HermesChatAttachment and HermesChatSnapshot. On read, missing fields are filled with defaults
 * rather than rejected.
 */
package run.lucy.app

import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

sealed class AndroidChatMessage {
  /**
   * Both subtypes default this to a random UUID string when none is passed in.
   */
  abstract val id: String

  data class User(
    override val id: String = UUID.randomUUID().toString(),
    val text: String,
    val attachments: List<HermesChatAttachment> = emptyList(),
    val createdAtMs: Long = System.currentTimeMillis(),
  ) : AndroidChatMessage()

  /**
   * Timestamps are epoch milliseconds. startedAtMs defaults to the current time, while
   * firstVisibleAtMs and completedAtMs default to null.
   */
  data class Assistant(
    override val id: String = UUID.randomUUID().toString(),
    val snapshot: HermesChatSnapshot,
    val runId: String? = null,
    val startedAtMs: Long = System.currentTimeMillis(),
    val firstVisibleAtMs: Long? = null,
    val completedAtMs: Long? = null,
  ) : AndroidChatMessage()

  /**
   * The kind value, "user" or "assistant", is what fromCacheJson dispatches on. Nullable assistant
   * fields are written through putNullable.
   */
  fun toCacheJson(): JSONObject =
    when (this) {
      is User ->
        JSONObject()
          .put("kind", "user")
          .put("id", id)
          .put("text", text)
          .put("createdAtMs", createdAtMs)
          .put(
            "attachments",
            JSONArray(attachments.map { it.toJson() }),
          )

      is Assistant ->
        JSONObject()
          .put("kind", "assistant")
          .put("id", id)
          .put("snapshot", snapshot.toJson())
          .putNullable("runId", runId)
          .put("startedAtMs", startedAtMs)
          .putNullable("firstVisibleAtMs", firstVisibleAtMs)
          .putNullable("completedAtMs", completedAtMs)
    }

  companion object {
    /**
     * A kind that is absent or not recognized falls to the else branch and throws JSONException. A
     * missing id becomes a new UUID, and a missing timestamp becomes the current time. A missing
     * snapshot is parsed from an empty JSONObject. Because of this, reading the same id-less
     * payload twice gives two different ids.
     */
    fun fromCacheJson(payload: JSONObject): AndroidChatMessage =
      when (payload.optStringStrictOrNull("kind", "chat message")) {
        "user" ->
          User(
            id = payload.optStringStrictOrNull("id", "chat message") ?: UUID.randomUUID().toString(),
            text = payload.optStringStrictOrNull("text", "chat message").orEmpty(),
            attachments =
              payload.optJSONArrayStrictOrNull("attachments", "chat message")
                ?.let { array ->
                  (0 until array.length()).map { index ->
                    HermesChatAttachment.fromCacheJson(array.getJSONObject(index))
                  }
                }
                .orEmpty(),
            createdAtMs = payload.optLongOrNull("createdAtMs", "chat message") ?: System.currentTimeMillis(),
          )

        "assistant" ->
          Assistant(
            id = payload.optStringStrictOrNull("id", "chat message") ?: UUID.randomUUID().toString(),
            snapshot =
              HermesChatSnapshot.fromCacheJson(payload.optJSONObjectStrictOrNull("snapshot", "chat message") ?: JSONObject()),
            runId = payload.optStringStrictOrNull("runId", "chat message"),
            startedAtMs = payload.optLongOrNull("startedAtMs", "chat message") ?: System.currentTimeMillis(),
            firstVisibleAtMs = payload.optLongOrNull("firstVisibleAtMs", "chat message"),
            completedAtMs = payload.optLongOrNull("completedAtMs", "chat message"),
          )

        else -> throw JSONException("chat message kind is unsupported")
      }
  }
}
