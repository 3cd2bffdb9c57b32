/*
 * Builds the fixed version-4 JSON request that asks for the platform configuration snapshot on a
 * shared provisioning thread.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

internal data class PlatformConfigSnapshotEnvelope(
    val deliveryMode: String,
    val messageID: String,
) {
    /**
     * Only delivery mode and message id vary; every other field is a constant, with agent_name as
     * JSON null and an empty attachment list.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("version", 4)
            .put("kind", "platform_config_snapshot")
            .put("delivery_mode", deliveryMode)
            .put("thread_id", "lucy-platform-provisioning")
            .put("message_id", messageID)
            .put("thread_title", "IM 平台接入")
            .put("agent_name", JSONObject.NULL)
            .put("text", "读取 Hermes IM 平台配置")
            .put("attachments", JSONArray())
}
