/*
 * Keeps one BLE GATT connection to a provisioning peripheral, with its in-flight and queued GATT
 * operations, discovered characteristics, decoded payloads and timer jobs held as mutable fields.
 * Recovery runs downward: the bind_info read timeout calls reconnectSelectedPeripheral, which
 * checks permission and adapter, resolves a BluetoothDevice from cache or address, tears down
 * through cleanupActiveGatt (which delegates to resetCharacteristicState) and reconnects.
 * Emergency-terminal write failures clear their frame queue and then notify the public callback.
 * Jobs launched here run on the main thread, and any scheduled job is cancelled before it is
 * replaced.
 */
package run.lucy.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.ArrayDeque
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LucyBluetoothProvisioningStore(
    private val appContext: Context
) {
    companion object {
        /**
         * Time a bind_info read may take before a silent reconnect is attempted.
         */
        private const val BIND_INFO_READ_TIMEOUT_MS = 8_000L
    }

    /**
     * Launched jobs run on the main thread. SupervisorJob keeps one failing job from cancelling
     * its siblings.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * getSystemService may return null. Every use goes through ?.adapter, so a null manager is
     * handled the same way as a missing adapter.
     */
    private val bluetoothManager: BluetoothManager? =
        appContext.getSystemService(BluetoothManager::class.java)

    /**
     * Timer jobs are kept so that scheduling a new one, or cleaning up, can cancel the old one
     * first.
     */
    private var pendingAutoRescanJob: Job? = null
    private var pendingServiceDiscoveryJob: Job? = null
    private var pendingServiceDiscoveryTimeoutJob: Job? = null

    /**
     * Set back to zero by cleanupActiveGatt, so each new connection starts counting discovery
     * attempts from zero.
     */
    private var serviceDiscoveryAttemptCount = 0

    private var pendingBindInfoReadTimeoutJob: Job? = null

    private var pendingWiFiScanPageCursor: Int? = null
    private var pendingWiFiScanControlAction: String? = null

    private var activeGatt: BluetoothGatt? = null
    private var activeGattOperation: LucyBluetoothGattOperation? = null
    private var activePeripheral: BluetoothDevice? = null

    private var emergencyTerminalResultUsesNotify = false
    private var pendingEmergencyTerminalWriteRequestID: String? = null

    /**
     * Called by failEmergencyTerminalWrite only after the write state has been cleared, with the
     * request ID of the write that failed.
     */
    var onEmergencyTerminalTransportFailure: ((LucyBluetoothEmergencyTerminalTransportFailure) -> Unit)? = null

    /**
     * Cache keyed by the selected peripheral ID. selectedBluetoothDevice adds devices it resolves
     * from a raw address.
     */
    private val knownPeripherals: MutableMap<String, BluetoothDevice> = mutableMapOf()
    /**
     * A snapshot map, so Compose readers recompose when characteristics are added or cleared.
     */
    private val discoveredCharacteristics: SnapshotStateMap<UUID, BluetoothGattCharacteristic> =
        mutableStateMapOf()
    /**
     * FIFO of GATT operations waiting behind activeGattOperation. resetCharacteristicState clears
     * both together, so a new connection starts with nothing queued.
     */
    private val pendingGattOperations = ArrayDeque<LucyBluetoothGattOperation>()
    private val pendingEmergencyTerminalWriteFrames = ArrayDeque<ByteArray>()
    private val emergencyTerminalChunkAssemblies: MutableMap<String, EmergencyTerminalChunkAssembly> =
        mutableMapOf()
    /**
     * Keyed by SSID, so a repeated network replaces the earlier entry instead of adding a
     * duplicate.
     */
    private val wifiScanNetworksBySSID: MutableMap<String, LucyBluetoothWiFiScanNetwork> = mutableMapOf()

    /**
     * Cancels any earlier timer first, so repeated calls restart the 8 s window instead of
     * stacking timers.
     */
    private fun scheduleBindInfoReadTimeout() {
        pendingBindInfoReadTimeoutJob?.cancel()
        pendingBindInfoReadTimeoutJob = scope.launch {
            delay(BIND_INFO_READ_TIMEOUT_MS)
            // The reference is cleared before reconnecting because the reconnect reaches
            // cancelBindInfoReadTimeout through cleanup. With the field already null, this
            // coroutine does not cancel itself partway through recovery.
            pendingBindInfoReadTimeoutJob = null
            if (!reconnectSelectedPeripheral(reason = "读取 bind_info 超时", silentBindInfoRecovery = true)) {
                // Keeps any more specific failure text the reconnect attempt left, such as a
                // permission message. The generic timeout text is used only when none was set.
                if (lastErrorMessage.isNullOrBlank()) {
                    lastErrorMessage = "读取 bind_info 超时，请靠近设备或重新连接蓝牙后重试。"
                }
                connectionStateDescription = "绑定信息读取超时"
            }
        }
    }

    private fun cancelBindInfoReadTimeout() {
        pendingBindInfoReadTimeoutJob?.cancel()
        pendingBindInfoReadTimeoutJob = null
    }

    /**
     * The timeout is cancelled and the frames and request ID are cleared before the callback runs,
     * so a listener that starts a new write sees an empty queue.
     */
    private fun failEmergencyTerminalWrite(
        requestID: String,
        message: String
    ) {
        cancelEmergencyTerminalWriteTimeout()
        pendingEmergencyTerminalWriteFrames.clear()
        pendingEmergencyTerminalWriteRequestID = null
        lastErrorMessage = message
        connectionStateDescription = "应急终端连接已失效"
        onEmergencyTerminalTransportFailure?.invoke(
            LucyBluetoothEmergencyTerminalTransportFailure(
                requestID = requestID,
                message = message
            )
        )
    }

    /**
     * Cancels every timer first so none can fire against the cleared state.
     * preserveProvisioningPayloads keeps the decoded device, pairing, network, bind and Wi-Fi
     * data. clearDiagnostics controls only the discovery summary.
     */
    private fun resetCharacteristicState(
        preserveProvisioningPayloads: Boolean = false,
        clearDiagnostics: Boolean = true
    ) {
        cancelNetworkStatusRefreshes()
        cancelEmergencyTerminalResultRefreshes()
        cancelEmergencyTerminalWriteTimeout()
        cancelBindInfoReadTimeout()
        pendingServiceDiscoveryTimeoutJob?.cancel()
        pendingServiceDiscoveryTimeoutJob = null
        discoveredCharacteristics.clear()
        pendingGattOperations.clear()
        activeGattOperation = null
        isProvisioningServiceDiscoveryFinished = false
        hasLucyProvisioningService = false
        discoveredProvisioningCharacteristicNames = emptyList()
        discoveredProvisioningCharacteristicSummary = null
        emergencyTerminalChunkAssemblies.clear()
        pendingEmergencyTerminalWriteFrames.clear()
        pendingEmergencyTerminalWriteRequestID = null
        emergencyTerminalResultUsesNotify = false
        pendingWiFiScanControlAction = null
        pendingWiFiScanPageCursor = null
        wifiScanNetworksBySSID.clear()
        // Silent bind_info recovery passes true here, so the UI keeps showing device data during
        // the reconnect.
        if (!preserveProvisioningPayloads) {
            lastDeviceInfoPayload = null
            lastPairingStatePayload = null
            lastNetworkStatusPayload = null
            lastBindInfoPayload = null
            lastWiFiScanPayload = null
            wifiScanStatus = null
            deviceInfo = null
            pairingState = null
            bindInfo = null
            networkStatus = null
            wifiScan = null
        }
        // The emergency-terminal result and the Wi-Fi scanning flag are cleared whatever the flags
        // say.
        lastEmergencyTerminalResultPayload = null
        if (clearDiagnostics) {
            lastGattDiscoverySummary = null
        }
        isWiFiScanning = false
        emergencyTerminalResult = null
    }

    /**
     * Cancels discovery jobs, resets the characteristic state, drops the connection fields, and
     * only then closes the old handle if asked.
     */
    private fun cleanupActiveGatt(
        closeGatt: Boolean,
        preserveProvisioningPayloads: Boolean = false,
        preserveLastError: Boolean = false
    ) {
        pendingServiceDiscoveryJob?.cancel()
        pendingServiceDiscoveryJob = null
        pendingServiceDiscoveryTimeoutJob?.cancel()
        pendingServiceDiscoveryTimeoutJob = null
        serviceDiscoveryAttemptCount = 0

        // The error and summary are captured before the reset and restored after it, so
        // preserveLastError keeps them even if the reset path changes them.
        val savedLastErrorMessage = if (preserveLastError) lastErrorMessage else null
        val savedGattDiscoverySummary = if (preserveLastError) lastGattDiscoverySummary else null

        resetCharacteristicState(
            preserveProvisioningPayloads = preserveProvisioningPayloads,
            clearDiagnostics = !preserveLastError
        )

        // The fields are cleared before disconnecting, so the store shows it is disconnected even
        // if disconnect or close throws.
        val gatt = activeGatt
        activeGatt = null
        activePeripheral = null
        isGattConnected = false
        isConnectingToPeripheral = false

        if (preserveLastError) {
            lastErrorMessage = savedLastErrorMessage
            lastGattDiscoverySummary = savedGattDiscoverySummary
        }

        // With closeGatt false the handle is only dropped, not disconnected or closed. runCatching
        // swallows exceptions such as SecurityException from either call.
        if (closeGatt && gatt != null) {
            runCatching { gatt.disconnect() }
            runCatching { gatt.close() }
        }
    }

    /**
     * Does nothing without scan and connect permission or with the adapter off.
     */
    private fun scheduleScanAfterConnectionFailure() {
        if (!hasBluetoothScanPermission() || !hasBluetoothConnectPermission()) {
            return
        }
        val adapter = bluetoothManager?.adapter ?: return
        if (!adapter.isEnabled) {
            return
        }

        // A rescan still pending is cancelled, so several quick failures lead to one scan, 700 ms
        // after the last one.
        pendingAutoRescanJob?.cancel()
        pendingAutoRescanJob = scope.launch {
            delay(700)
            // startScanning() resets the error message, so keep the one from the failed connection.
            val message = lastErrorMessage
            startScanning()
            lastErrorMessage = message
            pendingAutoRescanJob = null
        }
    }

    /**
     * Returns true only when connectGattDevice does. In silent mode, every failure path clears
     * isBindInfoRecoveryInProgress and sets both the error text and the state text.
     */
    private fun reconnectSelectedPeripheral(
        reason: String,
        silentBindInfoRecovery: Boolean = false
    ): Boolean {
        // Null and whitespace-only IDs both become empty and take the blank branch below.
        val selectedID = selectedPeripheralID?.trim().orEmpty()
        val selectedName = selectedPeripheralName?.takeIf { it.isNotBlank() } ?: "设备"
        logBindingFlowWarning(
            "连接设备重连开始：reason=$reason " +
                "selected_id=$selectedID " +
                "selected_name=$selectedName " +
                "silent_bind_info_recovery=$silentBindInfoRecovery"
        )

        if (selectedID.isBlank()) {
            if (silentBindInfoRecovery) {
                isBindInfoRecoveryInProgress = false
            }
            lastErrorMessage = "$reason，且未保留可重连的设备，请重新扫描并连接。"
            connectionStateDescription = "设备已断开"
            logBindingFlowError("连接设备重连失败：没有 selectedPeripheralID。")
            return false
        }

        if (!hasBluetoothConnectPermission()) {
            if (silentBindInfoRecovery) {
                isBindInfoRecoveryInProgress = false
            }
            lastErrorMessage = bluetoothConnectPermissionMessage()
            connectionStateDescription = "没有蓝牙权限"
            logBindingFlowError("连接设备重连失败：${lastErrorMessage ?: ""}")
            return false
        }

        val adapter = bluetoothManager?.adapter
        if (adapter == null) {
            if (silentBindInfoRecovery) {
                isBindInfoRecoveryInProgress = false
            }
            lastErrorMessage = "当前设备不支持蓝牙，无法重新连接 Lucy 设备。"
            connectionStateDescription = "当前设备不支持蓝牙"
            logBindingFlowError("连接设备重连失败：当前设备不支持蓝牙。")
            return false
        }
        if (!adapter.isEnabled) {
            if (silentBindInfoRecovery) {
                isBindInfoRecoveryInProgress = false
            }
            lastErrorMessage = "蓝牙当前不可用，请确认手机蓝牙已打开后重新连接。"
            connectionStateDescription = "蓝牙已关闭"
            logBindingFlowError("连接设备重连失败：蓝牙已关闭。")
            return false
        }

        val device = selectedBluetoothDevice(selectedID, adapter)
        if (device == null) {
            if (silentBindInfoRecovery) {
                isBindInfoRecoveryInProgress = false
            }
            lastErrorMessage = "$reason，且未保留可重连的设备，请重新扫描并连接。"
            connectionStateDescription = "设备已断开"
            logBindingFlowError(
                "连接设备重连失败：无法恢复 BluetoothDevice。selected_id=$selectedID"
            )
            return false
        }

        // Saved before cleanup so that silent recovery can put the visible state text back. The
        // user keeps seeing the old status instead of a reconnecting message.
        val retainedConnectionDescription = connectionStateDescription
        if (silentBindInfoRecovery) {
            isBindInfoRecoveryInProgress = true
            lastErrorMessage = null
        } else {
            lastErrorMessage = null
            lastActionMessage = "$reason，正在重新连接 $selectedName。"
            connectionStateDescription = "蓝牙连接已断开，正在重新连接 $selectedName"
        }
        // Scanning is stopped and the old connection is closed before the new connection attempt.
        stopScanning()
        cleanupActiveGatt(
            closeGatt = true,
            preserveProvisioningPayloads = silentBindInfoRecovery
        )
        if (silentBindInfoRecovery) {
            connectionStateDescription = retainedConnectionDescription
        }

        val connected = connectGattDevice(
            device = device,
            failureStateDescription = if (silentBindInfoRecovery) {
                // In silent mode, a failure leaves the current state text unchanged.
                connectionStateDescription
            } else {
                "重新连接失败"
            }
        )
        // The flag is cleared only when a silent attempt fails. After a successful connect it
        // stays true.
        if (!connected && silentBindInfoRecovery) {
            isBindInfoRecoveryInProgress = false
        }
        logBindingFlowInfo(
            "连接设备重连结果：connected=$connected " +
                "selected_id=$selectedID " +
                "silent_bind_info_recovery=$silentBindInfoRecovery"
        )
        return connected
    }

    /**
     * Looks in the cache first. Otherwise the ID must be a valid MAC address, which
     * checkBluetoothAddress accepts only in uppercase, colon-separated form such as
     * "00:11:22:AA:BB:CC". A lowercase ID that is not cached therefore returns null.
     */
    private fun selectedBluetoothDevice(
        selectedID: String,
        adapter: BluetoothAdapter
    ): BluetoothDevice? {
        knownPeripherals[selectedID]?.let { return it }
        if (!BluetoothAdapter.checkBluetoothAddress(selectedID)) {
            return null
        }
        // If getRemoteDevice throws, runCatching turns that into null. A resolved device is
        // cached, so the next lookup for the same ID skips this step.
        return runCatching { adapter.getRemoteDevice(selectedID) }
            .getOrNull()
            ?.also { device ->
                knownPeripherals[selectedID] = device
            }
    }

}
