/*
 * One step of an execution trace, converted to and from JSON. When reading, missing or
 * unrecognised fields are replaced by defaults instead of failing.
 */
package run.lucy.app

import org.json.JSONObject

data class ExecutionStep(
    val kind: ExecutionStepKind,
    val title: String,
    val note: String,
    val preview: String?,
    val isError: Boolean,
    val eventType: String? = null,
    val truncated: Boolean = false
) {
    /**
     * Uses the same snake_case keys that fromJson reads, and writes kind as its constant name so
     * valueOf can restore it.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind.name)
        .put("title", title)
        .put("note", note)
        .putNullable("preview", preview)
        .put("is_error", isError)
        .putNullable("event_type", eventType)
        .put("truncated", truncated)

    companion object {
        fun fromJson(payload: JSONObject): ExecutionStep {
            // A kind that is absent, or that names no constant (for example "tool" in lower case,
            // which makes valueOf throw), falls back to Info. A missing title becomes a fixed
            // placeholder, a missing note becomes an empty string, and missing flags become false.
            return ExecutionStep(
                kind = payload.optStringStrictOrNull("kind", "execution step")?.let { raw ->
                    runCatching { ExecutionStepKind.valueOf(raw) }.getOrDefault(ExecutionStepKind.Info)
                } ?: ExecutionStepKind.Info,
                title = payload.optStringStrictOrNull("title", "execution step") ?: "执行步骤",
                note = payload.optStringStrictOrNull("note", "execution step").orEmpty(),
                preview = payload.optStringStrictOrNull("preview", "execution step"),
                isError = payload.optBooleanOrNull("is_error", "execution step") ?: false,
                eventType = payload.optStringStrictOrNull("event_type", "execution step"),
                truncated = payload.optBooleanOrNull("truncated", "execution step") ?: false
            )
        }
    }
}
