/*
 * Holds one check's ID, status, message and string metadata map.
 */
package run.lucy.app

data class DeviceAppHealthCheckResult(
    val checkId: String,
    val status: String,
    val message: String,
    val metadata: Map<String, String>,
)
