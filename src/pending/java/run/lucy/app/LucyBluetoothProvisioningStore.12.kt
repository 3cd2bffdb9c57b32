/*
 * Runs Android BLE GATT work for Lucy device provisioning through a FIFO queue, so at most one
 * request is outstanding on the connection at a time. enqueueGattOperation adds an operation and
 * drains the queue. drainGattOperations starts operations until one must wait for a platform
 * callback, and that callback path must then call completeGattOperation to free the slot and start
 * the next one. Service discovery runs as a delayed coroutine on the main thread, with one bounded
 * retry that first tries a reflective GATT cache refresh. Helpers for permissions, state text and
 * binding-state matching report through shared state such as the last error message.
 */
package run.lucy.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LucyBluetoothProvisioningStore(context: Context) {
    companion object

    /**
     * Holds the scheduled discovery coroutine; startLucyServiceDiscovery cancels it before
     * launching another, so only one discovery is ever pending.
     */
    var pendingServiceDiscoveryJob: Job? = null
    /**
     * Counts discoverServices attempts; retryLucyServiceDiscoveryIfPossible refuses once it
     * reaches 2, which allows the first attempt plus one retry.
     */
    var serviceDiscoveryAttemptCount = 0

    /**
     * The application context is used for the system service lookup and permission checks, so no
     * shorter-lived context is kept.
     */
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and Dispatchers.Main
     * runs coroutine bodies on the main thread, the same thread runOnMain targets.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * This is null when the service is unavailable, and refreshBluetoothStateDescription reports
     * that as Bluetooth being unsupported.
     */
    private val bluetoothManager: BluetoothManager? =
        appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * Operations waiting for the single GATT slot; addLast on enqueue and removeFirst on drain
     * keep them in submission order.
     */
    private val pendingGattOperations = ArrayDeque<LucyBluetoothGattOperation>()
    /**
     * Only this connection's completions and discovery runs are honored; calls carrying a
     * different BluetoothGatt are ignored.
     */
    var activeGatt: BluetoothGatt? = null
    /**
     * Non-null while an operation waits for its callback; this is what keeps a second request from
     * starting.
     */
    private var activeGattOperation: LucyBluetoothGattOperation? = null

    /**
     * Returns false and queues nothing when there is no live connection. Only Write operations get
     * onStartFailure in that case, so other kinds are dropped with just a log and an error
     * message. A true result means queued, not started.
     */
    private fun enqueueGattOperation(operation: LucyBluetoothGattOperation): Boolean {
        if (activeGatt == null || !isGattConnected) {
            setLastErrorMessage("蓝牙连接已断开，请重新连接设备。")
            logBindingFlowWarning(
                "GATT 操作入队失败：" +
                    "active_gatt_present=${activeGatt != null} " +
                    "is_gatt_connected=${isGattConnected} " +
                    "operation=${bindingFlowOperationDescription(operation)}"
            )
            if (operation is LucyBluetoothGattOperation.Write) {
                operation.onStartFailure()
            }
            return false
        }
        logBindingFlowDebug("GATT 操作入队：${bindingFlowOperationDescription(operation)}")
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
            logBindingFlowDebug("GATT 操作开始：${bindingFlowOperationDescription(operation)}")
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
                            setLastErrorMessage(message)
                        }
                    } else {
                        setLastErrorMessage(message)
                    }
                    logBindingFlowWarning(
                        "GATT 读取启动失败：${bindingFlowOperationDescription(operation)} message=$message"
                    )
                    LucyBluetoothGattOperationStart.Failed
                } else {
                    if (operation.characteristic.uuid == LucyBluetoothGATTProfile.bindInfoCharacteristicUUID) {
                        // The timeout is armed only once the bind_info read has actually started.
                        scheduleBindInfoReadTimeout()
                    }
                    logBindingFlowDebug("GATT 读取启动成功：${bindingFlowOperationDescription(operation)}")
                    LucyBluetoothGattOperationStart.AwaitingCallback
                }
            }
            is LucyBluetoothGattOperation.Write -> {
                if (!writeCharacteristic(gatt, operation.characteristic, operation.payload)) {
                    operation.onStartFailure()
                    logBindingFlowWarning("GATT 写入启动失败：${bindingFlowOperationDescription(operation)}")
                    LucyBluetoothGattOperationStart.Failed
                } else {
                    logBindingFlowDebug("GATT 写入启动成功：${bindingFlowOperationDescription(operation)}")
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
                setLastErrorMessage("蓝牙通知订阅失败(uuid=${characteristic.uuid})。")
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
                setLastErrorMessage("蓝牙通知订阅失败(uuid=${characteristic.uuid})。")
                return LucyBluetoothGattOperationStart.Failed
            }
            return LucyBluetoothGattOperationStart.AwaitingCallback
        } catch (error: SecurityException) {
            setLastErrorMessage(bluetoothConnectPermissionMessage())
            return LucyBluetoothGattOperationStart.Failed
        } catch (error: Throwable) {
            setLastErrorMessage(
                error.message?.takeIf { it.isNotBlank() }
                    ?: "蓝牙通知订阅失败(uuid=${characteristic.uuid})。"
            )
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
            setLastErrorMessage(bluetoothConnectPermissionMessage())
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
            setLastErrorMessage(bluetoothConnectPermissionMessage())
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
            // without counting an attempt.
            if (activeGatt !== gatt) return@launch
            // The count rises before discoverServices is called, so a retry decision sees this
            // attempt.
            serviceDiscoveryAttemptCount += 1
            val attempt = serviceDiscoveryAttemptCount
            Log.d(
                "LucyBluetoothProvision",
                "discoverServices starting attempt=$attempt"
            )
            val didStart = try {
                gatt.discoverServices()
            } catch (error: SecurityException) {
                setLastErrorMessage(bluetoothConnectPermissionMessage())
                false
            } catch (error: Throwable) {
                setLastErrorMessage(
                    error.message?.takeIf { it.isNotBlank() }
                        ?: "发现 Lucy 蓝牙服务失败。"
                )
                false
            }
            // Only a start that failed triggers a retry here; a discovery that did start reports
            // through the GATT callback.
            if (!didStart && activeGatt === gatt) {
                retryLucyServiceDiscoveryIfPossible(gatt, "discoverServices did not start")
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
        setLastErrorMessage(null)
        if (!isBindInfoRecoveryInProgress) {
            setConnectionStateDescription("正在重新读取配网能力")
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
        setBluetoothStateDescription(nextState)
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
