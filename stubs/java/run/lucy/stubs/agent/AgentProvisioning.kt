/*
 * Stand-in for the device agent's model and IM-platform configuration (not the real agent): keeps
 * the provisioned model routes and platform settings in its own state and answers provision_model,
 * model_config_snapshot, platform_configure and platform_config_snapshot with one
 * hermes.chat.response whose events (model.provisioned, model.config.snapshot, platform.configured,
 * platform.config.snapshot) carry what the clients read. A WeChat (weixin) qr_login request gets a
 * login QR payload; qr_status reports it confirmed once asked after the QR was issued.
 */
package run.lucy.stubs.agent

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AgentProvisioning(private val agent: DeviceAgentStandIn) {
    private var mainRoute: JSONObject? = null
    private val auxiliaryRoutes = JSONObject()
    private var imageInputMode = "native"
    private var configHash: String? = null
    private val platforms = mutableMapOf<String, JSONObject>()
    private val qrIssued = mutableSetOf<String>()
    private val secretKeys = setOf("FEISHU_APP_SECRET", "DINGTALK_CLIENT_SECRET", "WECOM_SECRET", "QQ_CLIENT_SECRET", "WEIXIN_TOKEN")

    fun handle(request: JSONObject, sink: DeviceAgentStandIn.FrameSink) {
        val event: JSONObject = synchronized(this) {
            when (request.text("kind")) {
                "provision_model" -> provisionModel(request.optJSONObject("provision") ?: JSONObject())
                "model_config_snapshot" -> modelSnapshot().put("event_type", "model.config.snapshot").put("title", "当前模型配置")
                "platform_configure" -> configurePlatform(request.optJSONObject("provision") ?: JSONObject())
                else -> platformSnapshot()
            }
        }
        sink.json(
            JSONObject()
                .put("kind", "hermes.chat.response")
                .put("request_id", request.text("message_id"))
                .put("thread_id", request.text("thread_id"))
                .put("terminal", true)
                .put("assistant_text", event.text("text"))
                .put("events", JSONArray().put(event)),
        )
    }

    private fun provisionModel(provision: JSONObject): JSONObject {
        val baseUrl = provision.text("baseUrl")
        if (provision.text("apiKey").isBlank() || !(baseUrl.startsWith("http://") || baseUrl.startsWith("https://"))) {
            return JSONObject().put("event_type", "model.provision.error").put("title", "模型配置失败").put("status", "error")
                .put("text", "模型配置缺少 API Key 或地址无效。")
        }
        mainRoute = JSONObject()
            .put("provider", provision.text("providerId"))
            .put("model", provision.text("modelId"))
            .put("base_url", baseUrl)
            .put("api_mode", provision.opt("apiMode") ?: JSONObject.NULL)
            .put("key_env", provision.opt("keyEnv") ?: JSONObject.NULL)
            .put("key_present", true)
        auxiliaryRoutes.keys().asSequence().toList().forEach { auxiliaryRoutes.remove(it) }
        provision.optJSONArray("auxiliaryModels")?.let { routes ->
            for (index in 0 until routes.length()) {
                val route = routes.optJSONObject(index) ?: continue
                auxiliaryRoutes.put(
                    route.text("slot"),
                    JSONObject().put("provider", route.opt("providerId") ?: JSONObject.NULL).put("model", route.opt("modelId") ?: JSONObject.NULL)
                        .put("base_url", route.opt("baseUrl") ?: JSONObject.NULL).put("key_present", !route.isNull("apiKey")),
                )
            }
        }
        imageInputMode = provision.text("imageInputMode").ifBlank { "native" }
        configHash = provision.text("desiredHash").ifBlank { UUID.randomUUID().toString() }
        return JSONObject()
            .put("event_type", "model.provisioned")
            .put("title", "模型已配置")
            .put("text", "已切换到 ${provision.text("providerId")}/${provision.text("modelId")}。")
            .put("operation_id", provision.text("operationID"))
            .put("desired_hash", configHash)
            .put("applied_hash", configHash)
            .put("provider_id", provision.text("providerId"))
            .put("model_id", provision.text("modelId"))
            .put("base_url", baseUrl)
            .put("restart_status", "restarted")
            .put("applied_config_summary", modelSnapshot())
    }

    private fun modelSnapshot(): JSONObject = JSONObject()
        .put("main", mainRoute ?: JSONObject.NULL)
        .put("auxiliary", JSONObject(auxiliaryRoutes.toString()))
        .put("image_input_mode", imageInputMode)
        .put("config_hash", configHash ?: JSONObject.NULL)
        .put("snapshot_id", "model-${System.currentTimeMillis()}")
        .put("text", mainRoute?.let { "当前模型：${it.text("provider")}/${it.text("model")}" } ?: "尚未配置模型。")

    private fun configurePlatform(provision: JSONObject): JSONObject {
        val platform = provision.text("platform")
        val mode = provision.text("mode").takeIf { !provision.isNull("mode") } ?: "configure"
        val base = JSONObject()
            .put("event_type", "platform.configured")
            .put("title", "IM 平台配置")
            .put("platform", platform)
            .put("operation_id", provision.text("operationID"))
            .put("desired_hash", provision.text("desiredHash"))
        when (mode) {
            "disconnect" -> {
                platforms.remove(platform)
                return base.put("action", "disconnected").put("text", "已断开 $platform。").put("configured", false)
                    .put("snapshot", platformJson(platform))
            }
            "qr_login" -> {
                qrIssued += platform
                val code = "lucy-stub-${UUID.randomUUID()}"
                return base.put("action", "qr_login").put("status", "pending").put("text", "请用微信扫码登录。")
                    .put(
                        "qr_login",
                        JSONObject().put("status", "pending").put("qrcode", code)
                            .put("qr_scan_data", "http://${agent.address}/weixin/qr/$code").put("poll_interval_ms", 1000),
                    )
            }
            "qr_status" -> {
                val confirmed = platform in qrIssued
                if (confirmed) platforms[platform] = JSONObject().put("WEIXIN_TOKEN", "issued-by-qr-login")
                return base.put("action", "qr_status").put("text", if (confirmed) "微信已登录。" else "还没有生成二维码。")
                    .put("qr_login", JSONObject().put("status", if (confirmed) "confirmed" else "expired"))
                    .apply { if (confirmed) put("snapshot", platformJson(platform)) }
            }
        }
        val values = provision.optJSONObject("values") ?: provision.optJSONObject("config") ?: JSONObject()
        if (values.length() == 0) {
            return base.put("event_type", "platform.configure.error").put("status", "error").put("text", "没有提交任何配置项。")
        }
        val stored = platforms.getOrPut(platform) { JSONObject() }
        values.keys().forEach { key -> stored.put(key, values.optString(key)) }
        return base.put("action", "configured").put("restart_status", "restarted").put("configured", true)
            .put("text", "$platform 已配置并生效。").put("snapshot", platformJson(platform))
    }

    private fun platformJson(platform: String): JSONObject {
        val stored = platforms[platform]
        val fields = JSONObject()
        stored?.keys()?.forEach { key ->
            val secret = key in secretKeys
            fields.put(key, JSONObject().put("configured", true).put("secret", secret).apply { if (!secret) put("value", stored.optString(key)) })
        }
        return JSONObject()
            .put("platform", platform)
            .put("configured", stored != null)
            .put("runtime_config_loaded", stored != null)
            .put("summary", if (stored != null) "$platform 已接入" else "$platform 未配置")
            .put("fields", fields)
            .put("snapshot_id", "platform-${System.currentTimeMillis()}")
    }

    private fun platformSnapshot(): JSONObject {
        val all = JSONObject()
        listOf("feishu", "dingtalk", "wecom", "qqbot", "weixin").forEach { all.put(it, platformJson(it)) }
        return JSONObject().put("event_type", "platform.config.snapshot").put("title", "IM 平台配置").put("platforms", all)
            .put("text", "已读取 IM 平台配置。")
    }

    companion object {
        val KINDS = setOf("provision_model", "model_config_snapshot", "platform_configure", "platform_config_snapshot")
    }
}
