package run.lucy.app.ui.device

/** One health check result. */
data class DeviceAppHealthCheckState(
    val checkId: String,
    val status: String,
    val message: String,
    val metadata: Map<String, String> = emptyMap(),
)
