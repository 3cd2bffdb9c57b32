package run.lucy.app.ui.device

/** UI model for a capability grant requirement. */
data class DeviceAppGrantRequirementState(
    val grant: String,
    val appId: String,
    val capabilityId: String?,
    val reason: String,
)
