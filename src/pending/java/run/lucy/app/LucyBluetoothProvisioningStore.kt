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

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.ArrayDeque
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Silences the Bluetooth permission lint check for every member, so nothing here checks at build
 * time that the required runtime permissions were granted before a scan or GATT call.
 */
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
    private var activePeripheral: BluetoothDevice? = null
    private var activeGatt: BluetoothGatt? = null
    /**
     * Being a snapshot state map, any added or removed entry recomposes UI that reads the
     * capability getters below.
     */
    private val discoveredCharacteristics = mutableStateMapOf<UUID, BluetoothGattCharacteristic>()
    private var isGattConnected by mutableStateOf(false)
    /**
     * 20 bytes is the default ATT MTU of 23 minus the 3-byte ATT header, the safe payload size
     * before any MTU exchange.
     */
    private var attPayloadLimit = 20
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
        private set
    var discoveredPeripherals by mutableStateOf<List<LucyBluetoothPeripheralSummary>>(emptyList())
        private set
    var isScanning by mutableStateOf(false)
        private set
    var isConnectingToPeripheral by mutableStateOf(false)
        private set
    var lastErrorMessage by mutableStateOf<String?>(null)
        private set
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
    private var remainingScanStartRetries = 0
    private var serviceDiscoveryAttemptCount = 0
    private var pendingServiceDiscoveryJob: Job? = null
    private var pendingServiceDiscoveryTimeoutJob: Job? = null
    private var pendingScanStartJob: Job? = null
    private var pendingNetworkStatusRefreshJob: Job? = null
    private var pendingEmergencyTerminalResultRefreshJob: Job? = null
    private var pendingAutoRescanJob: Job? = null
    private var pendingBindInfoReadTimeoutJob: Job? = null
    var provisioningServiceDiscoveryFinished by mutableStateOf(false)
        private set
    var hasLucyProvisioningService by mutableStateOf(false)
        private set
    var discoveredProvisioningCharacteristicNames by mutableStateOf<List<String>>(emptyList())
        private set
    var discoveredProvisioningCharacteristicSummary by mutableStateOf<String?>(null)
        private set
    var lastGattDiscoverySummary by mutableStateOf<String?>(null)
        private set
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
        private set
    /**
     * These listeners are nullable and optional; with null set, a result or failure has nowhere to
     * be delivered.
     */
    var onEmergencyTerminalResult: ((LucyBluetoothEmergencyTerminalResult) -> Unit)? = null
    var onEmergencyTerminalTransportFailure: ((LucyBluetoothEmergencyTerminalTransportFailure) -> Unit)? =
        null
    private var activeScanCallback: ScanCallback? = null
    private val identityStore = LucyBluetoothTerminalIdentityStore(appContext)

    // GATT event handling for the active connection.
    private val gattCallback = object : BluetoothGattCallback() {
    }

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

}
