/*
 * Builds the fixed version-4 message that asks for a model configuration snapshot; only the
 * delivery mode and message ID vary, and it uses the same thread_id as ModelProvisioningEnvelope.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

internal data class ModelConfigSnapshotEnvelope(
    val deliveryMode: String,
    val messageID: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("version", 4)
        .put("kind", "model_config_snapshot")
        .put("delivery_mode", deliveryMode)
        .put("thread_id", "lucy-model-provisioning")
        .put("message_id", messageID)
        .put("thread_title", "模型配置")
        .put("agent_name", JSONObject.NULL)
        .put("text", "Read Hermes model configuration")
        .put("attachments", JSONArray())
}
