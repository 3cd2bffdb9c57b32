/*
 * Carries one reconciliation outcome: an optional claimed device, its optional registered match,
 * and a stale-clear flag.
 */
package run.lucy.app

data class ClaimedDeviceReconciliationResult(
    val claimedDevice: ClaimedLucyDevice?,
    val matchedRegisteredDevice: RegisteredLucyDevice?,
    val shouldClearStaleClaimedDevice: Boolean,
)
