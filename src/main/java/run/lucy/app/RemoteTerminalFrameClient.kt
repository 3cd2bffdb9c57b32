/*
 * Contract for sending one client envelope to a claimed device and getting back the list of host
 * envelopes; connectionTarget is null by default.
 */
package run.lucy.app

interface RemoteTerminalFrameClient {
    suspend fun sendTerminalFrame(
        device: ClaimedLucyDevice,
        bootstrap: LucyRuntimeBootstrap,
        requesterInstallId: String,
        envelope: RemoteTerminalClientEnvelope,
        connectionTarget: HermesConnectionTarget? = null,
    ): List<RemoteTerminalHostEnvelope>
}
