/*
 * Runs Bluetooth LE device scanning for provisioning and derives, from the active GATT connection
 * and its discovered characteristics, which device features are available. Scan starts pass
 * through permission and adapter checks, then a cancellable 250 ms delayed job that registers a
 * fresh callback with the system scanner. A scan failure reported through that callback may
 * trigger one delayed restart. All work runs on a main-thread scope, so state fields are only
 * changed there.
 */
package run.lucy.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LucyBluetoothProvisioningStore(context: Context) {
    private val appContext = context.applicationContext
    private val bluetoothManager =
        appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    internal var activeGatt: BluetoothGatt? = null
    internal var activePeripheral: BluetoothDevice? = null
    internal var activeScanCallback: ScanCallback? = null
    /**
     * Delayed scan start that has not fired yet. It is cancelled before any new start or a stop,
     * so an old timer cannot start a second scan.
     */
    private var pendingScanStartJob: Job? = null
    /**
     * Restart budget for the current scan request. startScanning sets it to 1, and each automatic
     * retry uses one.
     */
    private var remainingScanStartRetries = 0
    /**
     * Runs on Main with a SupervisorJob, so a failing launched job does not cancel the store's
     * other jobs.
     */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * A Compose snapshot map, so UI that reads the derived flags below recomposes when
     * characteristics are added or cleared.
     */
    private val discoveredCharacteristics: SnapshotStateMap<UUID, BluetoothGattCharacteristic> =
        mutableStateMapOf()

    companion object

    val supportsBindInfo: Boolean
        get() = lucyBluetoothBindInfoAvailable(
            hasActiveConnection,
            discoveredCharacteristics.containsKey(LucyBluetoothGATTProfile.bindInfoCharacteristicUUID),
            deviceInfo?.supportsBindInfo == true
        )

    /**
     * True only when the characteristic exists on a live connection and deviceInfo also reports
     * support. A null deviceInfo gives false.
     */
    val supportsNetworkStatus: Boolean
        get() = hasNetworkStatusCharacteristic && deviceInfo?.supportsNetworkStatus == true

    val hasNetworkStatusCharacteristic: Boolean
        get() = lucyBluetoothGattFeatureAvailable(
            hasActiveConnection,
            discoveredCharacteristics.containsKey(LucyBluetoothGATTProfile.networkStatusCharacteristicUUID)
        )

    val wiFiProvisioningStatusMessage: String
        get() = lucyBluetoothWiFiProvisioningStatusMessage(
            hasActiveConnection,
            provisioningServiceDiscoveryFinished,
            hasLucyProvisioningService,
            discoveredCharacteristics.containsKey(LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID),
            deviceInfo?.supportsWiFiConfig,
            discoveredProvisioningCharacteristicNames
        )

    val supportsEmergencyTerminal: Boolean
        get() = hasActiveConnection &&
            discoveredCharacteristics.containsKey(LucyBluetoothGATTProfile.emergencyTerminalCommandCharacteristicUUID) &&
            discoveredCharacteristics.containsKey(LucyBluetoothGATTProfile.emergencyTerminalResultCharacteristicUUID)

    /**
     * Builds on supportsEmergencyTerminal, so it also needs both terminal characteristics plus
     * deviceInfo support.
     */
    val supportsShellTerminal: Boolean
        get() = supportsEmergencyTerminal && deviceInfo?.supportsShellTerminal == true

    /**
     * All three must hold. A non-null activeGatt alone is not enough if the GATT link reports it
     * is disconnected.
     */
    val hasActiveConnection: Boolean
        get() = isGattConnected() && activeGatt != null && activePeripheral != null

    val wiFiConfigDiagnosticMessage: String?
        get() = if (hasActiveConnection && !supportsWiFiConfig) {
            // A blank discovery summary counts as absent, so the fallback "waiting for discovery"
            // text is shown instead of an empty suffix.
            lastGattDiscoverySummary?.takeIf { it.isNotBlank() }?.let { summary ->
                "本次蓝牙服务发现未看到 Wi-Fi 配网写入口。$summary"
            } ?: "已连接，正在等待蓝牙服务发现结果。"
        } else {
            // Null whenever Wi-Fi config is supported or there is no connection, so no diagnostic
            // is shown in those cases.
            null
        }

    fun ensureReady() {
        refreshBluetoothStateDescription()
    }

    fun startScanningAutomaticallyIfReady() {
        ensureReady()
        // Does not interrupt a live connection or a scan already running. Only an explicit
        // startScanning call rescans while connected.
        if (hasActiveConnection || isScanning) {
            logBindingFlowDebug(
                "扫描设备自动启动跳过：has_active_connection=$hasActiveConnection is_scanning=$isScanning"
            )
            return
        }
        val adapter = bluetoothManager?.adapter
        if (adapter == null || !hasBluetoothScanPermission() || !hasBluetoothConnectPermission() || !adapter.isEnabled) {
            // Unlike startScanning, this sets only the state description and leaves
            // lastErrorMessage untouched, so an automatic attempt stays quiet when it is blocked.
            connectionStateDescription = when {
                adapter == null -> "当前设备不支持蓝牙"
                !hasBluetoothScanPermission() || !hasBluetoothConnectPermission() -> "没有蓝牙权限"
                else -> "蓝牙已关闭，打开后会自动扫描"
            }
            logBindingFlowWarning(
                "扫描设备自动启动未执行：" +
                    "adapter_present=${adapter != null} " +
                    "has_scan_permission=${hasBluetoothScanPermission()} " +
                    "has_connect_permission=${hasBluetoothConnectPermission()} " +
                    "adapter_enabled=${adapter?.isEnabled} " +
                    "state=$connectionStateDescription"
            )
            return
        }
        startScanning()
    }

    fun startScanning() {
        ensureReady()
        val adapter = bluetoothManager?.adapter
        logBindingFlowInfo(
            "扫描设备开始：" +
                "adapter_present=${adapter != null} " +
                "adapter_enabled=${adapter?.isEnabled} " +
                "has_scan_permission=${hasBluetoothScanPermission()} " +
                "has_connect_permission=${hasBluetoothConnectPermission()} " +
                "had_active_connection=$hasActiveConnection"
        )
        // Checks run in a fixed order: adapter, scan permission, connect permission, enabled. The
        // first failing check sets both the error and the description and stops there.
        if (adapter == null) {
            lastErrorMessage = "当前设备不支持蓝牙。"
            connectionStateDescription = "当前设备不支持蓝牙"
            logBindingFlowError("扫描设备失败：当前设备不支持蓝牙。")
            return
        }
        if (!hasBluetoothScanPermission()) {
            lastErrorMessage = bluetoothScanPermissionMessage()
            connectionStateDescription = "没有蓝牙权限"
            logBindingFlowError("扫描设备失败：${lastErrorMessage.orEmpty()}")
            return
        }
        if (!hasBluetoothConnectPermission()) {
            lastErrorMessage = bluetoothConnectPermissionMessage()
            connectionStateDescription = "没有蓝牙权限"
            logBindingFlowError("扫描设备失败：${lastErrorMessage.orEmpty()}")
            return
        }
        if (!adapter.isEnabled) {
            lastErrorMessage = "蓝牙当前不可用，请确认手机蓝牙已打开。"
            connectionStateDescription = "蓝牙已关闭"
            logBindingFlowError("扫描设备失败：蓝牙已关闭。")
            return
        }

        // Captured before the flags change. It only decides whether the "switch to another device"
        // hint is shown.
        val wasConnected = hasActiveConnection
        isConnectingToPeripheral = false
        // Old results are cleared so the list only shows devices seen by this scan.
        setDiscoveredPeripherals(emptyList())
        isScanning = true
        lastErrorMessage = null
        setLastActionMessage(if (wasConnected) "正在扫描附近设备，可选择其他设备切换连接。" else null)
        connectionStateDescription = "正在扫描附近设备"

        // Cancelling first and then stopping the registered callback makes sure only one scan
        // callback is ever live. Each start creates a new callback.
        pendingScanStartJob?.cancel()
        stopActiveBluetoothScan(adapter)
        remainingScanStartRetries = 1
        pendingScanStartJob = scope.launch {
            delay(250)
            startBluetoothLeScan(adapter)
            // Not reached if the job is cancelled during the delay. In that case stopScanning or
            // the next start has already reset the field.
            pendingScanStartJob = null
        }
    }

    @SuppressLint("MissingPermission")
    private fun startBluetoothLeScan(adapter: BluetoothAdapter) {
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            val scanner = adapter.bluetoothLeScanner
            if (scanner == null) {
                isScanning = false
                lastErrorMessage = "蓝牙扫描器不可用，请确认手机蓝牙已打开。"
                connectionStateDescription = "扫描失败"
                logBindingFlowError("扫描设备失败：蓝牙扫描器不可用。")
                return
            }

            val callback = newScanCallback()
            // Stored before startScan so that stopActiveBluetoothScan can unregister this callback
            // even if a failure is reported right away.
            activeScanCallback = callback
            scanner.startScan(null, settings, callback)
            logBindingFlowInfo("扫描设备已提交到系统 BLE scanner：scan_mode=LOW_LATENCY")
        } catch (error: SecurityException) {
            isScanning = false
            lastErrorMessage = bluetoothScanPermissionMessage()
            connectionStateDescription = "没有蓝牙权限"
            logBindingFlowError("扫描设备失败：蓝牙权限异常。", error)
        } catch (error: Throwable) {
            isScanning = false
            lastErrorMessage = error.message?.takeIf { it.isNotBlank() } ?: "蓝牙扫描启动失败。"
            connectionStateDescription = "扫描失败"
            logBindingFlowError("扫描设备启动异常：${lastErrorMessage.orEmpty()}", error)
        }
    }

    private fun newScanCallback(): ScanCallback = LucyBluetoothScanCallback(this)

    @SuppressLint("MissingPermission")
    internal fun handleBluetoothScanFailed(errorCode: Int) {
        logBindingFlowWarning("扫描设备失败回调：error_code=$errorCode remaining_retries=$remainingScanStartRetries")
        val adapter = bluetoothManager?.adapter
        // Example: startScanning sets the budget to 1. The first restartable error drops it to 0
        // and schedules a restart 250 ms later. A second error then fails the budget check and
        // falls through to the final failure.
        if (
            lucyBluetoothScanFailureCanRestart(errorCode) &&
            remainingScanStartRetries > 0 &&
            adapter != null &&
            adapter.isEnabled
        ) {
            remainingScanStartRetries -= 1
            // The failed callback is unregistered before a new one is created on restart.
            stopActiveBluetoothScan(adapter)
            isScanning = true
            lastErrorMessage = null
            connectionStateDescription = "正在重新启动蓝牙扫描"
            logBindingFlowInfo("扫描设备自动重试：error_code=$errorCode next_remaining_retries=$remainingScanStartRetries")
            pendingScanStartJob?.cancel()
            pendingScanStartJob = scope.launch {
                delay(250)
                startBluetoothLeScan(adapter)
                pendingScanStartJob = null
            }
            return
        }

        // The final path also clears the callback, so a later startScanning begins from a clean
        // state.
        stopActiveBluetoothScan(adapter)
        isScanning = false
        lastErrorMessage = lucyBluetoothScanFailureMessage(errorCode)
        connectionStateDescription = "扫描失败"
        logBindingFlowError("扫描设备最终失败：error_code=$errorCode message=${lastErrorMessage.orEmpty()}")
    }

    @SuppressLint("MissingPermission")
    private fun stopActiveBluetoothScan(adapter: BluetoothAdapter?) {
        // The field is cleared before stopScan, so repeated calls do nothing. runCatching swallows
        // errors from the scanner, for example when the adapter is off.
        val callback = activeScanCallback ?: return
        activeScanCallback = null
        runCatching {
            adapter?.bluetoothLeScanner?.stopScan(callback)
        }
    }

    /**
     * Safe to call when idle: the job and callback are null-checked. It logs only if a scan was
     * marked active, but always leaves isScanning false.
     */
    fun stopScanning() {
        pendingScanStartJob?.cancel()
        pendingScanStartJob = null
        stopActiveBluetoothScan(bluetoothManager?.adapter)
        if (isScanning) {
            logBindingFlowInfo("扫描设备停止。")
        }
        isScanning = false
    }

    fun resetForAccountChange() {
        // Passes this store to resetStoreForAccountChange through runOnMain.
        runOnMain {
            resetStoreForAccountChange(this)
        }
    }
}
