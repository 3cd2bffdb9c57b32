/*
 * Holds the Bluetooth Low Energy provisioning state for a Lucy device as Compose-observable
 * properties, so the UI can read connection, scan, discovery and payload state while only this
 * class can write it. Characteristics found on the connected GATT server go into a state map keyed
 * by UUID. The capability getters at the end combine that map with the connection flag and the
 * parsed device info to decide which features are offered. GATT requests wait in a FIFO queue next
 * to a single active-operation slot, and delayed work is held as coroutine Jobs on a main-thread
 * scope.
 */
package run.lucy.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.ContextCompat
import java.util.ArrayDeque
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("MissingPermission")
class LucyBluetoothProvisioningStore(context: Context) {
    companion object {
        private const val TAG = "LucyBluetoothProvision"
        private const val MAX_SERVICE_UUIDS_IN_MESSAGE = 5
        private const val DESIRED_ATT_MTU = 512
        private const val PRE_DISCOVER_DELAY_MS = 500L
        private const val MAX_SERVICE_DISCOVERY_ATTEMPTS = 2
        private const val SERVICE_DISCOVERY_RETRY_DELAY_MS = 650L
        private const val SERVICE_DISCOVERY_TIMEOUT_MS = 8_000L
        private const val SCAN_AFTER_CONNECTION_FAILURE_DELAY_MS = 700L
        private const val BIND_INFO_READ_TIMEOUT_MS = 8_000L
        private const val BLUETOOTH_SCAN_RESTART_DELAY_MS = 250L
    }

    /**
     * The application context lives as long as the process, so the store and the identity store
     * built from it do not keep the caller's context alive.
     */
    private val appContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. Main.immediate runs a
     * coroutine at once when it is launched from the main thread, instead of posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The safe cast yields null when the service is missing, so every use of the manager must
     * handle null.
     */
    private val bluetoothManager =
        appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * A linked map keeps peripherals in insertion order, and storing a device under a key already
     * present replaces it in place.
     */
    private val knownPeripherals = linkedMapOf<String, BluetoothDevice>()
    /**
     * Being a snapshot state map, any added or removed entry recomposes UI that reads the
     * capability getters below.
     */
    private val discoveredCharacteristics = mutableStateMapOf<UUID, BluetoothGattCharacteristic>()
    internal var isGattConnected by mutableStateOf(false)
    /**
     * 20 bytes is the default ATT MTU of 23 minus the 3-byte ATT header, the safe payload size
     * before any MTU exchange.
     */
    internal var attPayloadLimit = 20
    /**
     * Requests wait here in FIFO order, while the nullable field below holds at most one operation
     * in flight at a time.
     */
    private val pendingGattOperations = ArrayDeque<LucyBluetoothGattOperation>()
    private var activeGattOperation: LucyBluetoothGattOperation? = null

    /**
     * These properties are public to read but have private setters, so the UI observes them and
     * only this store changes them.
     */
    var bluetoothStateDescription by mutableStateOf("未启动")
        private set
    var connectionStateDescription by mutableStateOf("先扫描并连接设备")
        internal set
    var discoveredPeripherals by mutableStateOf<List<LucyBluetoothPeripheralSummary>>(emptyList())
        private set
    var isScanning by mutableStateOf(false)
        private set
    var isConnectingToPeripheral by mutableStateOf(false)
        internal set
    var lastErrorMessage by mutableStateOf<String?>(null)
        internal set
    var lastActionMessage by mutableStateOf<String?>(null)
        private set
    var selectedPeripheralName by mutableStateOf<String?>(null)
        private set
    var selectedPeripheralID by mutableStateOf<String?>(null)
        private set
    var lastDeviceInfoPayload by mutableStateOf<String?>(null)
        private set
    var lastPairingStatePayload by mutableStateOf<String?>(null)
        private set
    var lastNetworkStatusPayload by mutableStateOf<String?>(null)
        private set
    var lastBindInfoPayload by mutableStateOf<String?>(null)
        private set
    var lastWiFiScanPayload by mutableStateOf<String?>(null)
        private set
    var lastEmergencyTerminalResultPayload by mutableStateOf<String?>(null)
        private set
    private var pendingWiFiScanControlAction: String? = null
    private var pendingWiFiScanPageCursor: Int? = null
    private var pendingEmergencyTerminalWriteRequestID: String? = null
    /**
     * Frames stay in order as raw byte arrays and are taken from the front as a FIFO.
     */
    private val pendingEmergencyTerminalWriteFrames = ArrayDeque<ByteArray>()
    private var pendingEmergencyTerminalWriteTimeoutJob: Job? = null
    /**
     * Partial results are grouped by a string key in arrival order until each one can be put back
     * together.
     */
    private val emergencyTerminalChunkAssemblies = linkedMapOf<String, EmergencyTerminalChunkAssembly>()
    private var emergencyTerminalResultUsesNotify = false
    internal var serviceDiscoveryAttemptCount = 0
    internal var pendingServiceDiscoveryJob: Job? = null
    internal var pendingServiceDiscoveryTimeoutJob: Job? = null
    private var pendingNetworkStatusRefreshJob: Job? = null
    private var pendingEmergencyTerminalResultRefreshJob: Job? = null
    internal var pendingBindInfoReadTimeoutJob: Job? = null
    var provisioningServiceDiscoveryFinished by mutableStateOf(false)
        internal set
    var hasLucyProvisioningService by mutableStateOf(false)
        internal set
    var discoveredProvisioningCharacteristicNames by mutableStateOf<List<String>>(emptyList())
        internal set
    var discoveredProvisioningCharacteristicSummary by mutableStateOf<String?>(null)
        internal set
    var lastGattDiscoverySummary by mutableStateOf<String?>(null)
        internal set
    var deviceInfo by mutableStateOf<LucyBluetoothDeviceInfo?>(null)
        private set
    var pairingState by mutableStateOf<LucyBluetoothPairingState?>(null)
        private set
    var bindInfo by mutableStateOf<LucyBluetoothBindInfo?>(null)
        private set
    var networkStatus by mutableStateOf<LucyBluetoothNetworkStatus?>(null)
        private set
    var wifiScan by mutableStateOf<LucyBluetoothWiFiScan?>(null)
        private set
    /**
     * Keying by SSID collapses duplicates: a second network with the same SSID replaces the first
     * but keeps its original place in the order.
     */
    private val wifiScanNetworksBySSID = linkedMapOf<String, LucyBluetoothWiFiScanNetwork>()
    var wifiScanStatus by mutableStateOf<LucyBluetoothWiFiScanStatus?>(null)
        private set
    var isWiFiScanning by mutableStateOf(false)
        private set
    var emergencyTerminalResult by mutableStateOf<LucyBluetoothEmergencyTerminalResult?>(null)
        private set
    var isBindInfoRecoveryInProgress by mutableStateOf(false)
        internal set
    /**
     * These listeners are nullable and optional; with null set, a result or failure has nowhere to
     * be delivered.
     */
    var onEmergencyTerminalResult: ((LucyBluetoothEmergencyTerminalResult) -> Unit)? = null
    var onEmergencyTerminalTransportFailure: ((LucyBluetoothEmergencyTerminalTransportFailure) -> Unit)? =
        null
    private val identityStore = LucyBluetoothTerminalIdentityStore(appContext)

    // GATT event handling for the active connection.
    private val gattCallback = LucyBluetoothProvisioningGattCallback(this)

    /**
     * Passes the connection flag and whether the Wi-Fi config UUID is in the discovered map to the
     * shared availability helper, so the answer follows changes to either.
     */
    val hasWiFiConfigCharacteristic: Boolean
        get() = lucyBluetoothGattFeatureAvailable(
            hasActiveConnection,
            discoveredCharacteristics.containsKey(
                LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID,
            ),
        )

    val hasWiFiScanCharacteristic: Boolean
        get() = lucyBluetoothGattFeatureAvailable(
            hasActiveConnection,
            discoveredCharacteristics.containsKey(
                LucyBluetoothGATTProfile.wifiScanCharacteristicUUID,
            ),
        )

    val hasBindInfoCharacteristic: Boolean
        get() = lucyBluetoothGattFeatureAvailable(
            hasActiveConnection,
            discoveredCharacteristics.containsKey(
                LucyBluetoothGATTProfile.bindInfoCharacteristicUUID,
            ),
        )

    val hasPairingStateCharacteristic: Boolean
        get() = lucyBluetoothGattFeatureAvailable(
            hasActiveConnection,
            discoveredCharacteristics.containsKey(
                LucyBluetoothGATTProfile.pairingStateCharacteristicUUID,
            ),
        )

    /**
     * Binding-state sync needs both the pairing command and the pairing state characteristic; a
     * device exposing only one of them reports it as unavailable.
     */
    val supportsBindingStateSync: Boolean
        get() = lucyBluetoothBindingStateSyncAvailable(
            hasActiveConnection,
            discoveredCharacteristics.containsKey(
                LucyBluetoothGATTProfile.pairingCommandCharacteristicUUID,
            ),
            discoveredCharacteristics.containsKey(
                LucyBluetoothGATTProfile.pairingStateCharacteristicUUID,
            ),
        )

    /**
     * This also requires the device to advertise the feature. While deviceInfo is null, null ==
     * true is false, so the result stays false until the device info has been parsed.
     */
    val supportsWiFiConfig: Boolean
        get() = hasWiFiConfigCharacteristic && deviceInfo?.supportsWiFiConfig == true

    val supportsWiFiScan: Boolean
        get() = hasWiFiScanCharacteristic && deviceInfo?.supportsWiFiScan == true

    /**
     * Paging builds on supportsWiFiScan and also needs both the scan control and the scan status
     * characteristics. If either is missing, paging is off even when a plain Wi-Fi scan is
     * offered.
     */
    private val supportsWiFiScanPaging: Boolean
        get() = supportsWiFiScan &&
            discoveredCharacteristics.containsKey(
                LucyBluetoothGATTProfile.wifiScanControlCharacteristicUUID,
            ) &&
            discoveredCharacteristics.containsKey(
                LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID,
            )


    /*
     * Runs Bluetooth LE device scanning for provisioning and derives, from the active GATT connection
     * and its discovered characteristics, which device features are available. Scan starts pass
     * through permission and adapter checks, then a cancellable 250 ms delayed job that registers a
     * fresh callback with the system scanner. A scan failure reported through that callback may
     * trigger one delayed restart. All work runs on a main-thread scope, so state fields are only
     * changed there.
     */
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

