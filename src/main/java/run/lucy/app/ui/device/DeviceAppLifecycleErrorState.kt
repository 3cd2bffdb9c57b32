package run.lucy.app.ui.device

/**
 * The last lifecycle error the device reported for an app: its error code and message.
 */
data class DeviceAppLifecycleErrorState(
    val code: String,
    val message: String,
)
