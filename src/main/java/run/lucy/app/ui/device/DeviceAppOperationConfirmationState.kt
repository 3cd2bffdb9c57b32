package run.lucy.app.ui.device

/**
 * A destructive app operation waiting for the user to confirm it.
 */
internal data class DeviceAppOperationConfirmationState(
    val appId: String,
    val appName: String,
    val operation: String,
    val operationTitle: String,
    val reason: String?,
)
