package run.lucy.app.ui.device

/** App health state with its individual checks. */
data class DeviceAppHealthState(
    val status: String,
    val message: String,
    val checks: List<DeviceAppHealthCheckState> = emptyList(),
    val checkedAtMilliseconds: Long? = null,
)
