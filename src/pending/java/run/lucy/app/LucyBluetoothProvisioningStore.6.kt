/*
 * Sends emergency-terminal commands and characteristic reads to a Bluetooth LE device. Each
 * command method builds a JSON object keyed by "action" and passes it, with a request ID, to
 * writeEmergencyTerminalPayload; the Boolean it returns only says whether that hand-off succeeded.
 * Replies arrive separately and are matched by request ID through awaitEmergencyTerminalResult.
 * Auto-setup chains these steps: validate the authorization, query the owner state, then register
 * this phone's key with a per-device PIN. The refresh methods look up a discovered characteristic
 * by UUID and queue a GATT read, reporting refusals through lastErrorMessage rather than a return
 * value.
 */
package run.lucy.app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Every refresh looks up discoveredCharacteristics by UUID, so a read can only be queued once the
 * matching characteristic is in this map.
 */
class LucyBluetoothProvisioningStore(
    private val discoveredCharacteristics: SnapshotStateMap<UUID, BluetoothGattCharacteristic>,
    private val identityStore: LucyBluetoothTerminalIdentityStore,
) {
    companion object

    /**
     * Only checked for presence here: refreshPairingState and refreshWiFiScan refuse to queue a
     * read while it is null.
     */
    private var activeGatt: BluetoothGatt? = null

    /**
     * A fresh request ID is generated for each call unless the caller supplies one to wait on.
     */
    fun requestTerminalOwnerState(requestID: String = makeEmergencyTerminalRequestID()): Boolean {
        val payload = JSONObject()
            .put("action", "terminal_owner_state")
        return writeEmergencyTerminalPayload(payload, requestID)
    }

    fun setupTerminalOwner(
        pin: String,
        identity: LucyBluetoothTerminalIdentity,
        userID: String? = null,
        requestID: String,
    ): Boolean {
        val payload = JSONObject()
            .put("action", "setup_terminal_owner")
            .put("pin", pin)
            .put("public_key_x963_base64", identity.publicKeyX963Base64)
            .put("client_label", "Android")
        // user_id is sent only when something remains after trimming. For example, " abc " is sent
        // as "abc", and "  " leaves the key out.
        userID?.trim()?.takeIf { it.isNotEmpty() }?.let {
            payload.put("user_id", it)
        }
        return writeEmergencyTerminalPayload(payload, requestID)
    }

    fun requestTerminalChallenge(requestID: String): Boolean {
        val payload = JSONObject()
            .put("action", "request_terminal_challenge")
        return writeEmergencyTerminalPayload(payload, requestID)
    }

    /**
     * The owner ID, challenge, timestamp and signature are forwarded exactly as the caller
     * prepared them. Nothing here computes or checks them.
     */
    @Throws(JSONException::class)
    fun runShellCommand(
        command: String,
        ownerID: String,
        challenge: String,
        timestampMs: Long,
        signatureBase64: String,
        requestID: String,
    ): Boolean {
        val payload = JSONObject()
            .put("action", "run_shell_command")
            .put("command", command)
            .put("owner_id", ownerID)
            .put("challenge", challenge)
            .put("timestamp_ms", timestampMs)
            .put("signature_base64", signatureBase64)
        return writeEmergencyTerminalPayload(payload, requestID)
    }

    suspend fun autoSetupEmergencyTerminalIfNeeded(
        authorization: LucyBluetoothEmergencyTerminalSetupAuthorization,
    ): LucyBluetoothEmergencyTerminalAutoSetupResult {
        val result = performAutoSetupEmergencyTerminalIfNeeded(authorization)
        // lastActionMessage changes only when the result carries a message, so a result without
        // one leaves the earlier message in place.
        result.actionMessage?.let { lastActionMessage = it }
        return result
    }

    private suspend fun performAutoSetupEmergencyTerminalIfNeeded(
        authorization: LucyBluetoothEmergencyTerminalSetupAuthorization,
    ): LucyBluetoothEmergencyTerminalAutoSetupResult {
        authorization.validationFailure(
            info = deviceInfo,
            pairingState = pairingState,
            permissionReady = supportsEmergencyTerminal,
        )?.let { failure ->
            // 有配对或设备白名单约束时视为拦截，否则只是暂不可用。
            return if (authorization.requiresLocalPairing || authorization.allowedDeviceIDs.isNotEmpty()) {
                LucyBluetoothEmergencyTerminalAutoSetupResult.Blocked(failure)
            } else {
                LucyBluetoothEmergencyTerminalAutoSetupResult.Unavailable(failure)
            }
        }
        // The shell permission is checked only after authorization validation has passed, so
        // validation failures take precedence.
        if (!supportsShellTerminal) {
            return LucyBluetoothEmergencyTerminalAutoSetupResult.Blocked("没有蓝牙 Shell 终端权限。")
        }
        // A blank device ID counts as "not read yet". It is needed later because the setup PIN is
        // obtained per device.
        val deviceID = deviceInfo?.deviceID?.trim()?.takeIf { it.isNotEmpty() }
            ?: return LucyBluetoothEmergencyTerminalAutoSetupResult.Unavailable("还没有读取到蓝牙设备信息。")
        // The identity is loaded before contacting the device so its ownerID can be compared with
        // the owner the device reports.
        val identity = runCatching { identityStore.ensureIdentity() }.getOrElse { error ->
            return LucyBluetoothEmergencyTerminalAutoSetupResult.Failed(error.message.orEmpty())
        }
        val stateRequestID = makeEmergencyTerminalRequestID()
        if (!requestTerminalOwnerState(requestID = stateRequestID)) {
            // A false return means the write was never dispatched, so whatever lastErrorMessage
            // was set to is preferred over the generic text.
            return LucyBluetoothEmergencyTerminalAutoSetupResult.Failed(lastErrorMessage ?: "无法读取本机应急终端授权状态。")
        }
        // Waits for the reply with this request ID. A null means no reply arrived.
        val ownerState = awaitEmergencyTerminalResult(stateRequestID, "terminal_owner_state")
            ?: return LucyBluetoothEmergencyTerminalAutoSetupResult.Failed("设备没有返回 terminal_owner_state 结果。")
        // Only an explicit true counts as configured. A null ownerConfigured falls through to
        // setup.
        if (ownerState.ownerConfigured == true) {
            val existingOwnerID = ownerState.ownerID
            // A blank owner ID reported by the device is accepted as ours and returned as
            // AlreadyConfigured.
            if (!existingOwnerID.isNullOrBlank() && existingOwnerID != identity.ownerID) {
                return LucyBluetoothEmergencyTerminalAutoSetupResult.Blocked("这台设备的蓝牙 Shell 已绑定到另一台手机。")
            }
            return LucyBluetoothEmergencyTerminalAutoSetupResult.AlreadyConfigured(ownerState.ownerID)
        }

        val pin = runCatching { identityStore.ensureSetupPIN(deviceID) }.getOrElse { error ->
            return LucyBluetoothEmergencyTerminalAutoSetupResult.Failed(error.message.orEmpty())
        }
        val setupRequestID = makeEmergencyTerminalRequestID()
        // With no required user ID in the authorization, the phone's own ownerID is sent as
        // user_id.
        val requiredUserID = authorization.requiredUserID ?: identity.ownerID
        if (!setupTerminalOwner(pin, identity, requiredUserID, setupRequestID)) {
            return LucyBluetoothEmergencyTerminalAutoSetupResult.Failed(lastErrorMessage ?: "无法写入本机应急终端授权。")
        }
        // The reply kind is "terminal_setup", which differs from the "setup_terminal_owner" action
        // that was written.
        val result = awaitEmergencyTerminalResult(setupRequestID, "terminal_setup")
            ?: return LucyBluetoothEmergencyTerminalAutoSetupResult.Failed("设备没有返回 terminal_setup 结果。")
        return if (result.ok) {
            LucyBluetoothEmergencyTerminalAutoSetupResult.Configured(result.ownerID)
        } else {
            LucyBluetoothEmergencyTerminalAutoSetupResult.Failed(result.message ?: "设备拒绝本机应急终端授权。")
        }
    }

    /**
     * Unlike the device-info and network reads, this requires activeGatt to be set rather than
     * hasActiveConnection.
     */
    fun refreshPairingState() {
        val characteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.pairingStateCharacteristicUUID]
        val gatt = activeGatt
        if (characteristic == null || gatt == null) {
            lastErrorMessage = "当前设备还没有 pairing 状态。"
            return
        }
        // The error is cleared before queuing, so a stale message does not outlive a read that was
        // accepted. The read's result is handled elsewhere.
        lastErrorMessage = null
        enqueueGattOperation(LucyBluetoothGattOperation.Read(characteristic))
    }

    fun refreshDeviceInfo() {
        val characteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.deviceInfoCharacteristicUUID]
        if (characteristic == null || !hasActiveConnection) {
            lastErrorMessage = "当前设备还没有设备信息。"
            return
        }
        lastErrorMessage = null
        enqueueGattOperation(LucyBluetoothGattOperation.Read(characteristic))
    }

    fun refreshNetworkStatus() {
        val characteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.networkStatusCharacteristicUUID]
        if (characteristic == null || !hasActiveConnection) {
            lastErrorMessage = "当前设备还没有网络状态。"
            logBindingFlowWarning(
                "读取网络状态跳过：characteristic_present=${characteristic != null} has_active_connection=$hasActiveConnection"
            )
            return
        }
        lastErrorMessage = null
        logBindingFlowDebug("读取网络状态：network_status GATT read 入队。")
        enqueueGattOperation(LucyBluetoothGattOperation.Read(characteristic))
    }

    fun refreshWiFiScan() {
        val characteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.wifiScanCharacteristicUUID]
        val gatt = activeGatt
        // The full state is logged before any check, so a later failure log can be compared with
        // what was seen at entry.
        logBindingFlowInfo(
            "扫描 Wi-Fi 开始：characteristic_present=${characteristic != null} gatt_present=${gatt != null} has_active_connection=$hasActiveConnection supports_wifi_scan=$supportsWiFiScan supports_paging=$supportsWiFiScanPaging"
        )
        // Needs deviceInfo.supportsWiFiScan to be exactly true. A null deviceInfo therefore blocks
        // the scan.
        if (characteristic == null || gatt == null || !hasActiveConnection || deviceInfo?.supportsWiFiScan != true) {
            lastErrorMessage = "当前设备还不能扫描附近 Wi‑Fi。"
            logBindingFlowError(
                "扫描 Wi-Fi 失败：characteristic_present=${characteristic != null} gatt_present=${gatt != null} has_active_connection=$hasActiveConnection device_info_supports=${deviceInfo?.supportsWiFiScan}"
            )
            return
        }
        if (supportsWiFiScanPaging) {
            // The paged path takes over entirely. lastErrorMessage and wiFiScanning are left to
            // refreshPagedWiFiScan.
            refreshPagedWiFiScan()
            return
        }
        lastErrorMessage = null
        // The scanning flag is raised before the legacy read is queued.
        wiFiScanning = true
        logBindingFlowInfo("扫描 Wi-Fi 读请求入队：legacy wifi_scan read。")
        enqueueGattOperation(LucyBluetoothGattOperation.Read(characteristic))
    }

}
