package run.lucy.app

import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class MediaDataPlaneClient(
    private val messageTimeoutMs: Long = 8_000L,
    private val webSocketFactory: WebSocketFactory = OkHttpRealtimeWebSocketFactory(),
    private val transportPathObserver: (AndroidRealtimePath) -> Unit = {}
) {
    suspend fun runSpeedTest(
        intent: ConnectIntent,
        relayUrls: List<String>
    ): DeviceNetworkSpeedProbeResult = withContext(Dispatchers.IO) {
        try {
            var capabilityPath: AndroidRealtimePath = AndroidRealtimePath.Unknown
            // Each probe reports the path it used, so after all five probes capabilityPath holds
            // the path seen by the last one, not the first.
            val observePath = { path: AndroidRealtimePath ->
                capabilityPath = path
                transportPathObserver(path)
            }
            val capabilitySamples = ArrayList<Double>()
            // Three empty round trips are averaged into the latency figure, so one slow sample
            // moves it by only a third.
            repeat(3) {
                val startedAtNanos = System.nanoTime()
                sendSpeedProbe(
                    intent = intent,
                    relayUrls = relayUrls,
                    requestBody = byteArrayOf(),
                    responseByteCount = 0,
                    onPathChanged = observePath
                )
                capabilitySamples.add(elapsedMilliseconds(startedAtNanos))
            }

            // The upload body is deterministic, so every run sends the same 32768 bytes and upload
            // results stay comparable.
            val uploadBody = deterministicSpeedPayload(32768)
            val uploadStartedAtNanos = System.nanoTime()
            sendSpeedProbe(intent, relayUrls, uploadBody, 0, observePath)
            val uploadSeconds = max(
                elapsedSeconds(uploadStartedAtNanos),
                0.001
            )

            val downloadStartedAtNanos = System.nanoTime()
            sendSpeedProbe(
                intent = intent,
                relayUrls = relayUrls,
                requestBody = byteArrayOf(),
                responseByteCount = 524288,
                onPathChanged = observePath
            )
            // The 1 ms floor keeps the rate finite when a probe finishes within timer resolution;
            // 524288 bytes over 0.5 s gives about 8.4 Mbps if megabitsPerSecond counts 8 bits per
            // byte and 10^6 bits per megabit.
            val downloadSeconds = max(
                elapsedSeconds(downloadStartedAtNanos),
                0.001
            )

            DeviceNetworkSpeedProbeResult(
                capabilityPath = capabilityPath,
                capabilityLatencyMs = capabilitySamples.average(),
                uploadMbps = megabitsPerSecond(
                    32768,
                    uploadSeconds
                ),
                downloadMbps = megabitsPerSecond(
                    524288,
                    downloadSeconds
                ),
                uploadBytes = 32768,
                downloadBytes = 524288
            )
        } catch (error: HermesTransportUnavailableException) {
            // Transport-unavailable errors pass through unchanged so callers still see their
            // original message; only parse and argument failures are mapped to the speed-test
            // error below.
            throw error
        } catch (_: JSONException) {
            throw speedTestUnavailable()
        } catch (_: IllegalArgumentException) {
            throw speedTestUnavailable()
        }
    }

    suspend fun fetchDeviceInfo(
        intent: ConnectIntent,
        relayUrls: List<String>
    ): DeviceInfoSnapshot = withContext(Dispatchers.IO) {
        try {
            val response = sendJsonRequest(
                intent = intent,
                relayUrls = relayUrls,
                action = "device.info",
                payload = JSONObject(),
                unavailableMessage = "设备系统信息暂时不可用，请稍后重试。"
            )
            // A response without a "payload" object throws JSONException, which is reported as
            // device info being unavailable.
            deviceInfoFromJson(response.getJSONObject("payload"))
        } catch (error: HermesTransportUnavailableException) {
            throw error
        } catch (_: JSONException) {
            throw deviceInfoUnavailable()
        } catch (_: IllegalArgumentException) {
            throw deviceInfoUnavailable()
        }
    }
}