    val wiFiProvisioningStatusMessage: String?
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
        get() = isGattConnected && activeGatt != null && activePeripheral != null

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
        discoveredPeripherals = emptyList()
        isScanning = true
        lastErrorMessage = null
        lastActionMessage = if (wasConnected) "正在扫描附近设备，可选择其他设备切换连接。" else null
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
        // Runs resetForAccountChangeStep through runOnMain.
        runOnMain {
            resetForAccountChangeStep()
        }
    }

    /*
     * Manages a Bluetooth LE connection to one peripheral: it keeps scanned devices keyed by id, opens
     * a GATT session to a chosen one, and records progress and failures in status strings and
     * messages. connectToDeviceID starts from a device id, scans, and polls the discovered list,
     * handing a match to connect, which resets state and delegates to connectGattDevice. Failures
     * surface through lastErrorMessage, which the polling loop turns into an exception. Any pending
     * auto-rescan job is cancelled before a new connection or a reset.
     */
    /**
     * Only one job is tracked; it is cancelled and cleared before every connect and every reset.
     */
    private var pendingAutoRescanJob: Job? = null

    /**
     * Returns scan, connection and status fields to their idle values, cancelling the pending
     * rescan job first.
     */
    private fun resetForAccountChangeStep() {
        pendingAutoRescanJob?.cancel()
        pendingAutoRescanJob = null
        stopScanning()
        cleanupActiveGatt(true)
        knownPeripherals.clear()
        discoveredPeripherals = emptyList()
        selectedPeripheralID = null
        selectedPeripheralName = null
        lastErrorMessage = null
        lastActionMessage = null
        isConnectingToPeripheral = false
        isBindInfoRecoveryInProgress = false
        bluetoothStateDescription = "未启动"
        connectionStateDescription = "先扫描并连接设备"
    }

    fun connect(summary: LucyBluetoothPeripheralSummary) {
        pendingAutoRescanJob?.cancel()
        pendingAutoRescanJob = null
        logBindingFlowInfo("连接设备开始：${summary.bindingFlowDescription()}")
        // A summary with no entry here is only logged, and no status field changes.
        val device = knownPeripherals[summary.id]
        if (device == null) {
            logBindingFlowError("连接设备失败：knownPeripherals 缺少 ${summary.bindingFlowDescription()}")
            return
        }
        // Permission is checked before any state changes, so a denied attempt keeps the previous
        // selection.
        if (!hasBluetoothConnectPermission()) {
            lastErrorMessage = bluetoothConnectPermissionMessage()
            connectionStateDescription = "没有蓝牙权限"
            logBindingFlowError("连接设备失败：${lastErrorMessage ?: ""}")
            return
        }

        selectedPeripheralID = summary.id
        selectedPeripheralName = summary.name
        connectionStateDescription = "正在连接 ${summary.name}"
        discoveredPeripherals = emptyList()
        isConnectingToPeripheral = true
        lastErrorMessage = null
        lastActionMessage = null
        // The scan is stopped and any earlier session is torn down before a new one opens, so at
        // most one GATT session is held.
        stopScanning()
        cleanupActiveGatt(true)
        // Set again after the teardown calls, so the flag is true when connectGattDevice runs,
        // whatever those calls left.
        isConnectingToPeripheral = true

        val connectFailureStateDescription = "连接失败"
        // connectGattDevice has already filled lastErrorMessage and the status text; this path
        // only clears the flag and schedules a rescan.
        if (!connectGattDevice(device, connectFailureStateDescription)) {
            isConnectingToPeripheral = false
            logBindingFlowError("连接设备启动 GATT 失败：${lastErrorMessage ?: ""}")
            scheduleScanAfterConnectionFailure()
        }
    }

    /**
     * Opens an LE session with autoConnect false, so the system makes one direct attempt. On
     * success it stores the session and device and returns true; on a null session or any
     * exception it sets lastErrorMessage and the status text and returns false.
     */
    private fun connectGattDevice(
        device: BluetoothDevice,
        failureStateDescription: String
    ): Boolean {
        return try {
            val gatt = device.connectGatt(
                appContext,
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE
            )
            if (gatt == null) {
                lastErrorMessage = "蓝牙连接失败，系统没有返回 GATT 会话。"
                connectionStateDescription = failureStateDescription
                isConnectingToPeripheral = false
                logBindingFlowError(
                    "连接设备失败：系统没有返回 GATT 会话 " +
                        "address=${runCatching { device.address }.getOrNull()} " +
                        "name=${runCatching { device.name }.getOrNull()}"
                )
                return false
            }
            activeGatt = gatt
            activePeripheral = device
            logBindingFlowInfo(
                "连接设备 GATT 会话已创建：" +
                    "address=${runCatching { device.address }.getOrNull()} " +
                    "name=${runCatching { device.name }.getOrNull()}"
            )
            true
        } catch (error: SecurityException) {
            lastErrorMessage = bluetoothConnectPermissionMessage()
            connectionStateDescription = "没有蓝牙权限"
            logBindingFlowError("连接设备失败：蓝牙权限异常。", error)
            isConnectingToPeripheral = false
            false
        } catch (error: Throwable) {
            // A null or blank exception message falls back to the fixed text.
            lastErrorMessage = error.message?.takeIf { it.isNotBlank() } ?: "蓝牙连接失败。"
            connectionStateDescription = failureStateDescription
            logBindingFlowError("连接设备异常：${lastErrorMessage ?: ""}", error)
            isConnectingToPeripheral = false
            false
        }
    }

    suspend fun connectToDeviceID(
        deviceID: String,
        timeoutMilliseconds: Long = 30_000L
    ) {
        val normalizedDeviceID = deviceID.trim()
        logBindingFlowInfo("连接设备按 device_id 开始：device_id=$normalizedDeviceID timeout_ms=$timeoutMilliseconds")
        // A blank id fails with IllegalArgumentException before any scan starts.
        require(normalizedDeviceID.isNotEmpty()) {
            "没有扫描到二维码里的蓝牙设备：$deviceID。"
        }

        if (hasActiveConnection) {
            val connectedID = normalizedConnectedDeviceID()
            if (connectedID == normalizedDeviceID) {
                return
            }

            if (connectedID != null) {
                lastActionMessage = "正在切换到二维码对应的蓝牙设备。"
                connectionStateDescription = "正在断开 $connectedID，准备连接 $normalizedDeviceID"
                cleanupActiveGatt(true)
            }
        }

        startScanning()
        // The timeout is clamped to at least 1 ms; with the default 30000 ms and 200 ms pauses,
        // the loop polls about 150 times.
        val deadline = System.currentTimeMillis() + timeoutMilliseconds.coerceAtLeast(1L)
        while (System.currentTimeMillis() < deadline) {
            if (hasActiveConnection && normalizedConnectedDeviceID() == normalizedDeviceID) {
                return
            }

            // A non-blank error, such as one set by a failed connect, ends the wait with that
            // message.
            lastErrorMessage?.takeIf { it.isNotBlank() }?.let {
                throw IllegalStateException(it)
            }

            discoveredPeripherals
                .firstOrNull { it.deviceID == normalizedDeviceID }
                ?.let {
                    logBindingFlowInfo("连接设备按 device_id 命中扫描结果：${it.bindingFlowDescription()}")
                    connect(it)
                }
            delay(200L)
        }

        // Reached only on timeout: scanning stops before the exception is thrown.
        stopScanning()
        logBindingFlowError("连接设备按 device_id 超时：device_id=$normalizedDeviceID")
        throw IllegalStateException("连接蓝牙设备超时：$normalizedDeviceID。")
    }


    /*
     * Checks and sends a Wi-Fi configuration to a connected device over Bluetooth GATT. configureWiFi
     * first logs which inputs are present, then requires the discovered Wi-Fi characteristic, an open
     * GATT handle, an active connection and device info that reports support. After that it validates
     * the SSID and, for devices that need recovery authorization, checks that a recovery secret and a
     * current challenge exist. It builds a JSON payload, adds a nonce and proof when needed, encodes
     * it as UTF-8 and queues a write. A true result means only that the write was queued, not that the
     * device got it.
     */
    /**
     * Returns false on every rejected input or missing prerequisite. An empty password is
     * accepted, and a null or blank recoverySecret counts as absent.
     */
    fun configureWiFi(
        ssid: String,
        password: String,
        recoverySecret: String?
    ): Boolean {
        // Only presence flags are logged, never the password or the secret themselves.
        val passwordPresent = password.isNotEmpty()
        val recoverySecretPresent = !recoverySecret.isNullOrBlank()
        logBindingFlowInfo(
            "\u5f00\u59cb\u914d\u7f51\uff1assid=$ssid password_present=$passwordPresent" +
                " recovery_secret_present=$recoverySecretPresent has_active_connection=$hasActiveConnection" +
                " supports_wifi_config=$supportsWiFiConfig device_info=${deviceInfo?.let { it.bindingFlowDescription() }}"
        )
        val characteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID]
        val gatt = activeGatt
        // If any of these three is missing, control falls through to the generic failure at the
        // end.
        if (characteristic != null && gatt != null && hasActiveConnection) {
            // Uses the flag inside deviceInfo, so null device info also fails here.
            if (deviceInfo?.supportsWiFiConfig == true) {
                // A null result means the SSID passed validation.
                val validationMessage = lucyBluetoothWiFiSSIDValidationMessage(ssid)
                if (validationMessage != null) {
                    lastErrorMessage = validationMessage
                    logBindingFlowError(
                        "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1aSSID \u6821\u9a8c\u5931\u8d25 message=$validationMessage"
                    )
                    return false
                }
                // Trimming makes a whitespace-only secret count as missing, which matches the
                // isNullOrBlank check above.
                val trimmedRecoverySecret = recoverySecret?.trim().orEmpty()
                // A device that is already bound only accepts Wi-Fi changes from the app holding its recovery secret.
                if (deviceInfo?.requiresWiFiRecoveryAuthorization == true && trimmedRecoverySecret.isEmpty()) {
                    lastErrorMessage =
                        "\u8fd9\u53f0\u8bbe\u5907\u5df2\u7ed1\u5b9a\uff0c\u8bf7\u4f7f\u7528\u7ed1\u5b9a\u8fd9\u53f0\u8bbe\u5907\u7684 App \u914d\u7f6e Wi\u2011Fi\u3002"
                    logBindingFlowError(
                        "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1a\u8bbe\u5907\u9700\u8981 Wi-Fi \u6062\u590d\u6388\u6743\u4f46\u672c\u673a\u6ca1\u6709 recovery secret\u3002"
                    )
                    return false
                }
                val payload = JSONObject()
                    .put("action", "configure_wifi")
                    .put("ssid", ssid)
                    .put("password", password)
                // Without this requirement the payload carries only action, ssid and password, and
                // any supplied secret is ignored.
                if (deviceInfo?.requiresWiFiRecoveryAuthorization == true) {
                    // The proof answers the device's current challenge, so a missing challenge means stale device info.
                    val recoveryNonce = deviceInfo?.wifiRecoveryChallenge?.trim().orEmpty()
                    if (recoveryNonce.isEmpty()) {
                        lastErrorMessage =
                            "\u8fd9\u53f0\u8bbe\u5907\u9700\u8981\u5237\u65b0\u84dd\u7259\u6062\u590d\u6388\u6743\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6\u8bbe\u5907\u4fe1\u606f\u540e\u518d\u914d\u7f6e Wi\u2011Fi\u3002"
                        logBindingFlowError(
                            "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1a\u7f3a\u5c11 Wi-Fi recovery challenge\uff0c\u5237\u65b0 device_info\u3002"
                        )
                        // The refresh lets a later call find a challenge, but this call still
                        // fails.
                        refreshDeviceInfo()
                        return false
                    }
                    // The proof is computed from the secret, nonce, SSID and password, so it is
                    // tied to these exact values in the payload.
                    payload.put("recovery_nonce", recoveryNonce)
                        .put(
                            "recovery_proof",
                            lucyBluetoothWiFiRecoveryProof(trimmedRecoverySecret, recoveryNonce, ssid, password)
                        )
                }
                val bytes = payload.toString().toByteArray(Charsets.UTF_8)
                // Cleared before queueing, so any message present afterwards comes from the
                // write's failure callback or the enqueue step.
                lastErrorMessage = null
                val enqueued = enqueueGattOperation(
                    LucyBluetoothGattOperation.Write(characteristic, bytes) {
                        lastErrorMessage = "Wi\u2011Fi \u914d\u7f6e\u5199\u5165\u5931\u8d25\u3002"
                        logBindingFlowError(
                            "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1aWi-Fi \u914d\u7f6e\u5199\u5165\u6ca1\u6709\u542f\u52a8\u3002ssid=$ssid"
                        )
                    }
                )
                // The log reports whatever lastErrorMessage holds at this point, or an empty
                // string if it is null.
                if (!enqueued) {
                    logBindingFlowError(
                        "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1aGATT \u5199\u5165\u672a\u5165\u961f\u3002message=${lastErrorMessage ?: ""}"
                    )
                    return false
                }
                // Status texts change only after the write has been queued.
                lastActionMessage = "Wi\u2011Fi \u914d\u7f6e\u5df2\u53d1\u9001\uff0c\u8bbe\u5907\u4f1a\u5c1d\u8bd5\u8054\u7f51"
                connectionStateDescription = "\u5df2\u8fde\u63a5\uff0c\u53ef\u7ee7\u7eed\u914d\u7f51\u6216\u67e5\u770b\u7f51\u7edc\u72b6\u6001"
                logBindingFlowInfo(
                    "\u5f00\u59cb\u914d\u7f51\u6210\u529f\uff1aWi-Fi \u914d\u7f6e\u5df2\u5165\u961f\u3002ssid=$ssid payload_bytes=${bytes.size}"
                )
                return true
            }
        }
        // Reached when the characteristic, handle, connection or device support is missing. The
        // log below records which of them were present.
        lastErrorMessage = "\u5f53\u524d\u8bbe\u5907\u8fd8\u4e0d\u80fd\u63a5\u6536 Wi\u2011Fi \u914d\u7f6e\u3002"
        logBindingFlowError(
            "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1acharacteristic_present=${characteristic != null}" +
                " gatt_present=${gatt != null} has_active_connection=$hasActiveConnection" +
                " device_info_supports=${deviceInfo?.supportsWiFiConfig}"
        )
        return false
    }

    /*
     * Sends the phone's account-binding state to the connected device over Bluetooth GATT and waits
     * until the device confirms it. syncBindingState first checks the link and the two pairing
     * characteristics, then builds a JSON command tagged with a fresh sync request id and checks its
     * size against a write limit. It then queues the write and polls the pairing state until
     * bindingStateMatches sees that id. lastErrorMessage is shared with the write's failure callback,
     * so it is cleared before each attempt and each pause; otherwise an old error would end a new
     * attempt early.
     */
    // Binding-state sync flow: checks the Bluetooth link, builds and writes the sync
    // payload, then waits for the device to confirm the binding state.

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
            // Set when the write fails to start or the device reports an error while waiting for confirmation.
            var receivedFailure = false
            lastErrorMessage?.takeIf { it.isNotBlank() }?.let {
                lastFailureMessage = it
                receivedFailure = true
            }
            while (!receivedFailure && System.currentTimeMillis() < deadline) {
                // The state is refreshed and then checked after 200 ms. The last check can
                // therefore land up to one delay past the deadline.
                refreshPairingState()
                kotlinx.coroutines.delay(200)
                if (bindingStateMatches(bound, cleanAccountID, cleanSyncRequestID)) {
                    lastErrorMessage = null
                    lastActionMessage = if (bound) "设备本地绑定状态已同步" else "设备本地绑定状态已清除"
                    logBindingFlowInfo(
                        "绑定账号后同步设备本地绑定状态成功：sync_request_id=$cleanSyncRequestID pairing_state_bind_info=${pairingState?.bindInfo?.let { it.bindingFlowDescription() }}"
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
    /**
     * Every refresh looks up discoveredCharacteristics by UUID, so a read can only be queued once the
     * matching characteristic is in this map.
     */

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
            deviceInfo = deviceInfo,
            pairingState = pairingState,
            supportsEmergencyTerminal = supportsEmergencyTerminal,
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
        wifiScanNetworksBySSID.clear()
        // The scanning flag is raised before the legacy read is queued.
        isWiFiScanning = true
        logBindingFlowInfo("扫描 Wi-Fi 读请求入队：legacy wifi_scan read。")
        enqueueGattOperation(LucyBluetoothGattOperation.Read(characteristic))
    }


    /*
     * Tracks Bluetooth provisioning state for a Lucy device and turns UI requests into queued GATT
     * reads and writes on the characteristics found during service discovery. Scan results are
     * filtered and merged into a peripheral list sorted by signal strength. Wi‑Fi scanning is driven
     * by JSON commands written to a control characteristic, and the pending action and cursor are kept
     * in fields that the failure paths clear again. Bind info reads fall back to reconnecting the
     * selected peripheral when the link is gone or the read cannot be queued. close stops scanning,
     * tears down the GATT and cancels the scope, so nothing launched on it runs afterwards.
     */

    /**
     * Needs both the control characteristic and a live connection. All earlier scan results,
     * status and errors are cleared before the write, and scanning is marked active up front;
     * onStartFailure reverses that flag and the pending fields.
     */
    private fun refreshPagedWiFiScan() {
        val controlCharacteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.wifiScanControlCharacteristicUUID]
        if (controlCharacteristic == null || !hasActiveConnection) {
            lastErrorMessage = "当前设备还不能刷新 Wi‑Fi 扫描。"
            return
        }

        lastErrorMessage = null
        lastWiFiScanPayload = null
        wifiScan = null
        wifiScanStatus = null
        wifiScanNetworksBySSID.clear()
        val payload = JSONObject()
            .put("action", "refresh")
            .put("force_rescan", true)
            .toString()
            .toByteArray(Charsets.UTF_8)
        pendingWiFiScanControlAction = "refresh"
        pendingWiFiScanPageCursor = null
        isWiFiScanning = true
        logBindingFlowInfo("扫描 Wi-Fi 分页刷新请求入队：wifi_scan_control action=refresh force_rescan=true")
        enqueueGattOperation(
            LucyBluetoothGattOperation.Write(
                characteristic = controlCharacteristic,
                payload = payload,
                onStartFailure = {
                    pendingWiFiScanControlAction = null
                    pendingWiFiScanPageCursor = null
                    isWiFiScanning = false
                    lastErrorMessage = "无法写入 Wi‑Fi 扫描请求。"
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
                payload = payload,
                onStartFailure = {
                    pendingWiFiScanControlAction = null
                    pendingWiFiScanPageCursor = null
                    isWiFiScanning = false
                    lastErrorMessage = "无法写入 Wi‑Fi 扫描分页请求。"
                },
            )
        )
        // If the write was never queued, clear the pending state and stop the scanning flag here,
        // then return without reading.
        if (!writeQueued) {
            pendingWiFiScanControlAction = null
            pendingWiFiScanPageCursor = null
            isWiFiScanning = false
            return
        }
        // Writes without response get no device acknowledgement, so read the scan page right away.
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
        lastErrorMessage = message?.trim()?.takeIf { it.isNotEmpty() }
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
            lastErrorMessage = "当前设备还没有绑定信息。"
            cancelBindInfoReadTimeout()
            logBindingFlowError(
                "读取绑定信息失败：没有 bind_info characteristic。" +
                    "known=${discoveredProvisioningCharacteristicNames}"
            )
            return
        }

        lastErrorMessage = null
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
            !hasActiveConnection -> lastErrorMessage = "请先通过蓝牙连接这台设备。"
            else -> lastErrorMessage = "当前设备没有暴露 bind_info 或 pairing_state 绑定信息特征。"
        }
    }

    fun refreshEmergencyTerminalResult() {
        val characteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.emergencyTerminalResultCharacteristicUUID]
        // Both a missing characteristic and a null GATT give the same message.
        if (characteristic == null || activeGatt == null) {
            lastErrorMessage = "当前设备还没有应急命令结果。"
            return
        }

        lastErrorMessage = null
        enqueueGattOperation(LucyBluetoothGattOperation.Read(characteristic))
    }

    /**
     * Scanning stops first, the GATT is closed and cleaned up, and the scope is
     * cancelled last so that cleanup is not cut short.
     */
    fun close() {
        stopScanning()
        cleanupActiveGatt(closeGatt = true)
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
            deviceID = inferredDeviceID,
            rssi = result.rssi,
            isConnectable = true,
        )
        logBindingFlowInfo(
            "扫描设备发现 Lucy 设备：${peripheral.bindingFlowDescription()} " +
                "advertises_lucy_service=$advertisesLucyService scan_record_name=${result.scanRecord?.deviceName}"
        )
        // Any entry with the same address is replaced, then the list is sorted by RSSI from
        // strongest to weakest with ties broken by name, so -40 comes before -70.
        discoveredPeripherals = 
            (discoveredPeripherals.filterNot { it.id == peripheral.id } + peripheral)
                .sortedWith(compareByDescending<LucyBluetoothPeripheralSummary> { it.rssi }.thenBy { it.name })
        
    }

    /*
     * Receives the Bluetooth GATT callbacks for the device's provisioning service and turns them into
     * store state and queued GATT operations. On service discovery, it records which known
     * characteristics exist, updates the summaries and connection flags, and queues notification
     * subscriptions and then initial reads. Read results and notifications both go to one shared
     * payload handler. Failed reads are handled first: a failed bind_info read starts a reconnect, and
     * other failures set an error. The bind-info recovery flag links discovery and reads, so a failed
     * recovery ends the connection attempt instead of queuing operations.
     */
    internal fun handleDiscoveredService(gatt: BluetoothGatt, service: BluetoothGattService) {
        val readQueue = arrayListOf<BluetoothGattCharacteristic>()
        val enableNotificationQueue = arrayListOf<BluetoothGattCharacteristic>()
        // orEmpty turns a null characteristic list into an empty one, so the counts, summaries and
        // loops below still run with zero entries.
        val allKnownCharacteristics = service.characteristics.orEmpty()
        // Holds only the names that the lookup recognizes, and distinct lists each name once even
        // if a UUID repeats.
        val knownNames = allKnownCharacteristics.mapNotNull { lucyBluetoothCharacteristicName(it.uuid) }
            .distinct()
        val hasBindInfo = allKnownCharacteristics.any { it.uuid == LucyBluetoothGATTProfile.bindInfoCharacteristicUUID }
        discoveredProvisioningCharacteristicNames = knownNames
        discoveredProvisioningCharacteristicSummary = lucyBluetoothProvisioningCharacteristicSummary(
            allKnownCharacteristics.size,
            knownNames,
            allKnownCharacteristics.any { it.uuid == LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID }
        )
        Log.i(
            "LucyBluetoothProvision",
            "BLE characteristics discovered count=${allKnownCharacteristics.size} known=$knownNames has_wifi_config=${allKnownCharacteristics.any { it.uuid == LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID }}"
        )
        logBindingFlowInfo(
            "连接设备服务特征发现：count=${allKnownCharacteristics.size} known=$knownNames " +
                "has_bind_info=$hasBindInfo has_wifi_config=${allKnownCharacteristics.any { it.uuid == LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID }} " +
                "has_wifi_scan=${allKnownCharacteristics.any { it.uuid == LucyBluetoothGATTProfile.wifiScanCharacteristicUUID }} " +
                "has_network_status=${allKnownCharacteristics.any { it.uuid == LucyBluetoothGATTProfile.networkStatusCharacteristicUUID }}"
        )
        // During bind-info recovery, a missing bind_info characteristic stops normal setup. If the
        // retry call returns true, the method returns and leaves state as it is. Otherwise the
        // recovery flag is cleared, an error and status are shown, and the connecting flag is
        // dropped, with nothing queued.
        if (isBindInfoRecoveryInProgress && !hasBindInfo) {
            val recovered = retryLucyServiceDiscoveryIfPossible(
                gatt = gatt,
                reason = "重连后未发现 bind_info 特征"
            )
            if (recovered) return
            isBindInfoRecoveryInProgress = false
            lastErrorMessage = "重连后没有发现 bind_info 绑定信息特征，请重新扫描并连接设备。"
            connectionStateDescription = "绑定信息不可用"
            isConnectingToPeripheral = false
            return
        }
        // Characteristics outside the profile's UUID set are neither stored nor queued, although
        // they were still counted in the summary above.
        allKnownCharacteristics.forEach { characteristic ->
            if (characteristic.uuid !in LucyBluetoothGATTProfile.allCharacteristicUUIDs) return@forEach
            discoveredCharacteristics[characteristic.uuid] = characteristic
            // Pairing state, network status, bind_info, Wi-Fi scan status and emergency result are
            // subscribed when they support notify. One characteristic can go into both queues; for
            // example, a bind_info with notify and read is subscribed and also read.
            if (characteristic.uuid == LucyBluetoothGATTProfile.pairingStateCharacteristicUUID &&
                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            ) {
                enableNotificationQueue += characteristic
            }
            if (characteristic.uuid == LucyBluetoothGATTProfile.networkStatusCharacteristicUUID &&
                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            ) {
                enableNotificationQueue += characteristic
            }
            if (characteristic.uuid == LucyBluetoothGATTProfile.bindInfoCharacteristicUUID &&
                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            ) {
                enableNotificationQueue += characteristic
            }
            if (characteristic.uuid == LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID &&
                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            ) {
                enableNotificationQueue += characteristic
            }
            if (characteristic.uuid == LucyBluetoothGATTProfile.emergencyTerminalResultCharacteristicUUID &&
                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            ) {
                emergencyTerminalResultUsesNotify = true
                enableNotificationQueue += characteristic
            }
            // Every readable recognized characteristic gets an initial read except the Wi-Fi scan
            // and scan-status pair, which are left out.
            if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0 &&
                characteristic.uuid != LucyBluetoothGATTProfile.wifiScanCharacteristicUUID &&
                characteristic.uuid != LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID
            ) {
                readQueue += characteristic
            }
        }
        // Built from every UUID in the service, whether recognized or not.
        lastGattDiscoverySummary = bluetoothGattDiscoverySummary(
            service.characteristics.orEmpty().mapTo(mutableSetOf()) { it.uuid }
        )
        Log.d(
            "LucyBluetoothProvisioning",
            "Lucy service characteristics=${service.characteristics.orEmpty().joinToString(",") { it.uuid.toString() }} " +
                "recognized=${discoveredCharacteristics.keys.joinToString(",")}"
        )
        // All subscriptions are enqueued ahead of all reads, so the queue holds notify setups
        // first and then reads, each in discovery order.
        enableNotificationQueue.forEach { characteristic ->
            logBindingFlowDebug("连接设备订阅通知入队：${lucyBluetoothCharacteristicName(characteristic.uuid) ?: characteristic.uuid}")
            enqueueGattOperation(LucyBluetoothGattOperation.EnableNotification(characteristic, true))
        }
        readQueue.forEach { characteristic ->
            logBindingFlowDebug("连接设备读取特征入队：${lucyBluetoothCharacteristicName(characteristic.uuid) ?: characteristic.uuid}")
            enqueueGattOperation(LucyBluetoothGattOperation.Read(characteristic))
        }
        // The connection is marked finished as soon as the operations are queued, not when they
        // complete.
        logBindingFlowInfo("连接设备完成：服务/特征已处理，可继续配网或读取绑定状态。")
        connectionStateDescription = "已连接，可继续配网或查看网络状态"
        isConnectingToPeripheral = false
    }

    internal fun handleCharacteristicRead(
        characteristic: BluetoothGattCharacteristic,
        status: Int,
        value: ByteArray
    ) {
        // The bind_info timeout is cancelled before the status check, so every bind_info read
        // callback cancels it, whether the read failed or not.
        if (characteristic.uuid == LucyBluetoothGATTProfile.bindInfoCharacteristicUUID) {
            cancelBindInfoReadTimeout()
        }
        logBindingFlowDebug(
            "GATT 读取回调：characteristic=${lucyBluetoothCharacteristicName(characteristic.uuid) ?: characteristic.uuid} " +
                "status=${formatGattStatus(status)} bytes=${value.size}"
        )
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.uuid == LucyBluetoothGATTProfile.wifiScanCharacteristicUUID ||
                characteristic.uuid == LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID
            ) {
                // A failed read of either Wi-Fi scan characteristic ends the scanning state.
                isWiFiScanning = false
            }
            // A bind_info failure sets no error message. It attempts a silent reconnect and clears
            // the recovery flag only when the reconnect call returns false.
            if (characteristic.uuid == LucyBluetoothGATTProfile.bindInfoCharacteristicUUID) {
                logBindingFlowWarning("读取绑定信息失败：status=${formatGattStatus(status)}，准备尝试重连。")
                val reconnected = reconnectSelectedPeripheral(
                    reason = "读取 bind_info 失败(status=${formatGattStatus(status)})",
                    silentBindInfoRecovery = true
                )
                if (!reconnected) {
                    isBindInfoRecoveryInProgress = false
                }
                return
            }
            // Any other failure shows the status and UUID, and the payload is dropped.
            lastErrorMessage =
                "读取特征失败(status=${formatGattStatus(status)}, uuid=${characteristic.uuid})。"
            return
        }
        // Only successful reads reach the shared payload handler.
        handleCharacteristicPayload(characteristic, value)
    }

    /**
     * Notifications use the same payload handler as reads but carry no status, so they skip all
     * the failure handling.
     */
    internal fun handleCharacteristicChanged(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        handleCharacteristicPayload(characteristic, value)
    }


    /*
     * Turns Bluetooth GATT read and write results from a device provisioning flow into state fields.
     * Each incoming characteristic payload is decoded as UTF-8 text and routed by characteristic UUID
     * to update device info, pairing state, network status, bind info, Wi-Fi scan pages or emergency
     * terminal results. Write callbacks start the next step: a Wi-Fi config write triggers status
     * refreshes, a scan-control write triggers either a page read or a status read, and each emergency
     * command frame write triggers the next frame. Emergency commands are split into frames up front
     * and queued with their request ID, so only one frame is in flight at a time.
     */
    /**
     * Empty payloads are reported only for bind info. For every other characteristic an empty
     * payload is dropped without changing state.
     */
    private fun handleCharacteristicPayload(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        // Trimming means a payload of only whitespace counts as empty.
        val text = value.toString(Charsets.UTF_8).trim()
        if (text.isEmpty()) {
            if (characteristic.uuid == LucyBluetoothGATTProfile.bindInfoCharacteristicUUID) {
                // The recovery flag ends here and in the normal bind info branch, so a bind info
                // read always clears it, whatever the payload.
                isBindInfoRecoveryInProgress = false
                lastErrorMessage = "设备返回的 bind_info 为空，请确认设备端注册服务正在运行。"
                logBindingFlowError("读取绑定信息失败：设备返回 bind_info 为空。")
            }
            return
        }

        when (characteristic.uuid) {
            LucyBluetoothGATTProfile.deviceInfoCharacteristicUUID -> {
                lastDeviceInfoPayload = text
                logBindingFlowDebugLong("读取设备信息原始 payload：", text)
                decodeDeviceInfo(text)?.let {
                    deviceInfo = it
                    logBindingFlowInfo("读取设备信息成功：${it.bindingFlowDescription()}")
                } ?: run {
                    lastErrorMessage = "设备返回的 device_info 无法解析。"
                    logBindingFlowError("读取设备信息失败：payload 无法解析。")
                }
            }
            LucyBluetoothGATTProfile.pairingStateCharacteristicUUID -> {
                lastPairingStatePayload = text
                logBindingFlowDebugLong("读取 pairing_state 原始 payload：", text)
                decodeLucyBluetoothPairingState(text)?.let {
                    pairingState = it
                    logBindingFlowInfo(
                        "读取 pairing_state 成功："
                            + "connected=${it.connected} "
                            + "last_sync_request_id=${it.lastSyncRequestID} "
                            + "updated_at_ms=${it.updatedAtMs} "
                            + "bind_info=${it.bindInfo?.bindingFlowDescription()}"
                    )
                } ?: run {
                    lastErrorMessage = "设备返回的 pairing_state/bind_info 无法解析。"
                    logBindingFlowError("读取 pairing_state 失败：payload 无法解析。")
                }
            }
            LucyBluetoothGATTProfile.networkStatusCharacteristicUUID -> {
                lastNetworkStatusPayload = text
                logBindingFlowDebugLong("读取网络状态原始 payload：", text)
                // Unlike the other branches, an undecodable network status keeps the previous
                // value and sets no error message.
                decodeLucyBluetoothNetworkStatus(text)?.let {
                    networkStatus = it
                    logBindingFlowInfo("读取网络状态成功：${it.bindingFlowDescription()}")
                }
            }
            LucyBluetoothGATTProfile.bindInfoCharacteristicUUID -> {
                lastBindInfoPayload = text
                logBindingFlowDebugLong("读取绑定信息原始 payload：", text)
                decodeLucyBluetoothBindInfo(text)?.let {
                    bindInfo = it
                    lastErrorMessage = null
                    logBindingFlowInfo("读取绑定信息成功：${it.bindingFlowDescription()}")
                } ?: run {
                    lastErrorMessage = "设备返回的 bind_info 无法解析。"
                    logBindingFlowError("读取绑定信息失败：payload 无法解析。")
                }
                // Set after both the success and the failure path, so a bad payload still ends the
                // recovery.
                isBindInfoRecoveryInProgress = false
            }
            LucyBluetoothGATTProfile.wifiScanCharacteristicUUID -> {
                lastWiFiScanPayload = text
                logBindingFlowDebugLong("扫描 Wi-Fi 结果原始 payload：", text)
                decodeLucyBluetoothWiFiScan(text)?.let { page ->
                    handleWiFiScanPage(page)
                } ?: run {
                    // An undecodable scan page drops the whole scan result and stops scanning,
                    // rather than keeping the pages merged so far.
                    wifiScan = null
                    isWiFiScanning = false
                    lastErrorMessage = "设备返回的 Wi‑Fi 扫描结果格式无效，请升级设备端配网服务后重试。"
                    logBindingFlowError("扫描 Wi-Fi 失败：结果 payload 无法解析。")
                }
            }
            LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID -> {
                logBindingFlowDebugLong("扫描 Wi-Fi 状态原始 payload：", text)
                decodeLucyBluetoothWiFiScanStatus(text)?.let {
                    wifiScanStatus = it
                    logBindingFlowInfo(
                        "扫描 Wi-Fi 状态："
                            + "status=${it.status} "
                            + "scan_id=${it.scanID} "
                            + "total=${it.total} "
                            + "next_refresh_allowed_at_ms=${it.nextRefreshAllowedAtMs} "
                            + "error=${it.error}"
                    )
                    // A status that is neither scanning nor failed, seen while a scan is in
                    // progress, starts fetching pages from cursor 0. If no scan is in progress,
                    // that status only updates wifiScanStatus.
                    if (it.isScanning) {
                        isWiFiScanning = true
                    } else if (it.status.equals("failed", ignoreCase = true)) {
                        isWiFiScanning = false
                        lastErrorMessage = it.error ?: "设备扫描 Wi‑Fi 失败。"
                        logBindingFlowError("扫描 Wi-Fi 失败：${lastErrorMessage.orEmpty()}")
                    } else if (isWiFiScanning) {
                        requestWiFiScanPage(cursor = 0)
                    }
                }
            }
            LucyBluetoothGATTProfile.emergencyTerminalResultCharacteristicUUID -> {
                lastEmergencyTerminalResultPayload = text
                // The raw bytes are passed on, not the trimmed text, so chunk data reaches the
                // handler unchanged.
                handleEmergencyTerminalPayload(value)
            }
        }
    }

    // Merges each received page into the networks collected so far and requests the next page if any.
    private fun handleWiFiScanPage(page: LucyBluetoothWiFiScan) {
        for (network in page.networks) {
            wifiScanNetworksBySSID[network.ssid] = network
        }
        // Connected networks come first, then stronger RSSI, then SSID in alphabetical order. For
        // example, A connected at -70, B at -40 and C at -40 sort as A, B, C.
        val mergedNetworks = wifiScanNetworksBySSID.values.sortedWith(
            compareByDescending<LucyBluetoothWiFiScanNetwork> { it.inUse }
                .thenByDescending { it.signal }
                .thenBy { it.ssid }
        )
        // A page total of zero or less falls back to the merged count. For example, total 0 with 7
        // merged networks gives 7.
        val totalNetworks = if (page.total > 0) page.total else mergedNetworks.size
        wifiScan = page.copy(networks = mergedNetworks, total = totalNetworks)
        lastErrorMessage = null
        logBindingFlowInfo(
            "扫描 Wi-Fi 结果："
                + "page_networks=${page.networks.size} "
                + "merged_networks=${mergedNetworks.size} "
                + "total=$totalNetworks "
                + "has_more=${page.hasMore} "
                + "next_cursor=${page.nextCursor} "
                + "ssids=${mergedNetworks.joinToString { it.ssid }}"
        )

        // Each requested page comes back through handleCharacteristicPayload, which makes a loop
        // that runs until a page reports no more results or paging is unsupported.
        if (supportsWiFiScanPaging && page.hasMore) {
            isWiFiScanning = true
            requestWiFiScanPage(cursor = page.nextCursor)
        } else {
            isWiFiScanning = false
            logBindingFlowInfo("扫描 Wi-Fi 完成：merged_networks=${mergedNetworks.size}")
        }
    }

    /**
     * A failed write sets an error and stops there. A successful write starts the follow-up step
     * chosen by the characteristic's UUID.
     */
    internal fun handleCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        // Falls back to the raw UUID string when the characteristic has no known name.
        val characteristicName = lucyBluetoothCharacteristicName(characteristic.uuid) ?: characteristic.uuid.toString()
        logBindingFlowDebug("GATT 写入回调：characteristic=$characteristicName status=${formatGattStatus(status)}")
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // A failed emergency command write with a request ID pending is reported only through
            // failEmergencyTerminalWrite. Without a pending ID it falls through to the generic
            // error below.
            if (characteristic.uuid == LucyBluetoothGATTProfile.emergencyTerminalCommandCharacteristicUUID) {
                pendingEmergencyTerminalWriteRequestID?.let { requestID ->
                    failEmergencyTerminalWrite(
                        requestID,
                        "蓝牙写入失败(status=${formatGattStatus(status)})。",
                    )
                    return
                }
            }
            lastErrorMessage = when (characteristic.uuid) {
                LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID -> "Wi‑Fi 配置写入失败(status=${formatGattStatus(status)})。"
                else -> "蓝牙写入失败(status=${formatGattStatus(status)}, uuid=${characteristic.uuid})。"
            }
            logBindingFlowError("GATT 写入失败：characteristic=$characteristicName message=${lastErrorMessage.orEmpty()}")
            return
        }

        when (characteristic.uuid) {
            LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID -> {
                logBindingFlowInfo("开始配网写入成功：wifi_config 已写入，准备刷新网络状态和绑定信息。")
                connectionStateDescription = "已连接，可继续配网或查看网络状态"
                refreshNetworkStatus()
                // Bind info is read right away only if the device supports it, one of the two
                // sources reports the device online, and the continue check allows another
                // refresh.
                if (supportsBindInfo &&
                    (bindInfo?.networkStatus.equals("online", ignoreCase = true) || networkStatus.isDeviceOnlineForBinding())
                    && lucyBluetoothShouldContinueBindInfoRefresh(bindInfo)
                ) {
                    refreshBindInfo()
                }
                // Runs after the immediate refresh, so later status reads can pick up a connection
                // that comes online after the config write.
                scheduleNetworkStatusRefreshes()
            }
            LucyBluetoothGATTProfile.pairingCommandCharacteristicUUID -> {
                refreshPairingState()
            }
            LucyBluetoothGATTProfile.wifiScanControlCharacteristicUUID -> {
                val action = pendingWiFiScanControlAction
                val cursor = pendingWiFiScanPageCursor
                // Both pending values are cleared before anything is read, so a later scan-control
                // write never reuses a stale action or cursor.
                pendingWiFiScanControlAction = null
                pendingWiFiScanPageCursor = null
                if (action == "set_cursor" && cursor != null) {
                    discoveredCharacteristics[LucyBluetoothGATTProfile.wifiScanCharacteristicUUID]?.let {
                        enqueueGattOperation(LucyBluetoothGattOperation.Read(it))
                    }
                } else if (action != null) {
                    readWiFiScanStatus()
                }
            }
            LucyBluetoothGATTProfile.emergencyTerminalCommandCharacteristicUUID -> {
                // Each completed frame write sends the next queued frame; an empty queue finishes
                // the command.
                writeNextEmergencyTerminalFrame(gatt, characteristic)
            }
        }
    }

    /**
     * Returns false when there is no connection or the payload cannot be framed; both cases are
     * reported through failEmergencyTerminalWrite with the request ID.
     */
    private fun writeEmergencyTerminalPayload(payload: JSONObject, requestID: String = makeEmergencyTerminalRequestID()): Boolean {
        val characteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.emergencyTerminalCommandCharacteristicUUID]
        val gatt = activeGatt
        if (characteristic == null || gatt == null) {
            failEmergencyTerminalWrite(requestID, "蓝牙应急终端连接已失效，请重新连接设备。")
            return false
        }

        // Adds request_id to the caller's JSON object itself before serializing it.
        payload.put("request_id", requestID)
        val data = payload.toString().toByteArray(Charsets.UTF_8)
        // A null result means the current ATT payload limit is too small to frame the command.
        val frames = emergencyTerminalWriteFrames(data, attPayloadLimit)
        if (frames == null) {
            failEmergencyTerminalWrite(requestID, "当前蓝牙写入上限太小，无法发送应急命令。")
            return false
        }

        lastErrorMessage = null
        emergencyTerminalResult = null
        lastEmergencyTerminalResultPayload = null
        // Earlier results, partial chunks and unsent frames are discarded, so each command starts
        // from a clean state.
        emergencyTerminalChunkAssemblies.clear()
        pendingEmergencyTerminalWriteFrames.clear()
        pendingEmergencyTerminalWriteFrames.addAll(frames)
        // The queue and request ID must be set before the first frame is written, because the
        // write callback reads them to send the next frame.
        pendingEmergencyTerminalWriteRequestID = requestID
        return writeNextEmergencyTerminalFrame(gatt, characteristic)
    }

    /**
     * Sends one queued frame per call and relies on handleCharacteristicWrite to call again after
     * each successful write.
     */
    private fun writeNextEmergencyTerminalFrame(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ): Boolean {
        // An empty queue means every frame was written. The timeout is cancelled and the code
        // switches to polling for the device's result.
        if (pendingEmergencyTerminalWriteFrames.isEmpty()) {
            cancelEmergencyTerminalWriteTimeout()
            pendingEmergencyTerminalWriteRequestID = null
            connectionStateDescription = "应急命令已发送，等待设备返回"
            scheduleEmergencyTerminalResultRefreshes()
            return true
        }
        val requestID = pendingEmergencyTerminalWriteRequestID
        val frame = pendingEmergencyTerminalWriteFrames.removeFirst()
        // The write timeout is restarted for every frame, so it limits each frame's write rather
        // than the whole command.
        requestID?.let { scheduleEmergencyTerminalWriteTimeout(it) }
        // The failure callback uses this copy, so it reports the request that sent this frame even
        // if the pending ID changes before the callback runs.
        val requestIDForFailure = requestID
        // The result of enqueueGattOperation is returned to the caller as the result of the whole
        // send.
        return enqueueGattOperation(
            LucyBluetoothGattOperation.Write(
                characteristic = characteristic,
                payload = frame,
                onStartFailure = {
                    requestIDForFailure?.let {
                        failEmergencyTerminalWrite(it, "无法写入蓝牙应急命令。")
                    }
                },
            )
        )
    }


    /*
     * Handles emergency terminal traffic over Bluetooth. It splits outgoing data into JSON chunk
     * frames that fit a payload limit and rebuilds incoming chunked results. It also polls for results
     * and network status on timed coroutine schedules. Incoming chunks gather per transfer id until a
     * final chunk completes a gap-free sequence, and the joined bytes then go back through the same
     * handler as a whole payload. Each refresh or timeout job is held in a field, so scheduling again
     * cancels the earlier one, and a decoded result cancels any pending result refreshes.
     */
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
                    if ((bindInfo?.networkStatus.equals("online", ignoreCase = true) || networkStatus.isDeviceOnlineForBinding()) && lucyBluetoothShouldContinueBindInfoRefresh(bindInfo)) {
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
    internal fun resetCharacteristicState(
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
        provisioningServiceDiscoveryFinished = false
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
    internal fun cleanupActiveGatt(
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
    internal fun scheduleScanAfterConnectionFailure() {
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
    internal fun reconnectSelectedPeripheral(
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


    /*
     * Runs Android BLE GATT work for Lucy device provisioning through a FIFO queue, so at most one
     * request is outstanding on the connection at a time. enqueueGattOperation adds an operation and
     * drains the queue. drainGattOperations starts operations until one must wait for a platform
     * callback, and that callback path must then call completeGattOperation to free the slot and start
     * the next one. Service discovery runs as a delayed coroutine on the main thread, with one bounded
     * retry that first tries a reflective GATT cache refresh. Helpers for permissions, state text and
     * binding-state matching report through shared state such as the last error message.
     */
    /**
     * Returns false and queues nothing when there is no live connection. Only Write operations get
     * onStartFailure in that case, so other kinds are dropped with just a log and an error
     * message. A true result means queued, not started.
     */
    private fun enqueueGattOperation(operation: LucyBluetoothGattOperation): Boolean {
        if (activeGatt == null || !isGattConnected) {
            lastErrorMessage = "蓝牙连接已断开，请重新连接设备。"
            logBindingFlowWarning(
                "GATT 操作入队失败：" +
                    "active_gatt_present=${activeGatt != null} " +
                    "is_gatt_connected=${isGattConnected} " +
                    "operation=${operation.bindingFlowOperationDescription()}"
            )
            if (operation is LucyBluetoothGattOperation.Write) {
                operation.onStartFailure()
            }
            return false
        }
        logBindingFlowDebug("GATT 操作入队：${operation.bindingFlowOperationDescription()}")
        pendingGattOperations.addLast(operation)
        // Draining right away starts the operation now if the slot is idle; otherwise it waits for
        // completeGattOperation.
        drainGattOperations()
        return true
    }

    /**
     * The GATT callback path calls this when an operation finishes. The identity check keeps a
     * stale connection from clearing the current slot.
     */
    fun completeGattOperation(gatt: BluetoothGatt) {
        if (activeGatt != gatt) return
        activeGattOperation = null
        drainGattOperations()
    }

    /**
     * Starts queued operations in order until one returns AwaitingCallback. Completed and Failed
     * free the slot, and the loop moves on. Example: with the queue [EnableNotification on a
     * characteristic with no config descriptor, Read, Write], the first completes at once, the
     * Read starts and the method returns, and the Write waits.
     */
    private fun drainGattOperations() {
        val gatt = activeGatt ?: return
        // A disconnected link leaves the queue intact rather than discarding it.
        if (!isGattConnected || activeGattOperation != null) return

        while (activeGattOperation == null && pendingGattOperations.isNotEmpty()) {
            val operation = pendingGattOperations.removeFirst()
            // The slot is marked busy before starting, so a drain triggered during the start
            // returns at the busy check.
            activeGattOperation = operation
            logBindingFlowDebug("GATT 操作开始：${operation.bindingFlowOperationDescription()}")
            when (startGattOperation(gatt, operation)) {
                LucyBluetoothGattOperationStart.Completed -> {
                    activeGattOperation = null
                }
                LucyBluetoothGattOperationStart.AwaitingCallback -> return
                LucyBluetoothGattOperationStart.Failed -> {
                    activeGattOperation = null
                }
            }
        }
    }

    private fun startGattOperation(
        gatt: BluetoothGatt,
        operation: LucyBluetoothGattOperation
    ): LucyBluetoothGattOperationStart {
        return when (operation) {
            is LucyBluetoothGattOperation.EnableNotification -> {
                setCharacteristicNotification(gatt, operation.characteristic, operation.enabled)
            }
            is LucyBluetoothGattOperation.Read -> {
                if (!readCharacteristic(gatt, operation.characteristic)) {
                    // Prefers a message already set during the failed attempt, such as the
                    // permission message; otherwise it falls back to a generic one naming the
                    // UUID.
                    val message = lastErrorMessage?.takeIf { it.isNotBlank() }
                        ?: "读取特征失败(uuid=${operation.characteristic.uuid})。"
                    // When the bind_info read fails, its timeout is cancelled and a silent
                    // reconnect is tried. The error is shown only if that reconnect did not start.
                    if (operation.characteristic.uuid == LucyBluetoothGATTProfile.bindInfoCharacteristicUUID) {
                        cancelBindInfoReadTimeout()
                        if (!reconnectSelectedPeripheral(
                                reason = "读取 bind_info 启动失败",
                                silentBindInfoRecovery = true
                            )
                        ) {
                            lastErrorMessage = message
                        }
                    } else {
                        lastErrorMessage = message
                    }
                    logBindingFlowWarning(
                        "GATT 读取启动失败：${operation.bindingFlowOperationDescription()} message=$message"
                    )
                    LucyBluetoothGattOperationStart.Failed
                } else {
                    if (operation.characteristic.uuid == LucyBluetoothGATTProfile.bindInfoCharacteristicUUID) {
                        // The timeout is armed only once the bind_info read has actually started.
                        scheduleBindInfoReadTimeout()
                    }
                    logBindingFlowDebug("GATT 读取启动成功：${operation.bindingFlowOperationDescription()}")
                    LucyBluetoothGattOperationStart.AwaitingCallback
                }
            }
            is LucyBluetoothGattOperation.Write -> {
                if (!writeCharacteristic(gatt, operation.characteristic, operation.payload)) {
                    operation.onStartFailure()
                    logBindingFlowWarning("GATT 写入启动失败：${operation.bindingFlowOperationDescription()}")
                    LucyBluetoothGattOperationStart.Failed
                } else {
                    logBindingFlowDebug("GATT 写入启动成功：${operation.bindingFlowOperationDescription()}")
                    LucyBluetoothGattOperationStart.AwaitingCallback
                }
            }
        }
    }

    /**
     * Sets the local notification flag, then writes the client configuration descriptor. It
     * returns Completed when the characteristic has no such descriptor, since no callback will
     * follow, and AwaitingCallback when the descriptor write was accepted.
     */
    @SuppressLint("MissingPermission")
    private fun setCharacteristicNotification(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        enabled: Boolean
    ): LucyBluetoothGattOperationStart {
        try {
            if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
                lastErrorMessage = "蓝牙通知订阅失败(uuid=${characteristic.uuid})。"
                return LucyBluetoothGattOperationStart.Failed
            }

            val descriptor = characteristic.getDescriptor(
                LucyBluetoothGATTProfile.clientConfigDescriptorUUID
            ) ?: return LucyBluetoothGattOperationStart.Completed

            val value = if (enabled) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else {
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            }

            // API 33 and later return a status code; older levels put the value on the descriptor
            // and return a Boolean.
            val didStart = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = value
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }

            if (!didStart) {
                lastErrorMessage = "蓝牙通知订阅失败(uuid=${characteristic.uuid})。"
                return LucyBluetoothGattOperationStart.Failed
            }
            return LucyBluetoothGattOperationStart.AwaitingCallback
        } catch (error: SecurityException) {
            lastErrorMessage = bluetoothConnectPermissionMessage()
            return LucyBluetoothGattOperationStart.Failed
        } catch (error: Throwable) {
            lastErrorMessage = 
                error.message?.takeIf { it.isNotBlank() }
                    ?: "蓝牙通知订阅失败(uuid=${characteristic.uuid})。"
            
            return LucyBluetoothGattOperationStart.Failed
        }
    }

    /**
     * Returns whether the platform accepted the read. A SecurityException sets the permission
     * message; other exceptions just return false, so the caller uses its generic message.
     */
    @SuppressLint("MissingPermission")
    private fun readCharacteristic(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ): Boolean {
        return try {
            gatt.readCharacteristic(characteristic)
        } catch (error: SecurityException) {
            lastErrorMessage = bluetoothConnectPermissionMessage()
            false
        } catch (error: Throwable) {
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun writeCharacteristic(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        payload: ByteArray
    ): Boolean {
        return try {
            // The write type is chosen before the write, so both API paths use the same one.
            val writeType = writeTypeForCharacteristic(characteristic)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(characteristic, payload, writeType) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    characteristic.value = payload
                    characteristic.writeType = writeType
                    gatt.writeCharacteristic(characteristic)
                }
            }
        } catch (error: SecurityException) {
            lastErrorMessage = bluetoothConnectPermissionMessage()
            false
        } catch (error: Throwable) {
            false
        }
    }

    /**
     * With-response when PROPERTY_WRITE is set, otherwise without response. Example: a
     * characteristic that only has PROPERTY_WRITE_NO_RESPONSE gets WRITE_TYPE_NO_RESPONSE, and one
     * with both bits gets WRITE_TYPE_DEFAULT.
     */
    private fun writeTypeForCharacteristic(characteristic: BluetoothGattCharacteristic): Int {
        return if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
    }

    fun startLucyServiceDiscovery(gatt: BluetoothGatt, delayMilliseconds: Long) {
        pendingServiceDiscoveryJob?.cancel()
        pendingServiceDiscoveryJob = scope.launch {
            if (delayMilliseconds > 0) {
                delay(delayMilliseconds)
            }
            // The connection may have changed during the delay, so stale requests stop here
            // without counting an attempt. After the delay the gatt may have been replaced or
            // disconnected, so discovery proceeds only for the still-active connection.
            if (activeGatt !== gatt || !hasActiveConnection) return@launch
            // The count rises before discoverServices is called, so a retry decision sees this
            // attempt.
            serviceDiscoveryAttemptCount += 1
            val attempt = serviceDiscoveryAttemptCount
            provisioningServiceDiscoveryFinished = false
            hasLucyProvisioningService = false
            discoveredProvisioningCharacteristicNames = emptyList()
            discoveredProvisioningCharacteristicSummary = null
            if (!isBindInfoRecoveryInProgress) {
                connectionStateDescription = if (serviceDiscoveryAttemptCount == 1) {
                    "已连接，正在读取配网能力"
                } else {
                    "正在重新读取配网能力"
                }
            }
            Log.d(
                "LucyBluetoothProvision",
                "discoverServices starting attempt=$attempt"
            )
            // A thrown exception from discoverServices counts the same as a false return: discovery did
            // not start.
            val serviceDiscoveryStarted = try {
                gatt.discoverServices()
            } catch (error: SecurityException) {
                lastErrorMessage = bluetoothConnectPermissionMessage()
                false
            } catch (error: Throwable) {
                lastErrorMessage = 
                    error.message?.takeIf { it.isNotBlank() }
                        ?: "发现 Lucy 蓝牙服务失败。"
                
                false
            }
            logBindingFlowInfo(
                "连接设备服务发现启动：attempt=${serviceDiscoveryAttemptCount} started=${serviceDiscoveryStarted} delay_ms=${delayMilliseconds}"
            )
            // Only a start that failed is handled here; a discovery that did start reports
            // through the GATT callback.
            if (!serviceDiscoveryStarted) {
                if (activeGatt !== gatt) return@launch
                // A leftover timeout from an earlier attempt must not fire against this failed start.
                pendingServiceDiscoveryTimeoutJob?.cancel()
                // When a retry is scheduled, teardown is skipped so the connection stays open for it.
                if (
                    retryLucyServiceDiscoveryIfPossible(
                        gatt = gatt,
                        reason = "无法开始发现 Lucy 蓝牙服务"
                    )
                ) {
                    return@launch
                }
                provisioningServiceDiscoveryFinished = true
                isBindInfoRecoveryInProgress = false
                lastErrorMessage = "无法开始发现 Lucy 蓝牙服务。"
                connectionStateDescription = "服务发现失败"
                isConnectingToPeripheral = false
                // Failure clears the gatt and provisioning state, then queues a new scan.
                cleanupActiveGatt(closeGatt = true, preserveLastError = true)
                scheduleScanAfterConnectionFailure()
                return@launch
            }
            pendingServiceDiscoveryTimeoutJob?.cancel()
            // The 8-second watchdog is dropped if the gatt changed or discovery already finished, so a
            // late timeout cannot tear down a newer connection.
            pendingServiceDiscoveryTimeoutJob = scope.launch {
                delay(8_000)
                if (activeGatt !== gatt || provisioningServiceDiscoveryFinished) return@launch
                if (
                    retryLucyServiceDiscoveryIfPossible(
                        gatt = gatt,
                        reason = "蓝牙服务发现超时"
                    )
                ) {
                    return@launch
                }
                provisioningServiceDiscoveryFinished = true
                isBindInfoRecoveryInProgress = false
                hasLucyProvisioningService = false
                discoveredProvisioningCharacteristicNames = emptyList()
                discoveredProvisioningCharacteristicSummary = "Lucy 蓝牙服务发现超时。"
                lastErrorMessage = "蓝牙服务发现超时，请靠近设备后重新连接。"
                connectionStateDescription = "服务发现超时"
                isConnectingToPeripheral = false
                cleanupActiveGatt(closeGatt = true, preserveLastError = true)
                scheduleScanAfterConnectionFailure()
                Log.w("LucyBluetoothProvision", "BLE service discovery timed out")
            }
        }
    }

    /**
     * Example: after attempt 1 the count is 1, so this refreshes the cache, clears the error and
     * schedules attempt 2. After attempt 2 the count is 2, and it returns false. The connection
     * text is left alone while bind_info recovery runs.
     */
    fun retryLucyServiceDiscoveryIfPossible(gatt: BluetoothGatt, reason: String): Boolean {
        if (activeGatt != gatt || serviceDiscoveryAttemptCount >= 2) {
            return false
        }

        val cacheRefreshed = refreshBluetoothGattCache(gatt)
        lastErrorMessage = null
        if (!isBindInfoRecoveryInProgress) {
            connectionStateDescription = "正在重新读取配网能力"
        }
        Log.w(
            "LucyBluetoothProvision",
            "$reason; retrying service discovery attempt=${serviceDiscoveryAttemptCount + 1} " +
                "cacheRefreshed=$cacheRefreshed " +
                "services=${formatGattServiceUUIDs(gatt)}"
        )
        startLucyServiceDiscovery(gatt, delayMilliseconds = 650L)
        return true
    }

    /**
     * Invokes the non-public refresh method through reflection. A non-Boolean result counts as
     * true, and any exception is logged and yields false.
     */
    fun refreshBluetoothGattCache(gatt: BluetoothGatt): Boolean {
        val result = runCatching {
            val method = gatt.javaClass.getMethod("refresh")
            method.invoke(gatt) as? Boolean ?: true
        }
        result.exceptionOrNull()?.let { error ->
            Log.w("LucyBluetoothProvision", "BLE GATT cache refresh unavailable", error)
        }
        return result.getOrDefault(false)
    }

    /**
     * Lists at most five uppercased UUIDs. Example: seven services give five UUIDs plus a suffix
     * carrying the count 7. A null or empty list gives the fixed placeholder.
     */
    fun formatGattServiceUUIDs(gatt: BluetoothGatt): String {
        val services = gatt.services ?: emptyList()
        if (services.isEmpty()) {
            return "无"
        }

        val serviceList = services
            .map { it.uuid.toString().uppercase(Locale.ROOT) }
            .take(5)
            .joinToString("、")
        val remainder = if (services.size > 5) " 等 ${services.size} 个" else ""
        return serviceList + remainder
    }

    private fun refreshBluetoothStateDescription() {
        val adapter = bluetoothManager?.adapter
        // Order matters: a missing adapter wins, then missing permissions, and only then the
        // enabled flag.
        val nextState = when {
            adapter == null -> "当前设备不支持蓝牙"
            !hasBluetoothScanPermission() || !hasBluetoothConnectPermission() -> "没有蓝牙权限"
            adapter.isEnabled -> "蓝牙可用"
            else -> "蓝牙已关闭"
        }
        bluetoothStateDescription = nextState
    }

    /**
     * Before Android 12, BLE scanning is gated by fine location; from Android 12 it is gated by
     * BLUETOOTH_SCAN.
     */
    private fun hasBluetoothScanPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPermission(Manifest.permission.BLUETOOTH_SCAN)
        } else {
            hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Before Android 12 there is no runtime connect permission, so this is treated as granted.
     */
    private fun hasBluetoothConnectPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            true
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(appContext, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun bluetoothScanPermissionMessage(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            "没有蓝牙扫描权限，无法发现附近 Lucy 设备。"
        } else {
            "没有位置权限，无法扫描附近蓝牙设备。"
        }
    }

    private fun bluetoothConnectPermissionMessage(): String {
        return "没有蓝牙连接权限，无法连接 Lucy 设备。"
    }

    private fun normalizedConnectedDeviceID(): String? {
        // Null when the device ID is missing or blank after trimming.
        return deviceInfo?.deviceID?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * When expecting unbound, it matches unless bindInfo says bound, so unknown bindInfo counts as
     * unbound. When expecting bound, equal sync request IDs match at once, including both being
     * null. Otherwise bindInfo must be bound, and a blank accountID accepts any user. Example: an
     * accountID of "u1" and a userID of " u1 " match after trimming.
     */
    private fun bindingStateMatches(
        bound: Boolean,
        accountID: String?,
        syncRequestID: String?
    ): Boolean {
        val bindInfo = pairingState?.bindInfo
        if (!bound) {
            return bindInfo?.isBound != true
        }
        if (pairingState?.lastSyncRequestID == syncRequestID) {
            return true
        }
        if (bindInfo == null || !bindInfo.isBound) {
            return false
        }
        if (accountID.isNullOrBlank()) {
            return true
        }
        return bindInfo.userID?.trim().orEmpty() == accountID
    }

    /**
     * Runs inline when already on the main looper; otherwise it posts, so the block runs later.
     */
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    private fun makeEmergencyTerminalRequestID(): String {
        // The dashless UUID is 32 hex characters, lowercased and cut to the first 16.
        return UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT).take(16)
    }

    private object EmergencyTerminalWriteLimits {
        const val DEFAULT_PAYLOAD_BYTES = 512
        const val MINIMUM_CHUNK_BYTES = 16
    }

    /**
     * The linked map keeps chunks in insertion order keyed by Int, and updatedAtMs defaults to the
     * creation time.
     */
    private data class EmergencyTerminalChunkAssembly(
        val chunks: MutableMap<Int, ByteArray> = linkedMapOf(),
        var updatedAtMs: Long = System.currentTimeMillis(),
    )
}


private const val LUCY_BLUETOOTH_TAG = "LucyBluetoothProvisioning"
private const val LUCY_BLUETOOTH_WIFI_SSID_MAX_BYTES = 32

private fun LucyBluetoothPeripheralSummary.bindingFlowDescription(): String =
    "id=$id name=$name device_id=$deviceID rssi=$rssi connectable=$isConnectable"

private fun LucyBluetoothDeviceInfo.bindingFlowDescription(): String =
    "device_id=$deviceID display_name=$displayName supports_wifi_config=$supportsWiFiConfig supports_wifi_scan=$supportsWiFiScan supports_network_status=$supportsNetworkStatus supports_pairing_state=$supportsPairingState supports_pairing_command=$supportsPairingCommand supports_bind_info=$supportsBindInfo locally_bound=$locallyBound requires_wifi_recovery_authorization=$requiresWiFiRecoveryAuthorization has_wifi_recovery_authorization=$hasWiFiRecoveryAuthorization wifi_recovery_challenge_present=${!wifiRecoveryChallenge.isNullOrBlank()} wifi_recovery_challenge_expires_at_ms=$wifiRecoveryChallengeExpiresAtMs wifi_recovery_algorithm=$wifiRecoveryAlgorithm local_api_hint=$localAPIHint"

private fun LucyBluetoothBindInfo.bindingFlowDescription(): String =
    "network_status=$networkStatus is_bound=$isBound binding_status=$bindingStatus registration_status=$registrationStatus device_type=$deviceType cdi=$cdi device_id=$deviceID user_id=$userID bound_at_ms=$boundAtMs error=$error"

private fun LucyBluetoothNetworkStatus.bindingFlowDescription(): String =
    "overall=$overall updated_at_ms=$updatedAtMs primary=${primary?.bindingFlowDescription()} wifi=${wifi?.bindingFlowDescription()} ethernet=${ethernet?.bindingFlowDescription()} last_wifi_config=${lastWiFiConfig?.bindingFlowDescription()}"

private fun LucyBluetoothNetworkInterface.bindingFlowDescription(): String =
    "device=$device type=$type state=$state connection=$connection addresses=$addresses gateway=$gateway online=${isOnline()}"

private fun LucyBluetoothWiFiConfigStatus.bindingFlowDescription(): String =
    "state=$state ssid=$ssid started_at_ms=$startedAtMs updated_at_ms=$updatedAtMs completed_at_ms=$completedAtMs password_provided=$passwordProvided message=$message"

internal fun LucyBluetoothGattOperation.bindingFlowOperationDescription(): String =
    when (this) {
        is LucyBluetoothGattOperation.Write -> "write characteristic=${lucyBluetoothCharacteristicName(characteristic.uuid) ?: characteristic.uuid} payload_bytes=${payload.size}"
        is LucyBluetoothGattOperation.Read -> "read characteristic=${lucyBluetoothCharacteristicName(characteristic.uuid) ?: characteristic.uuid}"
        is LucyBluetoothGattOperation.EnableNotification -> "enable_notification characteristic=${lucyBluetoothCharacteristicName(characteristic.uuid) ?: characteristic.uuid} enabled=$enabled"
    }

internal fun lucyBluetoothCharacteristicName(uuid: UUID): String? =
    when (uuid) {
        LucyBluetoothGATTProfile.deviceInfoCharacteristicUUID -> "device_info"
        // These names are for operation descriptions and include the 0004 suffix and the
        // emergency_ prefix. The summary labels below use shorter names for the same UUIDs.
        LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID -> "wifi_config(0004)"
        LucyBluetoothGATTProfile.pairingStateCharacteristicUUID -> "pairing_state"
        LucyBluetoothGATTProfile.pairingCommandCharacteristicUUID -> "pairing_command"
        LucyBluetoothGATTProfile.emergencyTerminalCommandCharacteristicUUID -> "emergency_terminal_command"
        LucyBluetoothGATTProfile.emergencyTerminalResultCharacteristicUUID -> "emergency_terminal_result"
        LucyBluetoothGATTProfile.networkStatusCharacteristicUUID -> "network_status"
        LucyBluetoothGATTProfile.bindInfoCharacteristicUUID -> "bind_info"
        LucyBluetoothGATTProfile.wifiScanCharacteristicUUID -> "wifi_scan"
        LucyBluetoothGATTProfile.wifiScanControlCharacteristicUUID -> "wifi_scan_control"
        LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID -> "wifi_scan_status"
        else -> null
    }

fun lucyBluetoothProvisioningCharacteristicSummary(
    serviceCharacteristicCount: Int,
    discoveredCharacteristicNames: List<String>,
    hasWiFiConfigCharacteristic: Boolean,
): String {
    // An empty list shows "无" instead of an empty string after the colon.
    val names = discoveredCharacteristicNames.takeIf { it.isNotEmpty() }?.joinToString("、") ?: "无"
    val prefix = if (hasWiFiConfigCharacteristic) {
        "已发现 Wi‑Fi 配网写入口 0004"
    } else {
        "未发现 Wi‑Fi 配网写入口 0004"
    }
    return "$prefix；Lucy 服务特征数 $serviceCharacteristicCount，已识别：$names。"
}

fun lucyBluetoothWiFiProvisioningStatusMessage(
    hasActiveConnection: Boolean,
    provisioningServiceDiscoveryFinished: Boolean,
    hasLucyProvisioningService: Boolean,
    hasWiFiConfigCharacteristic: Boolean,
    deviceInfoSupportsWiFiConfig: Boolean?,
    discoveredCharacteristicNames: List<String>,
): String? {
    if (!hasActiveConnection) {
        return "先连接设备蓝牙，再发送 Wi‑Fi 配置。"
    }
    // This readiness check comes before the discovery-finished check, so a connection that already
    // has both the 0004 characteristic and device_info support reports ready even while discovery
    // is still running. The later branches only run once discovery has finished.
    if (hasWiFiConfigCharacteristic && deviceInfoSupportsWiFiConfig == true) {
        return "已读取 Wi‑Fi 配网写入口。"
    }
    if (!provisioningServiceDiscoveryFinished) {
        return "已连接设备，正在读取配网能力。"
    }
    if (!hasLucyProvisioningService) {
        return "已连接设备，但没有发现 Lucy Device Provisioning 服务。"
    }
    // This branch separates a device whose device_info explicitly denies Wi‑Fi config from one
    // whose device_info has not been read yet (null), which falls through to the next branch.
    if (hasWiFiConfigCharacteristic && deviceInfoSupportsWiFiConfig == false) {
        return "已发现 Wi‑Fi 配网特征 0004，但 device_info 未声明支持 Wi‑Fi 配网。请升级设备端配网服务后重试。"
    }
    if (hasWiFiConfigCharacteristic) {
        return "已发现 Wi‑Fi 配网特征 0004，正在读取 device_info 配网能力。"
    }
    if (discoveredCharacteristicNames.isEmpty()) {
        return "已发现 Lucy 服务，但没有识别到 iOS 蓝图里的配网特征。请重新连接设备或检查设备端 provisioning 服务。"
    }
    return "已发现 Lucy 服务，但本次没有发现 Wi‑Fi 配网特征 0004。已发现：${discoveredCharacteristicNames.joinToString("、")}。"
}

fun lucyBluetoothWiFiSSIDValidationMessage(ssid: String): String? {
    // The limit is counted in UTF‑8 bytes, not characters. Eleven CJK characters take 33 bytes and
    // are rejected, while 32 ASCII characters pass. An empty string gives 0 bytes and the "enter a
    // name" message.
    val byteCount = ssid.toByteArray(Charsets.UTF_8).size
    return when {
        byteCount == 0 -> "请输入 Wi‑Fi 名称。"
        byteCount > LUCY_BLUETOOTH_WIFI_SSID_MAX_BYTES -> "Wi‑Fi 名称长度无效，请输入 1 到 32 字节的 SSID。"
        else -> null
    }
}

/**
 * A missing or blank device_id or display_name throws inside runCatching, so the whole payload
 * decodes to null rather than a partial object. Malformed JSON does the same.
 */
fun decodeLucyBluetoothDeviceInfo(payload: String): LucyBluetoothDeviceInfo? =
    runCatching {
        val json = JSONObject(payload)
        // has_wifi_recovery_authorization defaults to the opposite of
        // requires_wifi_recovery_authorization. A device that needs no authorization counts as
        // already authorized, and one that needs it counts as unauthorized until it says
        // otherwise. wifi_recovery_proof_algorithm is read only when wifi_recovery_algorithm is
        // absent or blank.
        LucyBluetoothDeviceInfo(
            deviceID = json.requiredString("device_id"),
            displayName = json.requiredString("display_name"),
            supportsWiFiConfig = json.optBoolean("supports_wifi_config", false),
            supportsWiFiScan = json.optBoolean("supports_wifi_scan", false),
            supportsNetworkStatus = json.optBoolean("supports_network_status", false),
            supportsPairingState = json.optBoolean("supports_pairing_state", false),
            supportsPairingCommand = json.optBoolean("supports_pairing_command", false),
            supportsBindInfo = json.optBoolean("supports_bind_info", false),
            supportsEmergencyTerminal = json.optBoolean("supports_emergency_terminal", false),
            supportsShellTerminal = json.optBoolean("supports_shell_terminal", false),
            locallyBound = json.optBoolean("locally_bound", false),
            requiresWiFiRecoveryAuthorization = json.optBoolean("requires_wifi_recovery_authorization", false),
            hasWiFiRecoveryAuthorization = json.optBoolean(
                "has_wifi_recovery_authorization",
                !json.optBoolean("requires_wifi_recovery_authorization", false),
            ),
            wifiRecoveryChallenge = json.optTrimmedStringOrNull("wifi_recovery_challenge"),
            wifiRecoveryChallengeExpiresAtMs = json.optLongOrNull("wifi_recovery_challenge_expires_at_ms"),
            wifiRecoveryAlgorithm = json.optTrimmedStringOrNull("wifi_recovery_algorithm")
                ?: json.optTrimmedStringOrNull("wifi_recovery_proof_algorithm"),
            localAPIHint = json.optTrimmedStringOrNull("local_api_hint"),
        )
    }.getOrNull()

internal fun decodeDeviceInfo(payload: String): LucyBluetoothDeviceInfo? = decodeLucyBluetoothDeviceInfo(payload)

/**
 * Refresh keeps going only while no final answer has arrived. It stops once any of these holds: a
 * non-blank cdi, isBound, a binding_status of "bound" in any case, or a non-blank error. A null
 * bindInfo, meaning nothing decoded yet, always continues.
 */
fun lucyBluetoothShouldContinueBindInfoRefresh(bindInfo: LucyBluetoothBindInfo?): Boolean =
    bindInfo == null ||
        !(!bindInfo.cdi.isNullOrBlank() ||
            bindInfo.isBound ||
            bindInfo.bindingStatus.equals("bound", ignoreCase = true) ||
            !bindInfo.error.isNullOrBlank())

fun lucyBluetoothScanFailureMessage(errorCode: Int): String =
    when (errorCode) {
        ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "蓝牙扫描已经在运行，请稍后再试。"
        ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "蓝牙扫描注册失败，系统蓝牙栈暂时没有接受新的扫描请求。请稍后重试或重启手机蓝牙。"
        ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "蓝牙扫描内部错误，请稍后重试或重启手机蓝牙。"
        ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "当前手机不支持此蓝牙扫描能力。"
        // This code has no named constant here, so it is matched by value. It keeps its own
        // message instead of the generic fallback.
        5 -> "蓝牙扫描硬件资源不足，请稍后重试或关闭其他蓝牙扫描应用。"
        else -> "蓝牙扫描失败(error=$errorCode)。"
    }

fun decodeLucyBluetoothPairingState(payload: String): LucyBluetoothPairingState? =
    runCatching { decodeLucyBluetoothPairingStateOrThrow(payload) }.getOrNull()

@Throws(JSONException::class)
fun decodeLucyBluetoothPairingStateOrThrow(payload: String): LucyBluetoothPairingState {
    val json = JSONObject(payload)
    // A latest_otp object missing its fields still yields an OTP, with an empty request id, an
    // empty code and an expiry of 0.
    return LucyBluetoothPairingState(
        connected = json.optBoolean("connected", false),
        latestOTP = json.optJSONObject("latest_otp")?.let { otp ->
            LucyBluetoothPairingOTP(
                requestID = otp.optTrimmedStringOrNull("request_id").orEmpty(),
                otp = otp.optTrimmedStringOrNull("otp").orEmpty(),
                expiresAtMs = otp.optLongOrNull("expires_at_ms") ?: 0L,
                issuedAtMs = otp.optLongOrNull("issued_at_ms"),
            )
        },
        bindInfo = json.optJSONObject("bind_info")?.let(::decodeLucyBluetoothBindInfoObject),
        lastSyncRequestID = json.optTrimmedStringOrNull("last_sync_request_id"),
        updatedAtMs = json.optLongOrNull("updated_at_ms"),
    )
}

fun decodeLucyBluetoothBindInfo(payload: String): LucyBluetoothBindInfo? =
    runCatching {
        decodeLucyBluetoothBindInfoObject(JSONObject(payload))
    }.getOrNull()

/**
 * Wi‑Fi config support needs both the discovered characteristic and the device_info flag. Either
 * one alone is not enough.
 */
fun supportsBluetoothWiFiConfigFromProfile(
    discoveredCharacteristicUUIDs: Set<UUID>,
    deviceInfoSupportsWiFiConfig: Boolean,
): Boolean =
    LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID in discoveredCharacteristicUUIDs &&
        deviceInfoSupportsWiFiConfig

/**
 * The same two-part rule applies to scanning, using the wifi_scan characteristic and its
 * device_info flag.
 */
fun supportsBluetoothWiFiScanFromProfile(
    discoveredCharacteristicUUIDs: Set<UUID>,
    deviceInfoSupportsWiFiScan: Boolean,
): Boolean =
    LucyBluetoothGATTProfile.wifiScanCharacteristicUUID in discoveredCharacteristicUUIDs &&
        deviceInfoSupportsWiFiScan

/**
 * The sorting is applied to the labels after mapping, so known names and truncated UUIDs are
 * interleaved alphabetically.
 */
fun bluetoothGattDiscoverySummary(discoveredCharacteristicUUIDs: Set<UUID>): String {
    // Unknown characteristics are shown by the first 8 characters of their UUID.
    val discovered = discoveredCharacteristicUUIDs
        .map { bluetoothCharacteristicLabel(it) ?: it.toString().take(8) }
        .sorted()
        .joinToString("、")
    val prefix = if (discovered.isEmpty()) "未发现 Lucy 特征" else "已发现：$discovered"
    // Only the Wi‑Fi config and scan characteristics are reported as missing. Other absent
    // characteristics do not appear in the summary.
    val missing = listOfNotNull(
        "wifi_config".takeIf { LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID !in discoveredCharacteristicUUIDs },
        "wifi_scan".takeIf { LucyBluetoothGATTProfile.wifiScanCharacteristicUUID !in discoveredCharacteristicUUIDs },
        "wifi_scan_control".takeIf { LucyBluetoothGATTProfile.wifiScanControlCharacteristicUUID !in discoveredCharacteristicUUIDs },
        "wifi_scan_status".takeIf { LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID !in discoveredCharacteristicUUIDs },
    )
    return if (missing.isEmpty()) {
        prefix
    } else {
        "$prefix；缺少：${missing.joinToString("、")}"
    }
}

private fun bluetoothCharacteristicLabel(uuid: UUID): String? =
    when (uuid) {
        LucyBluetoothGATTProfile.deviceInfoCharacteristicUUID -> "device_info"
        LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID -> "wifi_config"
        LucyBluetoothGATTProfile.pairingStateCharacteristicUUID -> "pairing_state"
        LucyBluetoothGATTProfile.pairingCommandCharacteristicUUID -> "pairing_command"
        LucyBluetoothGATTProfile.emergencyTerminalCommandCharacteristicUUID -> "terminal_command"
        LucyBluetoothGATTProfile.emergencyTerminalResultCharacteristicUUID -> "terminal_result"
        LucyBluetoothGATTProfile.networkStatusCharacteristicUUID -> "network_status"
        LucyBluetoothGATTProfile.bindInfoCharacteristicUUID -> "bind_info"
        LucyBluetoothGATTProfile.wifiScanCharacteristicUUID -> "wifi_scan"
        LucyBluetoothGATTProfile.wifiScanControlCharacteristicUUID -> "wifi_scan_control"
        LucyBluetoothGATTProfile.wifiScanStatusCharacteristicUUID -> "wifi_scan_status"
        else -> null
    }

private fun decodeLucyBluetoothBindInfoObject(json: JSONObject): LucyBluetoothBindInfo {
    val cuk = json.optTrimmedStringOrNull("cuk")
    val userID = json.optTrimmedStringOrNull("user_id")
    val boundAtMs = json.optLongOrNull("bound_at_ms")
    val explicitlyBound = json.optBoolOrNull("bound")
    val bindingStatus = json.optTrimmedStringOrNull("binding_status")
    // isBound is inferred from several signals, so a device that omits "bound" still counts as
    // bound. Any of these is enough: bound == true, binding_status "bound", a non-blank cuk or
    // user_id, or any bound_at_ms value, including 0.
    return LucyBluetoothBindInfo(
        networkStatus = json.optTrimmedStringOrNull("network_status"),
        cuk = cuk,
        userID = userID,
        isBound = explicitlyBound == true ||
            bindingStatus.equals("bound", ignoreCase = true) ||
            !cuk.isNullOrBlank() ||
            !userID.isNullOrBlank() ||
            boundAtMs != null,
        boundAtMs = boundAtMs,
        cdi = json.optTrimmedStringOrNull("cdi"),
        deviceID = json.optTrimmedStringOrNull("device_id"),
        deviceType = json.optTrimmedStringOrNull("device_type"),
        registrationStatus = json.optTrimmedStringOrNull("registration_status"),
        bindingStatus = bindingStatus,
        error = json.optTrimmedStringOrNull("error"),
    )
}

fun decodeLucyBluetoothNetworkStatus(payload: String): LucyBluetoothNetworkStatus? =
    runCatching {
        val json = JSONObject(payload)
        // The overall field defaults to an empty string, and a missing interfaces array gives an
        // empty list, so callers need not check for null on either.
        LucyBluetoothNetworkStatus(
            updatedAtMs = json.optLongOrNull("updated_at_ms"),
            overall = json.optTrimmedStringOrNull("overall").orEmpty(),
            primary = json.optJSONObject("primary")?.let(::decodeBluetoothNetworkInterface),
            ethernet = json.optJSONObject("ethernet")?.let(::decodeBluetoothNetworkInterface),
            wifi = json.optJSONObject("wifi")?.let(::decodeBluetoothNetworkInterface),
            interfaces = json.optJSONArray("interfaces").toBluetoothNetworkInterfaces(),
            lastWiFiConfig = json.optJSONObject("last_wifi_config")?.let(::decodeBluetoothWiFiConfigStatus),
        )
    }.getOrNull()

private fun decodeBluetoothNetworkInterface(json: JSONObject): LucyBluetoothNetworkInterface =
    LucyBluetoothNetworkInterface(
        device = json.optTrimmedStringOrNull("device").orEmpty(),
        type = json.optTrimmedStringOrNull("type").orEmpty(),
        state = json.optTrimmedStringOrNull("state").orEmpty(),
        connection = json.optTrimmedStringOrNull("connection"),
        addresses = json.optJSONArray("addresses").toBluetoothStringList(),
        gateway = json.optTrimmedStringOrNull("gateway"),
    )

private fun decodeBluetoothWiFiConfigStatus(json: JSONObject): LucyBluetoothWiFiConfigStatus =
    LucyBluetoothWiFiConfigStatus(
        state = json.optTrimmedStringOrNull("state").orEmpty(),
        ssid = json.optTrimmedStringOrNull("ssid"),
        startedAtMs = json.optLongOrNull("started_at_ms"),
        updatedAtMs = json.optLongOrNull("updated_at_ms"),
        completedAtMs = json.optLongOrNull("completed_at_ms"),
        passwordProvided = json.optBoolOrNull("password_provided"),
        message = json.optTrimmedStringOrNull("message"),
    )

fun decodeLucyBluetoothWiFiScan(payload: String): LucyBluetoothWiFiScan? =
    runCatching {
        val json = JSONObject(payload)
        val networks = json.optJSONArray("networks").toBluetoothWiFiScanNetworks()
        val cursor = json.optIntOrNull("cursor") ?: 0
        // When the device omits paging fields, they are derived from this page. For example,
        // cursor 20 with 5 networks gives nextCursor 25, and total falls back to the page size.
        // hasMore defaults to false, so a payload with no paging data is treated as the last page.
        LucyBluetoothWiFiScan(
            scanID = json.optTrimmedStringOrNull("scan_id"),
            updatedAtMs = json.optLongOrNull("updated_at_ms"),
            source = json.optTrimmedStringOrNull("source"),
            cursor = cursor,
            nextCursor = json.optIntOrNull("next_cursor") ?: (cursor + networks.size),
            hasMore = json.optBoolOrNull("has_more") ?: false,
            total = json.optIntOrNull("total") ?: networks.size,
            networks = networks,
        )
    }.getOrNull()

fun decodeLucyBluetoothWiFiScanStatus(payload: String): LucyBluetoothWiFiScanStatus? =
    runCatching {
        var json = JSONObject(payload)
        LucyBluetoothWiFiScanStatus(
            status = json.optTrimmedStringOrNull("status").orEmpty(),
            scanID = json.optTrimmedStringOrNull("scan_id"),
            updatedAtMs = json.optLongOrNull("updated_at_ms"),
            startedAtMs = json.optLongOrNull("started_at_ms"),
            source = json.optTrimmedStringOrNull("source"),
            total = json.optIntOrNull("total") ?: 0,
            nextRefreshAllowedAtMs = json.optLongOrNull("next_refresh_allowed_at_ms"),
            error = json.optTrimmedStringOrNull("error"),
        )
    }.getOrNull()

internal fun decodeEmergencyTerminalResult(payload: String): LucyBluetoothEmergencyTerminalResult? =
    runCatching {
        val json = JSONObject(payload)
        // A payload without "ok" is not treated as a result, so null is returned instead of an
        // object with ok = false.
        if (!json.has("ok")) {
            return@runCatching null
        }
        LucyBluetoothEmergencyTerminalResult(
            ok = json.optBoolean("ok", false),
            requestID = json.optTrimmedStringOrNull("request_id"),
            command = json.optTrimmedStringOrNull("command"),
            startedAtMs = json.optLongOrNull("started_at_ms"),
            completedAtMs = json.optLongOrNull("completed_at_ms"),
            durationMs = json.optIntOrNull("duration_ms"),
            exitCode = json.optIntOrNull("exit_code"),
            stdout = json.optTrimmedStringOrNull("stdout"),
            stderr = json.optTrimmedStringOrNull("stderr"),
            message = json.optTrimmedStringOrNull("message"),
            ownerConfigured = json.optBoolOrNull("owner_configured"),
            ownerID = json.optTrimmedStringOrNull("owner_id"),
            challenge = json.optTrimmedStringOrNull("challenge"),
            shellCommand = json.optTrimmedStringOrNull("shell_command"),
        )
    }.getOrNull()

internal fun decodeEmergencyTerminalResultChunk(payload: String): EmergencyTerminalResultChunk? =
    runCatching {
        val json = JSONObject(payload)
        // A chunk needs a type "t", data "d", request id "id" and sequence "s". Any missing field,
        // or "d" that is not valid Base64, makes the decoder return null. "e" marks the final
        // chunk and defaults to false.
        val type = json.optTrimmedStringOrNull("t") ?: return@runCatching null
        val encodedData = json.requiredString("d")
        val requestID = json.requiredString("id")
        val seq = json.optIntOrNull("s") ?: return@runCatching null
        val isLast = json.optBoolean("e", false)
        val data = Base64.getDecoder().decode(encodedData)
        EmergencyTerminalResultChunk(
            type = type,
            id = requestID,
            sequence = seq,
            isFinal = isLast,
            data = data,
        )
    }.getOrNull()

/**
 * Blank values count as missing. The thrown exception is caught by the runCatching in each caller
 * and becomes a null result.
 */
private fun JSONObject.requiredString(key: String): String =
    optTrimmedStringOrNull(key)?.takeIf(String::isNotBlank)
        ?: throw IllegalArgumentException("missing $key")

private fun JSONObject.optTrimmedStringOrNull(key: String): String? {
    if (!has(key) || isNull(key)) return null
    // Values are trimmed, and whitespace-only strings become null, so callers never see "" from
    // this helper. Non-string values come back as their string form.
    return optString(key, "").trim().takeIf(String::isNotEmpty)
}

private fun JSONObject.optLongOrNull(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    // A present value of the wrong type yields null for this one field instead of failing the
    // whole decode.
    return runCatching { getLong(key) }.getOrNull()
}

private fun JSONObject.optIntOrNull(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    return runCatching { getInt(key) }.getOrNull()
}

private fun JSONObject.optBoolOrNull(key: String): Boolean? {
    if (!has(key) || isNull(key)) return null
    return runCatching { getBoolean(key) }.getOrNull()
}

private fun JSONArray?.toBluetoothStringList(): List<String> {
    val raw = this ?: return emptyList()
    return buildList {
        for (index in 0 until raw.length()) {
            // Non-string entries are kept in their string form, and blank entries are dropped.
            raw.opt(index)?.toString()?.trim()?.takeIf(String::isNotEmpty)?.let(::add)
        }
    }
}

private fun JSONArray?.toBluetoothNetworkInterfaces(): List<LucyBluetoothNetworkInterface> {
    val raw = this ?: return emptyList()
    return buildList {
        for (index in 0 until raw.length()) {
            raw.optJSONObject(index)?.let(::decodeBluetoothNetworkInterface)?.let(::add)
        }
    }
}

private fun JSONArray?.toBluetoothWiFiScanNetworks(): List<LucyBluetoothWiFiScanNetwork> {
    val raw = this ?: return emptyList()
    return buildList {
        for (index in 0 until raw.length()) {
            // Entries that are not objects, or that have no usable ssid, are skipped, so networks
            // may be shorter than the raw array. signal defaults to 0 when absent.
            val json = raw.optJSONObject(index) ?: continue
            val ssid = json.optTrimmedStringOrNull("ssid") ?: continue
            add(
                LucyBluetoothWiFiScanNetwork(
                    ssid = ssid,
                    security = json.optTrimmedStringOrNull("security"),
                    signal = json.optIntOrNull("signal") ?: 0,
                    inUse = json.optBoolean("in_use", false),
                ),
            )
        }
    }
}

/**
 * The names are tried in argument order, and the first one that normalizes to a device ID wins.
 * Null and blank names are skipped.
 */
fun inferredLucyBluetoothDeviceIDFromNames(vararg names: String?): String? =
    names.firstNotNullOfOrNull { normalizedLucyBluetoothDeviceIDFromName(it) }

private fun normalizedLucyBluetoothDeviceIDFromName(name: String?): String? {
    val raw = name?.trim().orEmpty()
    if (raw.isEmpty()) return null

    // Canonical device IDs look like prefix_shortcode or prefix_shortcode_hex8.
    val parts = raw.split("_")
    // A name already in canonical form is returned unchanged, with no case folding, so only
    // lowercase prefixes and codes match here.
    if (isValidLucyDeviceIDParts(parts)) return raw

    // Hyphenated short names (prefix-shortcode) are mapped to the canonical underscore form.
    val hyphenParts = raw.split("-", limit = 2)
    // The hyphen form allows only a prefix and a 7-character code. Unlike the underscore form, it
    // has no hex8 suffix. For example, "LucyPi-abc2345" becomes "lp5_abc2345".
    if (hyphenParts.size == 2) {
        // Prefix matching here ignores case and surrounding spaces, but the code after the hyphen
        // must still be lowercase.
        val prefix = legacyLucyBluetoothPrefix(hyphenParts[0]) ?: return null
        val tail = hyphenParts[1]
        if (isValidLucyDeviceShortCode(tail)) {
            return "${prefix}_$tail"
        }
    }
    return null
}

private fun isValidLucyDeviceIDParts(parts: List<String>): Boolean {
    if (parts.size != 2 && parts.size != 3) return false
    val familyPrefix = parts.firstOrNull()
    if (familyPrefix !in setOf("lp5", "npc", "usr")) return false
    val tail = parts.getOrNull(1).orEmpty()
    if (!isValidLucyDeviceShortCode(tail)) return false
    // The optional third part must be exactly 8 lowercase hex digits.
    if (parts.size == 3 && !parts[2].matches(Regex("^[0-9a-f]{8}$"))) return false
    return true
}

private fun isValidLucyDeviceShortCode(raw: String): Boolean {
    // The alphabet has no 0, 1, i, l or o, so a code containing any of those is rejected even if
    // it is 7 characters long.
    val lowercase = "23456789abcdefghjkmnpqrstuvwxyz"
    return raw.length == 7 && raw.all { it in lowercase }
}

private fun legacyLucyBluetoothPrefix(raw: String): String? =
    when (raw.trim().lowercase()) {
        "lucypi", "lp5" -> "lp5"
        "npc", "lucynpc" -> "npc"
        "usr", "lucy" -> "usr"
        else -> null
    }

/**
 * The status is shown in uppercase hex, padded to at least two digits. For example, 8 becomes
 * "0x08" and 133 becomes "0x85".
 */
internal fun formatGattStatus(status: Int): String =
    "0x${status.toString(16).uppercase().padStart(2, '0')}"

/**
 * Bind info also needs both the characteristic and the device_info flag, on a live connection.
 */
fun lucyBluetoothBindInfoAvailable(
    hasActiveConnection: Boolean,
    hasBindInfoCharacteristic: Boolean,
    deviceInfoSupportsBindInfo: Boolean,
): Boolean =
    hasActiveConnection &&
        hasBindInfoCharacteristic &&
        deviceInfoSupportsBindInfo

/**
 * State sync needs both pairing characteristics, since a command written to one is answered
 * through the other.
 */
fun lucyBluetoothBindingStateSyncAvailable(
    hasActiveConnection: Boolean,
    hasPairingCommandCharacteristic: Boolean,
    hasPairingStateCharacteristic: Boolean,
): Boolean =
    hasActiveConnection &&
        hasPairingCommandCharacteristic &&
        hasPairingStateCharacteristic

fun lucyBluetoothGattFeatureAvailable(
    hasActiveConnection: Boolean,
    hasCharacteristic: Boolean,
): Boolean =
    hasActiveConnection && hasCharacteristic

/**
 * A restart is only suggested for these two failures. Every other code, including unknown ones, is
 * reported without a retry.
 */
fun lucyBluetoothScanFailureCanRestart(errorCode: Int): Boolean =
    errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED ||
        errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
