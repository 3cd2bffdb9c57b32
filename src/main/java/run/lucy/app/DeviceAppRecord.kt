/*
 * Holds one app's package identity, state, source, allowed operations, health, grant review and
 * its last operation and error.
 */
package run.lucy.app

data class DeviceAppRecord(
    val packageId: String,
    val packageVersion: String,
    val appId: String,
    val displayName: String,
    val state: String,
    val source: String,
    val availableOperations: List<DeviceAppOperationDescriptor>,
    val health: DeviceAppHealthSummary?,
    val grantReview: DeviceAppGrantReview,
    val manifestPath: String,
    val lastOperation: String?,
    val lastError: DeviceAppLifecycleError?,
    val discoveredAtMilliseconds: Long?,
    val updatedAtMilliseconds: Long?,
)
