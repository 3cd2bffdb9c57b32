/*
 * Builds a platform config snapshot from an event payload and classifies it into a status.
 * fromEvent first normalizes the payload for the requested platform, then reads each value,
 * falling back between alternative keys. status and hasSavedSecret are recomputed from the stored
 * values on every access.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

data class HermesPlatformConfigSnapshot(
    val platform: HermesPlatformKind,
    val configured: Boolean,
    val runtimeConfigLoaded: Boolean?,
    val runtimeStartedAtMilliseconds: Long?,
    val restartStatus: String?,
    val summary: String?,
    val fields: Map<String, HermesPlatformFieldSnapshot>,
    val snapshotID: String?,
) {
    /**
     * The checks run in order, so an unconfigured snapshot stays NotConfigured even with a restart
     * pending. A case-insensitive "restart_pending", or runtimeConfigLoaded explicitly false,
     * gives WrittenPendingRestart, while null runtimeConfigLoaded counts as Effective.
     */
    val status: HermesPlatformStatus
        get() = when {
            !configured -> HermesPlatformStatus.NotConfigured
            restartStatus.equals("restart_pending", ignoreCase = true) ||
                runtimeConfigLoaded == false -> HermesPlatformStatus.WrittenPendingRestart
            else -> HermesPlatformStatus.Effective
        }

    /**
     * A missing field name gives false, as does a field that is secret but not configured.
     */
    fun hasSavedSecret(name: String): Boolean =
        fields[name]?.let { field -> field.secret && field.configured } == true

    companion object {
        fun fromEvent(
            payload: JSONObject,
            requestedPlatform: HermesPlatformKind? = null,
        ): HermesPlatformConfigSnapshot {
            val snapshot = payload.normalizedPlatformSnapshotPayload(requestedPlatform)
            val context = "IM 平台配置快照"
            // "platform" is read first, with "key" as the fallback. An absent or unknown value
            // makes the next step throw JSONException.
            val platformValue = snapshot.optStringStrictOrNull("platform", context)
                ?: snapshot.optStringStrictOrNull("key", context)
            val platform = HermesPlatformKind.fromStorageValue(platformValue)
                ?: throw JSONException("${context}缺少平台")
            // "fields" takes priority over "config", and the map is empty when neither object is
            // present.
            val fields = snapshot.optJSONObjectStrictOrNull("fields", context)
                ?.let { fieldPayload -> fieldPayload.toHermesPlatformFieldMap() }
                ?: snapshot.optJSONObjectStrictOrNull("config", context)
                    ?.toHermesPlatformFieldMap()
                ?: emptyMap()
            // A missing "configured" means false. runtime_config_loaded falls back to
            // runtime_loaded, and summary falls back to text.
            return HermesPlatformConfigSnapshot(
                platform = platform,
                configured = snapshot.optBooleanOrNull("configured", context) ?: false,
                runtimeConfigLoaded = snapshot.optBooleanOrNull("runtime_config_loaded", context)
                    ?: snapshot.optBooleanOrNull("runtime_loaded", context),
                runtimeStartedAtMilliseconds = snapshot.optLongOrNull(
                    "runtime_started_at_ms",
                    context,
                ),
                restartStatus = snapshot.optStringStrictOrNull("restart_status", context),
                summary = snapshot.optStringStrictOrNull("summary", context)
                    ?: snapshot.optStringStrictOrNull("text", context),
                fields = fields,
                snapshotID = snapshot.optStringStrictOrNull("snapshot_id", context),
            )
        }
    }
}
