/*
 * Represents the outcome of a provisioning run. It is either applied, with operation, hashes, an
 * optional config snapshot and text, or deferred pending restart, with a required message.
 */
package run.lucy.app

sealed class ModelProvisioningResult {
    data class Applied(
        val operationID: String?,
        val desiredHash: String?,
        val appliedHash: String?,
        val appliedConfig: HermesModelConfigSnapshot?,
        val text: String?,
    ) : ModelProvisioningResult()

    data class RestartDeferred(
        val message: String,
        val operationID: String? = null,
        val desiredHash: String? = null,
    ) : ModelProvisioningResult()
}
