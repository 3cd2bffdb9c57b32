/*
 * Parses a mission status JSON payload into a binding record and derives from it whether a device
 * is bound or still awaited.
 */
package run.lucy.app

import org.json.JSONObject

data class MissionDeviceBindingStatus(
    val missionId: String,
    val deviceId: String?,
    val bindingStatus: String?,
    val code: Int,
) {
    /**
     * Needs both a "bound" status, ignoring case and surrounding whitespace, and a non-blank
     * device ID; for example " Bound " with deviceId "d1" gives true.
     */
    val isBound: Boolean
        get() = bindingStatus?.trim().equals("bound", ignoreCase = true) && !deviceId.isNullOrBlank()

    /**
     * Any one signal is enough, so this can be true together with isBound only when code is 20070.
     */
    val isWaitingForDevice: Boolean
        get() = code == 20070 || deviceId.isNullOrBlank() || bindingStatus.isNullOrBlank()

    companion object {
        fun fromJson(payload: JSONObject, fallbackMissionId: String): MissionDeviceBindingStatus {
            // A missing business code defaults to 20000.
            val code = payload.optIntFlexibleOrNull(
                "__lucy_business_code",
                "端脑云任务状态查询响应",
            ) ?: 20000
            // A mission_id that is "0" or absent falls back to fallbackMissionId; a device_id of
            // "0" becomes null, which counts as waiting.
            return MissionDeviceBindingStatus(
                missionId = payload.optFlexibleStringOrNull("mission_id", "端脑云任务状态查询响应")
                    ?.takeUnless { it == "0" }
                    ?: fallbackMissionId,
                deviceId = payload.optFlexibleStringOrNull("device_id", "端脑云任务状态查询响应")
                    ?.takeUnless { it == "0" },
                bindingStatus = payload.optFlexibleStringOrNull("binding_status", "端脑云任务状态查询响应"),
                code = code,
            )
        }
    }
}
