/*
 * Sends the phone's account-binding state to the connected device over Bluetooth GATT and waits
 * until the device confirms it. syncBindingState first checks the link and the two pairing
 * characteristics, then builds a JSON command tagged with a fresh sync request id and checks its
 * size against a write limit. It then queues the write and polls the pairing state until
 * bindingStateMatches sees that id. lastErrorMessage is shared with the write's failure callback,
 * so it is cleared before each attempt and each pause; otherwise an old error would end a new
 * attempt early.
 */
package run.lucy.app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID
import org.json.JSONObject

// Binding-state sync flow: checks the Bluetooth link, builds and writes the sync
// payload, then waits for the device to confirm the binding state.
//
// Members used here, declared elsewhere in the class:
//   var lastErrorMessage: String?
//   var lastActionMessage: String? (private set)
//   val pairingState: LucyBluetoothPairingState?
//   val bindInfo: LucyBluetoothBindInfo?
//   val hasActiveConnection: Boolean
//   fun refreshPairingState()
//   private fun enqueueGattOperation(operation: LucyBluetoothGattOperation): Boolean
//   private fun writeTypeForCharacteristic(characteristic: BluetoothGattCharacteristic): Int
//   private fun bindingStateMatches(bound: Boolean, accountID: String?, syncRequestID: String?): Boolean
class LucyBluetoothProvisioningStore {
    private var activeGatt: BluetoothGatt? = null
    private val discoveredCharacteristics: SnapshotStateMap<UUID, BluetoothGattCharacteristic> = mutableStateMapOf()
    /**
     * A value of 20 or less counts as unknown: the size check below then uses 509 instead.
     */
    private var attPayloadLimit = 20

