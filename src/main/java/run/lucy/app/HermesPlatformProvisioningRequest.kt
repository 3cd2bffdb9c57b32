/*
 * Describes one provisioning request and turns it into JSON. It defaults to a configure action
 * with a fresh random operation ID, and its desired hash comes from stablePlatformDesiredHash over
 * platform, mode and values.
 */
package run.lucy.app

import java.util.UUID
import org.json.JSONObject

data class HermesPlatformProvisioningRequest(
    val platform: HermesPlatformKind,
    val mode: HermesPlatformProvisioningMode = HermesPlatformProvisioningMode.Configure,
    val values: Map<String, String> = emptyMap(),
    val restartRequested: Boolean = true,
    val operationID: String = UUID.randomUUID().toString(),
    val desiredHash: String = stablePlatformDesiredHash(platform, mode, values)
) {
    /**
     * Configure is written as a JSON null for mode, while other modes use their key. Values become
     * a nested object of string pairs.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("platform", platform.storageValue)
        .put("mode", if (mode == HermesPlatformProvisioningMode.Configure) JSONObject.NULL else mode.storageValue)
        .put("operationID", operationID)
        .put("desiredHash", desiredHash)
        .put("restartRequested", restartRequested)
        .put(
            "values",
            JSONObject().also { json ->
                values.forEach { (key, value) -> json.put(key, value) }
            }
        )
}
