/*
 * Turns a JSON event payload into a model configuration snapshot. Route objects go through
 * HermesModelRouteSnapshot.fromJson and toHermesRouteSnapshotMap, and each field is read with a
 * strict optional getter given the same context label.
 */
package run.lucy.app

import org.json.JSONObject

data class HermesModelConfigSnapshot(
    val main: HermesModelRouteSnapshot?,
    val auxiliary: Map<String, HermesModelRouteSnapshot>,
    val imageInputMode: HermesImageInputMode?,
    val configHash: String?,
    val configMtimeMilliseconds: Long?,
    val snapshotID: String?,
) {
    companion object {
        fun fromEvent(payload: JSONObject): HermesModelConfigSnapshot {
            // A null auxiliary result becomes an empty map. config_hash falls back to applied_hash
            // only when config_hash gives null. Any image_input_mode string that is present but
            // not recognised resolves to Native, not null.
            return HermesModelConfigSnapshot(
                main = payload.optJSONObjectStrictOrNull("main", "模型配置快照")?.let(HermesModelRouteSnapshot::fromJson),
                auxiliary = payload.optJSONObjectStrictOrNull("auxiliary", "模型配置快照")
                    ?.toHermesRouteSnapshotMap()
                    ?: emptyMap(),
                imageInputMode = payload.optStringStrictOrNull("image_input_mode", "模型配置快照")
                    ?.let(HermesImageInputMode::fromStorageValue),
                configHash = payload.optStringStrictOrNull("config_hash", "模型配置快照")
                    ?: payload.optStringStrictOrNull("applied_hash", "模型配置快照"),
                configMtimeMilliseconds = payload.optLongOrNull("config_mtime_ms", "模型配置快照"),
                snapshotID = payload.optStringStrictOrNull("snapshot_id", "模型配置快照"),
            )
        }
    }
}
