/*
 * Holds one chat event and converts it to and from a JSON object with the same snake_case keys, so
 * the output of toJson can be read back by fromJson.
 */
package run.lucy.app

import org.json.JSONObject

data class HermesChatEvent(
    val eventType: String,
    val title: String,
    val text: String?,
    val toolName: String?,
    val preview: String?,
    val status: String?,
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("event_type", eventType)
            .put("title", title)
            .putNullable("text", text)
            .putNullable("tool_name", toolName)
            .putNullable("preview", preview)
            .putNullable("status", status)

    companion object {
        // eventType and title go through the required non-blank helper, while the other four
        // fields go through the optional strict helper, so only those four may come back null;
        // every lookup passes the same "Hermes App event" label.
        fun fromJson(payload: JSONObject): HermesChatEvent =
            HermesChatEvent(
                eventType = payload.requiredNonBlankString("event_type", "Hermes App event"),
                title = payload.requiredNonBlankString("title", "Hermes App event"),
                text = payload.optStringStrictOrNull("text", "Hermes App event"),
                toolName = payload.optStringStrictOrNull("tool_name", "Hermes App event"),
                preview = payload.optStringStrictOrNull("preview", "Hermes App event"),
                status = payload.optStringStrictOrNull("status", "Hermes App event"),
            )
    }
}
