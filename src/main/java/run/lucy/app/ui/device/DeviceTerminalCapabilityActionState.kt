package run.lucy.app.ui.device

/**
 * State of a request that turns the device's remote terminal capability on or off: targetEnabled
 * is the value asked for while loading, and the messages hold the last result.
 */
data class DeviceTerminalCapabilityActionState(
    val loading: Boolean = false,
    val targetEnabled: Boolean? = null,
    val errorMessage: String? = null,
    val successMessage: String? = null,
)
