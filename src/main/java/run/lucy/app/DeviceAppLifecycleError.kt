package run.lucy.app

/**
 * The last lifecycle failure a device reports for one app.
 */
data class DeviceAppLifecycleError(
    val code: String,
    val message: String,
)
