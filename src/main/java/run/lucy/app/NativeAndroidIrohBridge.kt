/*
 * Implements AndroidIrohBridge by routing every send variant into one native call that streams
 * frames back through a callback. The overloads that take a URL list wrap it in
 * AndroidIrohRelayPolicy. The JSON overloads decode each raw frame as UTF-8 JSON into a
 * HermesAppFrame. The five-argument raw method does the work: it checks the library loaded, trims
 * the ticket and passes ticket, peer id, relay JSON and payload to nativeSendStream. The library
 * is loaded once in the companion's initializer, and if that failed every entry point throws
 * HermesTransportUnavailableException instead of reaching native code.
 */
package run.lucy.app

import android.content.Context
import java.io.IOException
import org.json.JSONObject

class NativeAndroidIrohBridge : AndroidIrohBridge {
    override suspend fun sendStream(
        intent: ConnectIntent,
        relayUrls: List<String>,
        payload: ByteArray,
        onFrame: (HermesAppFrame) -> Unit,
    ) {
        sendStreamWithPolicy(
            intent = intent,
            relayPolicy = AndroidIrohRelayPolicy(relayUrls),
            payload = payload,
            onFrame = onFrame,
        )
    }

    override suspend fun sendStreamWithPolicy(
        intent: ConnectIntent,
        relayPolicy: AndroidIrohRelayPolicy,
        payload: ByteArray,
        onFrame: (HermesAppFrame) -> Unit,
    ) {
        // A frame that is not a JSON object makes the JSONObject constructor throw JSONException,
        // which is not one of the exception types converted below.
        sendRawStreamWithPolicy(
            intent = intent,
            relayPolicy = relayPolicy,
            payload = payload,
            onFrame = { frame ->
                onFrame(HermesAppFrame.fromJson(JSONObject(frame.toString(Charsets.UTF_8))))
            },
        )
    }

    override suspend fun sendRawStream(
        intent: ConnectIntent,
        relayUrls: List<String>,
        payload: ByteArray,
        onFrame: (ByteArray) -> Unit,
    ) {
        sendRawStreamWithPolicy(
            intent = intent,
            relayPolicy = AndroidIrohRelayPolicy(relayUrls),
            payload = payload,
            onFrame = onFrame,
        )
    }

    /**
     * Supplies a no-op path listener so callers that ignore transport paths share the single
     * implementation below.
     */
    override suspend fun sendRawStreamWithPolicy(
        intent: ConnectIntent,
        relayPolicy: AndroidIrohRelayPolicy,
        payload: ByteArray,
        onFrame: (ByteArray) -> Unit,
    ) = sendRawStreamWithPolicy(
        intent = intent,
        relayPolicy = relayPolicy,
        payload = payload,
        onFrame = onFrame,
        onTransportPath = {},
    )

    override suspend fun sendRawStreamWithPolicy(
        intent: ConnectIntent,
        relayPolicy: AndroidIrohRelayPolicy,
        payload: ByteArray,
        onFrame: (ByteArray) -> Unit,
        onTransportPath: (AndroidRealtimePath) -> Unit,
    ) {
        if (!isNativeLibraryLoaded) {
            throw HermesTransportUnavailableException("设备连接不可用，无法连接已绑定设备。请安装最新版本后重试。")
        }
        // A null ticket becomes empty and a whitespace-only one becomes blank, so both fail here
        // before any native call; only the trimmed value is sent.
        val ticket = intent.ticket?.trim().orEmpty()
        if (ticket.isBlank()) {
            throw HermesTransportUnavailableException("设备连接凭证缺失，无法连接已绑定设备。")
        }

        // Only IOException and UnsatisfiedLinkError are mapped to the transport exception;
        // UnsatisfiedLinkError covers a library that loaded but lacks the expected symbol, and any
        // other exception propagates unchanged.
        try {
            nativeSendStream(
                ticket = ticket,
                expectedPeerId = intent.peerId,
                relayUrlsJson = relayPolicy.toJsonString(),
                payload = payload,
                callback = object : FrameCallback {
                    override fun onFrame(frame: ByteArray) {
                        onFrame(frame)
                    }

                    override fun onTransportPath(path: String) {
                        // The native side reports the path as a wire string, converted here before
                        // reaching the caller.
                        onTransportPath(AndroidRealtimePath.fromWireValue(path))
                    }
                },
            )
        } catch (error: IOException) {
            throw HermesTransportUnavailableException(error.deviceConnectionUnavailableMessage())
        } catch (error: UnsatisfiedLinkError) {
            throw HermesTransportUnavailableException("设备连接不可用，无法连接已绑定设备。请安装最新版本后重试。")
        }
    }

    companion object {
        /**
         * runCatching absorbs the load failure so companion initialization never throws; the
         * outcome is kept only as this flag.
         */
        private val isNativeLibraryLoaded: Boolean = runCatching {
            System.loadLibrary("lucy_mobile_bridge")
        }.isSuccess

        @Throws(HermesTransportUnavailableException::class)
        internal fun initializeAndroidContext(context: Context) {
            if (!isNativeLibraryLoaded) {
                throw HermesTransportUnavailableException("设备连接不可用，无法连接已绑定设备。请安装最新版本后重试。")
            }
            // A throwaway instance is created because the external functions are instance members;
            // the application context is passed, not the caller's context.
            NativeAndroidIrohBridge().nativeInitializeAndroidContext(context.applicationContext)
        }

        @Throws(HermesTransportUnavailableException::class)
        internal fun smokeTestNativeCallback(payload: ByteArray): ByteArray {
            if (!isNativeLibraryLoaded) {
                throw HermesTransportUnavailableException("设备连接不可用，无法连接已绑定设备。请安装最新版本后重试。")
            }
            // Stays null unless native code invokes onFrame; if it is invoked more than once the
            // last frame is kept.
            var echoed: ByteArray? = null
            NativeAndroidIrohBridge().nativeSmokeEchoFrame(
                payload = payload,
                callback = object : FrameCallback {
                    override fun onFrame(frame: ByteArray) {
                        echoed = frame
                    }

                    override fun onTransportPath(path: String) = Unit
                },
            )
            return echoed ?: throw HermesTransportUnavailableException("设备连接自检没有返回响应。")
        }

        // After a successful callback round-trip this always ends with the missing-ticket error.
        @Throws(HermesTransportUnavailableException::class)
        internal suspend fun smokeTestNativeEntrypoint() {
            val payload = "native-entrypoint".toByteArray(Charsets.UTF_8)
            smokeTestNativeCallback(payload)
            throw HermesTransportUnavailableException("设备连接凭证缺失，无法连接已绑定设备。")
        }
    }

    /**
     * Implemented on the Kotlin side and handed to native code, which calls onFrame per received
     * frame and onTransportPath with the path's wire value.
     */
    interface FrameCallback {
        fun onFrame(frame: ByteArray)

        fun onTransportPath(path: String)
    }

    private external fun nativeInitializeAndroidContext(context: Context): Int

    private external fun nativeSendStream(
        ticket: String,
        expectedPeerId: String,
        relayUrlsJson: String,
        payload: ByteArray,
        callback: FrameCallback,
    ): Int

    private external fun nativeSmokeEchoFrame(
        payload: ByteArray,
        callback: FrameCallback,
    ): Int

}
