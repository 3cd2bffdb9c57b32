/*
 * Wraps a sync response's conversations array and turns each element into a DurableInboxEntry
 * through fromJson, with the array read by the optional strict reader.
 */
package run.lucy.app

import org.json.JSONObject

data class DurableInboxSyncResult(
    val conversations: List<DurableInboxEntry>,
) {
    companion object {
        fun fromPayload(payload: JSONObject): DurableInboxSyncResult =
            DurableInboxSyncResult(
                conversations = payload.optJSONArrayStrictOrNull("conversations", "durable inbox sync")
                    .toObjectList { inboxJson -> DurableInboxEntry.fromJson(inboxJson) },
            )
    }
}
