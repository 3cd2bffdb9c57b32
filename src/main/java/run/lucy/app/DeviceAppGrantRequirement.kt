/*
 * Pairs a grant name with an app, an optional capability and a reason.
 */
package run.lucy.app

data class DeviceAppGrantRequirement(
    val grant: String,
    val appId: String,
    val capabilityId: String?,
    val reason: String,
)
