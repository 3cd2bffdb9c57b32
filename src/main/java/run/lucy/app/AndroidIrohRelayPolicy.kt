/*
 * Serializes relay settings for the transport in one of two shapes.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject

data class AndroidIrohRelayPolicy(
    val relayUrls: List<String>,
    val disableRelayFallback: Boolean = false,
    val requireDirectDataPath: Boolean = false,
) {
    fun toJsonString(): String =
        if (disableRelayFallback || requireDirectDataPath) {
            JSONObject()
                .put("relay_urls", JSONArray(relayUrls))
                .put("disable_relay_fallback", disableRelayFallback)
                .put("require_direct_data_path", requireDirectDataPath)
                .toString()
        } else {
            JSONArray(relayUrls).toString()
        }
}
