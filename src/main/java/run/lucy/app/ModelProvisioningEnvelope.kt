/*
 * Builds the version-4 provision_model message that carries a ModelProvisioningRequest; it shares
 * thread ID and title with the snapshot envelope and differs in kind, text and the nested
 * provision object.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

internal data class ModelProvisioningEnvelope(
    val deliveryMode: String,
    val messageID: String,
    val provision: ModelProvisioningRequest
) {
    /**
     * The request is serialized again through its own toJson on every call.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("version", 4)
        .put("kind", "provision_model")
        .put("delivery_mode", deliveryMode)
        .put("thread_id", "lucy-model-provisioning")
        .put("message_id", messageID)
        .put("thread_title", "模型配置")
        .put("agent_name", JSONObject.NULL)
        .put("text", "Provision Cephalon model provider")
        .put("attachments", JSONArray())
        .put("provision", provision.toJson())
}
