package run.lucy.app

/**
 * Fallback bridge used when no Android Iroh transport is available.
 * It never returns success; sending always throws HermesTransportUnavailableException.
 */
object MissingAndroidIrohBridge : AndroidIrohBridge {
    override suspend fun sendStream(
        intent: ConnectIntent,
        relayUrls: List<String>,
        payload: ByteArray,
        onFrame: (HermesAppFrame) -> Unit,
    ) {
        // The message differs by whether a ticket was supplied, separating a missing credential
        // from an unavailable transport.
        throw HermesTransportUnavailableException(
            if (!intent.ticket.isNullOrBlank()) {
                "设备连接不可用，无法连接已绑定设备。"
            } else {
                "设备连接凭证缺失，无法连接已绑定设备。"
            },
        )
    }
}
