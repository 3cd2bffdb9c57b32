/*
 * Wraps an error frame's code, message and retryable flag, parsed from a JSON payload, and turns
 * it into a chat event tagged "error".
 */
package run.lucy.app

import org.json.JSONObject

data class HermesAppFrameError(
    val code: String?,
    val message: String?,
    val retryable: Boolean?,
) {
    /**
     * A null code falls back to "error"; retryable is not passed into the event.
     */
    fun toHermesChatEvent(): HermesChatEvent =
        HermesChatEvent(
            "error",
            code ?: "error",
            message,
            null,
            null,
            "error",
        )

    companion object {
        // Each field is read with the same "Hermes App frame error" context label.
        fun fromJson(payload: JSONObject): HermesAppFrameError =
            HermesAppFrameError(
                code = payload.optStringStrictOrNull("code", "Hermes App frame error"),
                message = payload.optStringStrictOrNull("message", "Hermes App frame error"),
                retryable = payload.optBooleanOrNull("retryable", "Hermes App frame error"),
            )
    }
}
