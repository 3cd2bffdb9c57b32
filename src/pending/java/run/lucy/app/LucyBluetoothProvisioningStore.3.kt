/*
 * Manages a Bluetooth LE connection to one peripheral: it keeps scanned devices keyed by id, opens
 * a GATT session to a chosen one, and records progress and failures in status strings and
 * messages. connectToDeviceID starts from a device id, scans, and polls the discovered list,
 * handing a match to connect, which resets state and delegates to connectGattDevice. Failures
 * surface through lastErrorMessage, which the polling loop turns into an exception. Any pending
 * auto-rescan job is cancelled before a new connection or a reset.
 */
package run.lucy.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class LucyBluetoothProvisioningStore(context: Context) {
    companion object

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

    private val appContext = context.applicationContext
    /**
     * Devices seen while scanning, keyed by the same id as LucyBluetoothPeripheralSummary.id;
     * connect can reach only devices present here.
     */
    private val knownPeripherals = mutableMapOf<String, BluetoothDevice>()
    private val gattCallback = object : BluetoothGattCallback() {}

    var activeGatt: BluetoothGatt? = null
        private set
    var activePeripheral: BluetoothDevice? = null
        private set

    fun connect(summary: LucyBluetoothPeripheralSummary) {
        pendingAutoRescanJob?.cancel()
        pendingAutoRescanJob = null
        logBindingFlowInfo("连接设备开始：${bindingFlowDescription(summary)}")
        // A summary with no entry here is only logged, and no status field changes.
        val device = knownPeripherals[summary.id]
        if (device == null) {
            logBindingFlowError("连接设备失败：knownPeripherals 缺少 ${bindingFlowDescription(summary)}")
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
                    logBindingFlowInfo("连接设备按 device_id 命中扫描结果：${bindingFlowDescription(it)}")
                    connect(it)
                }
            delay(200L)
        }

        // Reached only on timeout: scanning stops before the exception is thrown.
        stopScanning()
        logBindingFlowError("连接设备按 device_id 超时：device_id=$normalizedDeviceID")
        throw IllegalStateException("连接蓝牙设备超时：$normalizedDeviceID。")
    }

}
