package run.lucy.app.ui.device

/**
 * Private to this file, so nothing outside it can construct or read this confirmation state.
 */
private data class DeviceAppOperationConfirmationState(
    val appId: String,
    val appName: String,
    val operation: String,
    val operationTitle: String,
    val reason: String?,
)
