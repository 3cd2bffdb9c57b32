package run.lucy.app.ui.device

/** Review decisions for capability grants: approved, required and denied. */
data class DeviceAppGrantReviewState(
    val approvedGrants: List<String> = emptyList(),
    val requiredGrants: List<DeviceAppGrantRequirementState> = emptyList(),
    val deniedGrants: List<String> = emptyList(),
)
