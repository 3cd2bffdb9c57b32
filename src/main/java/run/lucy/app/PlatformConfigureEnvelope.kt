/*
 * Builds the version-4 platform_configure JSON message, using the same thread id, title and fixed
 * fields as the snapshot request.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

internal data class PlatformConfigureEnvelope(
    val deliveryMode: String,
    val messageID: String,
    val request: HermesPlatformProvisioningRequest,
) {
    /**
     * Differs from the snapshot request only in kind, text and the nested provision object taken
     * from the request's own toJson.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("version", 4)
            .put("kind", "platform_configure")
            .put("delivery_mode", deliveryMode)
            .put("thread_id", "lucy-platform-provisioning")
            .put("message_id", messageID)
            .put("thread_title", "IM 平台接入")
            .put("agent_name", JSONObject.NULL)
            .put("text", "配置 Hermes IM 平台")
            .put("attachments", JSONArray())
            .put("provision", request.toJson())
}