    suspend fun syncBindingState(
        bound: Boolean,
        accountID: String?,
        deviceID: String?,
        boundAtMilliseconds: Long?,
        recoverySecretSHA256: String? = null,
        timeoutMilliseconds: Long = 12_000L,
        writeAttemptCount: Int = 3
    ): LucyBluetoothBindingStateSyncResult {
        val recoverySecretPresent = !recoverySecretSHA256.isNullOrBlank()
        logBindingFlowInfo(
            "绑定账号后同步设备本地绑定状态开始：bound=$bound account_id=$accountID device_id=$deviceID bound_at_ms=$boundAtMilliseconds recovery_secret_sha256_present=$recoverySecretPresent"
        )
        val gatt = activeGatt
        // Both are required: a stored gatt without a live connection also fails here, before
        // anything is written.
        if (gatt == null || !hasActiveConnection) {
            val message = "请先通过蓝牙连接这台设备，再同步绑定状态。"
            logBindingFlowWarning("绑定账号后同步设备本地绑定状态失败：蓝牙未连接。")
            return LucyBluetoothBindingStateSyncResult.Failed(message = message)
        }
        val command = discoveredCharacteristics[LucyBluetoothGATTProfile.pairingCommandCharacteristicUUID]
        val state = discoveredCharacteristics[LucyBluetoothGATTProfile.pairingStateCharacteristicUUID]
        if (command == null || state == null) {
            val message = "当前蓝牙设备不支持绑定状态同步，请升级设备端配网服务。"
            logBindingFlowWarning(
                "绑定账号后同步设备本地绑定状态失败：pairing_command_present=${command != null} pairing_state_present=${state != null}"
            )
            return LucyBluetoothBindingStateSyncResult.Failed(message = message)
        }
        // A blank or whitespace-only id is left out of the payload. Otherwise it is sent under
        // both account_id and user_id.
        val cleanAccountID = accountID?.trim()?.takeIf { it.isNotEmpty() }
        // One id per call, reused by every retry, so only a confirmation carrying this id counts
        // as success.
        val cleanSyncRequestID = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("action", "sync_binding_state")
            .put("bound", bound)
            .put("sync_request_id", cleanSyncRequestID)
        cleanAccountID?.let {
            payload.put("account_id", it)
            payload.put("user_id", it)
        }
        val cleanDeviceID = deviceID?.trim()?.takeIf { it.isNotEmpty() }
        cleanDeviceID?.let { payload.put("device_id", it) }
        boundAtMilliseconds?.let { payload.put("bound_at_ms", it) }
        recoverySecretSHA256?.trim()?.takeIf { it.isNotEmpty() }?.let {
            payload.put("recovery_secret_sha256", it)
        }
        val bytes = payload.toString().toByteArray(Charsets.UTF_8)
        // For example, a stored 185 is used as is, while the default 20 becomes 509.
        val attLimit = attPayloadLimit.takeIf { it > 20 } ?: 509
        val commandWriteType = writeTypeForCharacteristic(command)
        // Writes without response get half the limit. With the 509 fallback, that is 254 bytes
        // after integer division.
        val maxPayloadSize = if (commandWriteType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            attLimit / 2
        } else {
            attLimit
        }
        if (bytes.size > maxPayloadSize) {
            logBindingFlowError("绑定账号后同步设备本地绑定状态失败：payload_bytes=${bytes.size} limit=$maxPayloadSize")
            return LucyBluetoothBindingStateSyncResult.Failed(
                message = "蓝牙绑定状态同步请求超过当前连接写入上限，请重新连接设备后重试。"
            )
        }
        // A count of zero or less still gives one attempt.
        val attempts = writeAttemptCount.coerceAtLeast(1)
        var lastFailureMessage: String? = null
        repeat(attempts) { index ->
            lastErrorMessage = null
            // A false result means the write was not queued. An error set by the callback is
            // preferred over the generic text.
            if (!enqueueGattOperation(LucyBluetoothGattOperation.Write(command, bytes) {
                lastErrorMessage = "无法写入蓝牙绑定状态同步。"
            })) {
                lastFailureMessage = lastErrorMessage ?: "无法写入蓝牙绑定状态同步。"
                logBindingFlowWarning("绑定账号后同步设备本地绑定状态第 ${index + 1}/$attempts 次写入未入队：$lastFailureMessage")
                if (index < attempts - 1) {
                    lastErrorMessage = null
                    // The pause grows per attempt: 250 ms after the first, 500 ms after the
                    // second. No pause follows the last attempt.
                    kotlinx.coroutines.delay(250L * (index + 1))
                }
                return@repeat
            }
            logBindingFlowInfo("绑定账号后同步设备本地绑定状态第 ${index + 1}/$attempts 次写入已入队：sync_request_id=$cleanSyncRequestID")
            // Each attempt gets its own full window of at least 1 ms, measured from when its write
            // was queued.
            val deadline = System.currentTimeMillis() + timeoutMilliseconds.coerceAtLeast(1L)
            // Set when the device reports an error while waiting for confirmation.
            var receivedFailure = false
            while (System.currentTimeMillis() < deadline) {
                // The state is refreshed and then checked after 200 ms. The last check can
                // therefore land up to one delay past the deadline.
                refreshPairingState()
                kotlinx.coroutines.delay(200)
                if (bindingStateMatches(bound, cleanAccountID, cleanSyncRequestID)) {
                    lastErrorMessage = null
                    lastActionMessage = if (bound) "设备本地绑定状态已同步" else "设备本地绑定状态已清除"
                    logBindingFlowInfo(
                        "绑定账号后同步设备本地绑定状态成功：sync_request_id=$cleanSyncRequestID pairing_state_bind_info=${pairingState?.bindInfo?.let { bindingFlowDescription(it) }}"
                    )
                    return LucyBluetoothBindingStateSyncResult.Synced
                }
                // Any non-blank error that appears while waiting ends this attempt early and
                // becomes its failure reason.
                lastErrorMessage?.takeIf { it.isNotBlank() }?.let {
                    lastFailureMessage = it
                    receivedFailure = true
                }
                if (receivedFailure) break
            }
            // The timeout text is used only when no error was seen, so a device-reported error is
            // not overwritten.
            if (!receivedFailure) {
                lastFailureMessage = "等待设备确认本机绑定状态超时，请确认仍连接着这台设备。"
            }
            if (index < attempts - 1) {
                lastErrorMessage = null
                kotlinx.coroutines.delay(250L * (index + 1))
            }
        }
        // The message from the last attempt wins, and earlier failures are only logged.
        val message = lastFailureMessage ?: "等待设备确认本机绑定状态超时，请确认仍连接着这台设备。"
        logBindingFlowWarning("绑定账号后同步设备本地绑定状态失败：$message")
        return LucyBluetoothBindingStateSyncResult.Failed(message = message)
    }

}
