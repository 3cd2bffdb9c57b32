/*
 * Bundles a claimed device, its runtime bootstrap, the requester install id, an optional
 * connection target and a frame client, and derives a session key from them.
 */
package run.lucy.app.ui.device

import run.lucy.app.ClaimedLucyDevice
import run.lucy.app.HermesConnectionTarget
import run.lucy.app.LucyRuntimeBootstrap
import run.lucy.app.RemoteTerminalFrameClient

data class RemoteTerminalRuntime(
    val device: ClaimedLucyDevice,
    val bootstrap: LucyRuntimeBootstrap,
    val requesterInstallId: String,
    val connectionTarget: HermesConnectionTarget?,
    val client: RemoteTerminalFrameClient,
) {
    /**
     * Rebuilt on each read; peerId is null when there is no target or no intent.
     */
    val sessionKey: RemoteTerminalSessionKey
        get() =
            RemoteTerminalSessionKey(
                deviceId = device.controlDeviceId,
                accountId = bootstrap.accountId,
                controlBaseUrl = bootstrap.controlBaseUrl,
                requesterInstallId = requesterInstallId,
                peerId = connectionTarget?.intent?.peerId,
            )
}
