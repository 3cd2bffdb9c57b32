/*
 * Models the two outcomes of a provisioning call: the change was applied, or it is waiting on a
 * restart. Both carry the platform and an optional config snapshot.
 */
package run.lucy.app

sealed class HermesPlatformProvisioningResult {
    data class Applied(
        val platform: HermesPlatformKind,
        val action: String?,
        val snapshot: HermesPlatformConfigSnapshot?,
        val text: String?,
        val qrLogin: HermesPlatformQrLoginState? = null,
        val restartStatus: String? = null,
        val weixinQrStatus: HermesPlatformQrLoginStatus? = null
    ) : HermesPlatformProvisioningResult()

    /**
     * Unlike Applied, this carries a required message instead of nullable text and action.
     */
    data class RestartPending(
        val platform: HermesPlatformKind,
        val message: String,
        val snapshot: HermesPlatformConfigSnapshot?,
        val qrLogin: HermesPlatformQrLoginState? = null,
        val restartStatus: String? = null
    ) : HermesPlatformProvisioningResult()
}
