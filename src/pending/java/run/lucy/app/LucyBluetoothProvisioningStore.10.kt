/*
 * Handles emergency terminal traffic over Bluetooth. It splits outgoing data into JSON chunk
 * frames that fit a payload limit and rebuilds incoming chunked results. It also polls for results
 * and network status on timed coroutine schedules. Incoming chunks gather per transfer id until a
 * final chunk completes a gap-free sequence, and the joined bytes then go back through the same
 * handler as a whole payload. Each refresh or timeout job is held in a field, so scheduling again
 * cancels the earlier one, and a decoded result cancels any pending result refreshes.
 */
package run.lucy.app

import java.util.Base64
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class LucyBluetoothProvisioningStore(
    private val scope: CoroutineScope
) {
    private var onEmergencyTerminalResult: ((LucyBluetoothEmergencyTerminalResult) -> Unit)? = null
    private var pendingEmergencyTerminalWriteRequestID: String? = null
    private var pendingEmergencyTerminalWriteTimeoutJob: Job? = null
    private var pendingEmergencyTerminalResultRefreshJob: Job? = null
    private var pendingNetworkStatusRefreshJob: Job? = null
    /**
     * Partial incoming transfers keyed by chunk id; an entry leaves when it assembles or after 30
     * s without a new chunk.
     */
    private val emergencyTerminalChunkAssemblies = mutableMapOf<String, EmergencyTerminalChunkAssembly>()
    /**
     * Returns the data unsplit when it fits, otherwise one frame per chunk, or null if even the
     * smallest chunk cannot fit. Limits below 16 are raised to 16. Each chunk starts at half the
     * limit and shrinks by a quarter until its frame fits, for example 100 → 75 → 57 raw bytes.
     */
    private fun emergencyTerminalWriteFrames(data: ByteArray, payloadLimit: Int): List<ByteArray>? {
        val safePayloadLimit = payloadLimit.coerceAtLeast(16)
        if (data.size <= safePayloadLimit) return listOf(data)

        // Split into JSON frames, shrinking the raw chunk until the encoded frame fits the payload limit.
        val transferId = UUID.randomUUID().toString().replace("-", "").lowercase()
        val frames = mutableListOf<ByteArray>()
        var offset = 0
        var sequence = 0
        val rawChunkLimit = 16

        while (offset < data.size) {
            val remaining = data.size - offset
            val minimumRawLimit = minOf(rawChunkLimit, remaining)
            // Half the limit leaves room for Base64 growth (4 bytes per 3) and the JSON keys.
            var rawLimit = minOf(remaining, maxOf(minimumRawLimit, safePayloadLimit / 2))
            var frame: ByteArray? = null

            while (rawLimit >= minimumRawLimit) {
                val endExclusive = minOf(offset + rawLimit, data.size)
                val chunkData = data.copyOfRange(offset, endExclusive)
                val encoded = JSONObject()
                    .put("t", "cw")
                    .put("id", transferId)
                    .put("s", sequence)
                    .put("e", endExclusive == data.size)
                    .put("d", Base64.getEncoder().encodeToString(chunkData))
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                if (encoded.size <= safePayloadLimit) {
                    frame = encoded
                    break
                }
                // Once the smallest size has been tried there is nothing left to shrink to, and
                // without this break the loop would never end.
                if (rawLimit == minimumRawLimit) break
                rawLimit = maxOf(minimumRawLimit, rawLimit - maxOf(1, rawLimit / 4))
            }

            val selectedFrame = frame ?: return null
            // The chunk length is recomputed from the rawLimit that produced the fitting frame,
            // because endExclusive exists only inside the inner loop.
            val rawChunkSize = minOf(offset + rawLimit, data.size) - offset
            offset += rawChunkSize
            frames.add(selectedFrame)
            sequence += 1
        }
        return frames
    }

    /**
     * Type "c" chunks are stored by sequence. Assembly is tried only when the final chunk arrives,
     * so if earlier chunks arrive after it, the entry waits until it is pruned. Assembled bytes
     * are handled again as an ordinary payload.
     */
    private fun handleEmergencyTerminalPayload(data: ByteArray) {
        val rawPayload = data.toString(Charsets.UTF_8).trim()
        val chunk = decodeEmergencyTerminalResultChunk(rawPayload)
        if (chunk != null && chunk.type == "c") {
            val assembly = emergencyTerminalChunkAssemblies.getOrPut(chunk.id) { EmergencyTerminalChunkAssembly() }
            assembly.updatedAtMs = System.currentTimeMillis()
            assembly.chunks[chunk.sequence] = chunk.data
            if (chunk.isFinal) {
                val assembledData = assembledChunkData(assembly, chunk.sequence)
                if (assembledData != null) {
                    emergencyTerminalChunkAssemblies.remove(chunk.id)
                    lastEmergencyTerminalResultPayload = assembledData.toString(Charsets.UTF_8)
                    handleEmergencyTerminalPayload(assembledData)
                    return
                }
            }
            pruneEmergencyTerminalChunkAssemblies()
            return
        }

        // The decoded result is stored even when null, which clears any earlier result.
        val result = decodeEmergencyTerminalResult(rawPayload)
        emergencyTerminalResult = result
        if (result != null) {
            onEmergencyTerminalResult?.invoke(result)
            cancelEmergencyTerminalResultRefreshes()
        }
    }

    /**
     * Joins sequences 0 through finalSequence in order and returns null on any gap. For example,
     * with final 2 and only chunks 0 and 2 present, the result is null.
     */
    private fun assembledChunkData(assembly: EmergencyTerminalChunkAssembly, finalSequence: Int): ByteArray? {
        if (finalSequence < 0) return null
        val parts = (0..finalSequence).map { sequence -> assembly.chunks[sequence] ?: return null }
        return parts.fold(ByteArray(0)) { acc, next -> acc + next }
    }

    private fun pruneEmergencyTerminalChunkAssemblies() {
        val expiredBefore = System.currentTimeMillis() - 30_000L
        emergencyTerminalChunkAssemblies
            .filterValues { it.updatedAtMs <= expiredBefore }
            .keys
            .forEach { emergencyTerminalChunkAssemblies.remove(it) }
    }

    /**
     * Polls every 120 ms for up to 15 s. A result without a command matches any command that has
     * the same request id.
     */
    private suspend fun awaitEmergencyTerminalResult(requestID: String, command: String): LucyBluetoothEmergencyTerminalResult? {
        val deadline = System.currentTimeMillis() + 15_000L
        while (System.currentTimeMillis() < deadline) {
            val result = emergencyTerminalResult
            if (result?.requestID == requestID && (result.command == null || result.command == command)) {
                return result
            }
            delay(120)
        }
        return null
    }

    /**
     * The delays run one after another, so refreshes happen about 400, 1600, 4100 and 9100 ms
     * after scheduling.
     */
    private fun scheduleEmergencyTerminalResultRefreshes() {
        pendingEmergencyTerminalResultRefreshJob?.cancel()
        pendingEmergencyTerminalResultRefreshJob = scope.launch {
            listOf(400L, 1200L, 2500L, 5000L).forEach { delayMs ->
                delay(delayMs)
                refreshEmergencyTerminalResult()
            }
            pendingEmergencyTerminalResultRefreshJob = null
        }
    }

    private fun cancelEmergencyTerminalResultRefreshes() {
        pendingEmergencyTerminalResultRefreshJob?.cancel()
        pendingEmergencyTerminalResultRefreshJob = null
    }

    /**
     * Status refreshes happen at about 500, 2000, 5000 and 11000 ms. Bind info is refreshed only
     * when it is supported, the device reads as online, and
     * lucyBluetoothShouldContinueBindInfoRefresh allows it.
     */
    private fun scheduleNetworkStatusRefreshes() {
        pendingNetworkStatusRefreshJob?.cancel()
        pendingNetworkStatusRefreshJob = scope.launch {
            listOf(500L, 1500L, 3000L, 6000L).forEach { delayMs ->
                delay(delayMs)
                refreshNetworkStatus()
                if (supportsBindInfo) {
                    val bindInfo = bindInfo
                    if ((bindInfo?.networkStatus.equals("online", ignoreCase = true) || isDeviceOnlineForBinding(networkStatus)) && lucyBluetoothShouldContinueBindInfoRefresh(bindInfo)) {
                        refreshBindInfo()
                    }
                }
            }
            pendingNetworkStatusRefreshJob = null
        }
    }

    private fun cancelNetworkStatusRefreshes() {
        pendingNetworkStatusRefreshJob?.cancel()
        pendingNetworkStatusRefreshJob = null
    }

    /**
     * After 8 s the write fails only if this request id is still the pending one, so an old timer
     * never fails a newer write.
     */
    private fun scheduleEmergencyTerminalWriteTimeout(requestID: String) {
        pendingEmergencyTerminalWriteTimeoutJob?.cancel()
        pendingEmergencyTerminalWriteTimeoutJob = scope.launch {
            delay(8_000L)
            if (pendingEmergencyTerminalWriteRequestID == requestID) {
                failEmergencyTerminalWrite(requestID, "蓝牙写入没有收到确认，请重新连接设备。")
            }
        }
    }

    /**
     * Called once a write is confirmed, so the pending timeout no longer fires.
     */
    private fun cancelEmergencyTerminalWriteTimeout() {
        pendingEmergencyTerminalWriteTimeoutJob?.cancel()
        pendingEmergencyTerminalWriteTimeoutJob = null
    }
}
