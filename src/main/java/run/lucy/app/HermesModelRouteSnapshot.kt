/*
 * Holds the model route settings read from a JSON payload and derives a short label from them.
 * fromJson fills each nullable field through the strict optional-read helpers, passing one shared
 * context string.
 */
package run.lucy.app

import org.json.JSONObject

data class HermesModelRouteSnapshot(
    val provider: String?,
    val model: String?,
    val baseURL: String?,
    val apiMode: String?,
    val keyEnv: String?,
    val keyPresent: Boolean?,
) {
    /**
     * Blank provider or model values are dropped before joining. Provider " a " with model "b"
     * gives "a / b", a model alone gives just the model, and neither gives an empty string.
     */
    val summary: String
        get() {
            val visibleProvider = provider?.trim()?.takeIf(String::isNotEmpty)
            val visibleModel = model?.trim()?.takeIf(String::isNotEmpty)
            return listOfNotNull(visibleProvider, visibleModel)
                .joinToString(" / ")
        }

    companion object {
        fun fromJson(payload: JSONObject): HermesModelRouteSnapshot {
            val context = "模型配置路由"
            return HermesModelRouteSnapshot(
                provider = payload.optStringStrictOrNull("provider", context),
                model = payload.optStringStrictOrNull("model", context),
                baseURL = payload.optStringStrictOrNull("base_url", context),
                apiMode = payload.optStringStrictOrNull("api_mode", context),
                keyEnv = payload.optStringStrictOrNull("key_env", context),
                keyPresent = payload.optBooleanOrNull("key_present", context),
            )
        }
    }
}
