/*
 * Tracks Bluetooth provisioning state for a Lucy device and turns UI requests into queued GATT
 * reads and writes on the characteristics found during service discovery. Scan results are
 * filtered and merged into a peripheral list sorted by signal strength. Wi‑Fi scanning is driven
 * by JSON commands written to a control characteristic, and the pending action and cursor are kept
 * in fields that the failure paths clear again. Bind info reads fall back to reconnecting the
 * selected peripheral when the link is gone or the read cannot be queued. close stops scanning,
 * tears down the GATT and cancels the scope, so nothing launched on it runs afterwards.
 */
package run.lucy.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanResult
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject

@SuppressLint("MissingPermission")
class LucyBluetoothProvisioningStore {
    /**
     * Runs on the main thread, and the SupervisorJob keeps one failed child from cancelling its
     * siblings; close cancels the whole scope.
     */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Null means there is no GATT client; refreshEmergencyTerminalResult tests this field directly
     * instead of hasActiveConnection.
     */
    internal var activeGatt: BluetoothGatt? = null
    /**
     * Set just before a control write is queued and cleared when the write fails, cannot be
     * queued, or is a write without response.
     */
    private var pendingWiFiScanControlAction: String? = null
    /**
     * Stays null for a refresh, because only set_cursor carries a page cursor.
     */
    private var pendingWiFiScanPageCursor: Int? = null
    /**
     * Keyed by device address; a newer scan result for the same address replaces the stored
     * device, and nothing here removes entries.
     */
    private val knownPeripherals = mutableMapOf<String, BluetoothDevice>()
    /**
     * A Compose snapshot map, so UI that reads it sees changes; a missing UUID means the device
     * lacks that feature, and every request method checks for null first.
     */
    private val discoveredCharacteristics: SnapshotStateMap<UUID, BluetoothGattCharacteristic> = mutableStateMapOf()
    /**
     * Emptied on every refresh, so networks from an older scan never mix with a new one.
     */
    private val wifiScanNetworksBySSID = mutableMapOf<String, LucyBluetoothWiFiScanNetwork>()

    companion object

    /**
     * Needs both the control characteristic and a live connection. All earlier scan results,
     * status and errors are cleared before the write, and scanning is marked active up front;
     * onFailed reverses that flag and the pending fields.
     */
    private fun refreshPagedWiFiScan() {
        val controlCharacteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.wifiScanControlCharacteristicUUID]
        if (controlCharacteristic == null || !hasActiveConnection) {
            setLastErrorMessage("当前设备还不能刷新 Wi‑Fi 扫描。")
            return
        }

