/*
 * Data-class equality makes two keys equal only when all five fields match.
 */
package run.lucy.app.ui.device

data class RemoteTerminalSessionKey(
    val deviceId: String,
    val accountId: String?,
    val controlBaseUrl: String?,
    val requesterInstallId: String,
    val peerId: String?,
)
