/*
 * Sends a payload to a connect intent over a stream and delivers replies through frame callbacks.
 * Only sendStream must be implemented. The policy overloads pass relayUrls down to the plain
 * methods, and raw streaming throws unless it is overridden.
 */
package run.lucy.app

interface AndroidIrohBridge {
    suspend fun sendStream(
        intent: ConnectIntent,
        relayUrls: List<String>,
        payload: ByteArray,
        onFrame: (HermesAppFrame) -> Unit,
    )

    suspend fun sendRawStream(
        intent: ConnectIntent,
        relayUrls: List<String>,
        payload: ByteArray,
        onFrame: (ByteArray) -> Unit,
    ) {
        // Bridges that only handle decoded frames fail raw uploads with this user-facing message.
        throw HermesTransportUnavailableException("附件上传暂时不可用，请稍后重试。")
    }

    suspend fun sendStreamWithPolicy(
        intent: ConnectIntent,
        relayPolicy: AndroidIrohRelayPolicy,
        payload: ByteArray,
        onFrame: (HermesAppFrame) -> Unit,
    ) {
        // Only relayUrls are passed on, so the fallback and direct-path flags are dropped unless
        // an implementation overrides this.
        sendStream(intent, relayPolicy.relayUrls, payload, onFrame)
    }

    suspend fun sendRawStreamWithPolicy(
        intent: ConnectIntent,
        relayPolicy: AndroidIrohRelayPolicy,
        payload: ByteArray,
        onFrame: (ByteArray) -> Unit,
    ) {
        sendRawStream(intent, relayPolicy.relayUrls, payload, onFrame)
    }

    suspend fun sendRawStreamWithPolicy(
        intent: ConnectIntent,
        relayPolicy: AndroidIrohRelayPolicy,
        payload: ByteArray,
        onFrame: (ByteArray) -> Unit,
        onTransportPath: (AndroidRealtimePath) -> Unit,
    ) {
        // The default implementation does not report the transport path.
        sendRawStreamWithPolicy(intent, relayPolicy, payload, onFrame)
    }
}