        setLastErrorMessage(null)
        setLastWiFiScanPayload(null)
        setWifiScan(null)
        setWifiScanStatus(null)
        wifiScanNetworksBySSID.clear()
        val payload = JSONObject()
            .put("action", "refresh")
            .put("force_rescan", true)
            .toString()
            .toByteArray(Charsets.UTF_8)
        pendingWiFiScanControlAction = "refresh"
        pendingWiFiScanPageCursor = null
        setWiFiScanning(true)
        logBindingFlowInfo("扫描 Wi-Fi 分页刷新请求入队：wifi_scan_control action=refresh force_rescan=true")
        enqueueGattOperation(
            LucyBluetoothGattOperation.Write(
                characteristic = controlCharacteristic,
                value = payload,
                onFailed = {
                    pendingWiFiScanControlAction = null
                    pendingWiFiScanPageCursor = null
                    setWiFiScanning(false)
                    setLastErrorMessage("无法写入 Wi‑Fi 扫描请求。")
                    logBindingFlowError("扫描 Wi-Fi 分页刷新请求写入启动失败。")
                },
            ),
        )
    }

    /**
     * Does nothing if the device exposes no scan status characteristic.
     */
    private fun readWiFiScanStatus() {
        discoveredCharacteristics[LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID]
            ?.let { enqueueGattOperation(LucyBluetoothGattOperation.Read(it)) }
    }

    private fun requestWiFiScanPage(cursor: Int) {
        val controlCharacteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.wifiScanControlCharacteristicUUID]
        if (controlCharacteristic == null || !hasActiveConnection) return

        // A negative cursor is clamped, so -3 is sent as 0.
        val normalizedCursor = cursor.coerceAtLeast(0)
        val payload = JSONObject()
            .put("action", "set_cursor")
            .put("cursor", normalizedCursor)
            .toString()
            .toByteArray(Charsets.UTF_8)
        pendingWiFiScanControlAction = "set_cursor"
        pendingWiFiScanPageCursor = normalizedCursor
        val writeQueued = enqueueGattOperation(
            LucyBluetoothGattOperation.Write(
                characteristic = controlCharacteristic,
                value = payload,
                onFailed = {
                    pendingWiFiScanControlAction = null
                    pendingWiFiScanPageCursor = null
                    setWiFiScanning(false)
                    setLastErrorMessage("无法写入 Wi‑Fi 扫描分页请求。")
                },
            )
        )
        // If the write was never queued, clear the pending state and stop the scanning flag here,
        // then return without reading.
        if (!writeQueued) {
            pendingWiFiScanControlAction = null
            pendingWiFiScanPageCursor = null
            setWiFiScanning(false)
            return
        }
        // Writes without response get no callback, so read the scan page right away.
        if (writeTypeForCharacteristic(controlCharacteristic) == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            pendingWiFiScanControlAction = null
            pendingWiFiScanPageCursor = null
            // This read is queued after the control write, so it follows the cursor change.
            discoveredCharacteristics[LucyBluetoothGATTProfile.wifiScanCharacteristicUUID]
                ?.let { enqueueGattOperation(LucyBluetoothGattOperation.Read(it)) }
        }
    }

    fun setLastErrorMessageForUi(message: String?) {
        // Whitespace-only input such as "  " becomes null and clears the error instead of showing
        // a blank message.
        setLastErrorMessage(message?.trim()?.takeIf { it.isNotEmpty() })
    }

    /**
     * Logs state first, then checks the connection before the characteristic, so a dropped link
     * triggers reconnection rather than a missing-feature error.
     */
    fun refreshBindInfo() {
        val characteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.bindInfoCharacteristicUUID]
        val hasConnection = hasActiveConnection
        logBindingFlowInfo(
            "读取绑定信息开始：has_active_connection=$hasConnection " +
                "bind_info_characteristic_present=${characteristic != null} " +
                "supports_bind_info=$supportsBindInfo " +
                "device_info_supports=${deviceInfo?.supportsBindInfo} " +
                "network_status=${networkStatus?.bindingFlowDescription()}"
        )

        if (!hasActiveConnection) {
            // The pending bind-info timeout is cancelled before reconnecting, so it cannot fire
            // during recovery.
            cancelBindInfoReadTimeout()
            logBindingFlowWarning("读取绑定信息前蓝牙已断开，尝试重连 selected_id=$selectedPeripheralID")
            reconnectSelectedPeripheral(
                reason = "读取 bind_info 前蓝牙连接已断开",
                silentBindInfoRecovery = true,
            )
            return
        }

        if (characteristic == null) {
            setLastErrorMessage("当前设备还没有绑定信息。")
            cancelBindInfoReadTimeout()
            logBindingFlowError(
                "读取绑定信息失败：没有 bind_info characteristic。" +
                    "known=${discoveredProvisioningCharacteristicNames}"
            )
            return
        }

        setLastErrorMessage(null)
        val enqueued = enqueueGattOperation(LucyBluetoothGattOperation.Read(characteristic))
        logBindingFlowInfo("读取绑定信息 GATT read 入队结果：enqueued=$enqueued")
        // A read that cannot be queued is handled like a lost connection: the timeout is cancelled
        // and the selected peripheral is reconnected silently.
        if (!enqueued) {
            cancelBindInfoReadTimeout()
            logBindingFlowWarning("读取绑定信息 GATT read 未入队，尝试重连 selected_id=$selectedPeripheralID")
            reconnectSelectedPeripheral(
                reason = "读取 bind_info 前蓝牙连接已断开",
                silentBindInfoRecovery = true,
            )
        }
    }

    fun refreshAvailableBindingInfo() {
        logBindingFlowInfo(
            "读取绑定信息入口选择：supports_bind_info=$supportsBindInfo " +
                "has_pairing_state=$hasPairingStateCharacteristic " +
                "has_active_connection=$hasActiveConnection"
        )
        // bind_info takes priority over pairing_state; the connection error appears only when
        // neither is available.
        when {
            supportsBindInfo -> refreshBindInfo()
            hasPairingStateCharacteristic -> refreshPairingState()
            !hasActiveConnection -> setLastErrorMessage("请先通过蓝牙连接这台设备。")
            else -> setLastErrorMessage("当前设备没有暴露 bind_info 或 pairing_state 绑定信息特征。")
        }
    }

    fun refreshEmergencyTerminalResult() {
        val characteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.emergencyTerminalResultCharacteristicUUID]
        // Both a missing characteristic and a null GATT give the same message.
        if (characteristic == null || activeGatt == null) {
            setLastErrorMessage("当前设备还没有应急命令结果。")
            return
        }

        setLastErrorMessage(null)
        enqueueGattOperation(LucyBluetoothGattOperation.Read(characteristic))
    }

    /**
     * Scanning stops first, the GATT is cleaned up with the selection cleared, and the scope is
     * cancelled last so that cleanup is not cut short.
     */
    fun close() {
        stopScanning()
        cleanupActiveGatt(clearSelectedPeripheral = true)
        scope.cancel()
    }

    // Keeps only peripherals that look like Lucy devices, by name or advertised service.
    internal fun handleScanResult(result: ScanResult) = runOnMain {
        // Reading device properties may throw, so failures become null; a missing or blank address
        // drops the result.
        val address = runCatching { result.device.address }.getOrNull()?.takeIf { it.isNotBlank() } ?: return@runOnMain
        val deviceName = runCatching { result.device.name }.getOrNull()
        val inferredDeviceID = inferredLucyBluetoothDeviceIDFromNames(
            result.scanRecord?.deviceName,
            deviceName,
        )
        val advertisesLucyService = result.scanRecord
            ?.serviceUuids
            ?.any { it.uuid == LucyBluetoothGATTProfile.serviceUUID }
            ?: false
        // A result is kept if either the name yields a device ID or the Lucy service UUID is
        // advertised.
        if (inferredDeviceID == null && !advertisesLucyService) return@runOnMain

        knownPeripherals[address] = result.device
        val peripheral = LucyBluetoothPeripheralSummary(
            id = address,
            name = deviceName?.takeIf { it.isNotBlank() } ?: result.scanRecord?.deviceName?.takeIf { it.isNotBlank() } ?: "Lucy 设备",
            inferredDeviceID = inferredDeviceID,
            rssi = result.rssi,
            isAdvertisingLucyService = true,
        )
        logBindingFlowInfo(
            "扫描设备发现 Lucy 设备：${peripheral.bindingFlowDescription()} " +
                "advertises_lucy_service=$advertisesLucyService scan_record_name=${result.scanRecord?.deviceName}"
        )
        // Any entry with the same address is replaced, then the list is sorted by RSSI from
        // strongest to weakest with ties broken by name, so -40 comes before -70.
        setDiscoveredPeripherals(
            (discoveredPeripherals.filterNot { it.id == peripheral.id } + peripheral)
                .sortedWith(compareByDescending<LucyBluetoothPeripheralSummary> { it.rssi }.thenBy { it.name })
        )
    }
}
