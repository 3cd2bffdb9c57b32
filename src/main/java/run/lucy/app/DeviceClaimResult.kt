/*
 * Bundles a claimed device with its runtime bootstrap and an optional expiry in milliseconds.
 */
package run.lucy.app

data class DeviceClaimResult(
    val claimedDevice: ClaimedLucyDevice,
    val runtimeBootstrap: LucyRuntimeBootstrap,
    val expiresAtMilliseconds: Long?,
)
