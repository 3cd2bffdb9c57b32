/*
 * Sends one chat message to a claimed device through a Hermes chat client over a native Iroh
 * bridge, streams intermediate snapshots into the given channel and returns the snapshot that send
 * returns. The channel is closed whether send returns or throws, so a consumer iterating it ends
 * in both cases.
 */
package run.lucy.app

import kotlinx.coroutines.channels.Channel

internal suspend fun sendChatSnapshot(
    device: ClaimedLucyDevice,
    bootstrap: LucyRuntimeBootstrap,
    activity: MainActivity,
    text: String,
    backendThreadId: String,
    backendMessageId: String,
    threadTitle: String,
    agentName: String,
    modelId: String,
    attachments: List<HermesChatAttachment>,
    busyInputMode: BusyInputMode?,
    suppressBusyAck: Boolean,
    forceDirectOnly: Boolean,
    connectionTarget: HermesConnectionTarget?,
    snapshotChannel: Channel<HermesChatSnapshot>
): HermesChatSnapshot {
    // Exceptions from send still reach the caller once the finally block has run.
    return try {
        // A new client and bridge are built on each call.
        HermesChatClient(
            bridge = NativeAndroidIrohBridge()
        ).send(
            device = device,
            bootstrap = bootstrap,
            requesterInstallId = activity.requesterInstallId(),
            text = text,
            threadId = backendThreadId,
            messageId = backendMessageId,
            threadTitle = threadTitle,
            agentName = agentName,
            modelId = modelId,
            attachments = attachments,
            busyInputMode = busyInputMode,
            suppressBusyAck = suppressBusyAck,
            forceDirectOnly = forceDirectOnly,
            connectionTarget = connectionTarget,
            onSnapshot = { snapshotChannel.trySend(it) }
        )
    } finally {
        snapshotChannel.close()
    }
}
