/*
 * Receives BluetoothGatt events for the provisioning connection and applies them to the shared
 * LucyBluetoothProvisioningStore. Every callback hands its work to store.runOnMain and first drops
 * events whose gatt is not the store's activeGatt, so a closed or replaced connection cannot
 * change state. A successful connection resets state, requests a larger MTU and starts delayed
 * service discovery. onServicesDiscovered then finds the Lucy service and passes it to
 * handleDiscoveredService. Read, write and descriptor-write results go to store handlers and then
 * to completeGattOperation, while notifications go only to handleCharacteristicChanged.
 */
package run.lucy.app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log

/**
 * GATT 回调：处理连接、服务发现、读写和通知事件。
 */
internal class LucyBluetoothProvisioningGattCallback(
    private val store: LucyBluetoothProvisioningStore
) : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        store.runOnMain { with(store) {
            if (activeGatt !== gatt) return@runOnMain

            when {
                // A non-success status is handled before newState is looked at, so a failed status
                // arriving with STATE_CONNECTED is still treated as a failure.
                status != BluetoothGatt.GATT_SUCCESS -> {
                    logBindingFlowError(
                        "连接设备失败：" +
                            "GATT status=${formatGattStatus(status)} " +
                            "new_state=$newState " +
                            "selected_id=$selectedPeripheralID " +
                            "selected_name=$selectedPeripheralName"
                    )
                    // A connection lost while a bind_info read timeout is pending, or during an
                    // earlier recovery, turns into a silent reconnect instead of a reported
                    // failure.
                    val shouldRetryBindInfo = pendingBindInfoReadTimeoutJob != null || isBindInfoRecoveryInProgress
                    if (shouldRetryBindInfo) {
                        isBindInfoRecoveryInProgress = true
                    }
                    cleanupActiveGatt(true, shouldRetryBindInfo)
                    // When reconnectSelectedPeripheral returns true the reconnect is already
                    // underway, so no error text or scan is set here.
                    if (shouldRetryBindInfo && reconnectSelectedPeripheral("读取 bind_info 时蓝牙连接失败", silentBindInfoRecovery = true)) {
                        return@runOnMain
                    }
                    // If the reconnect did not start but an error message already exists, that
                    // message is kept rather than overwritten with the generic status text.
                    if (shouldRetryBindInfo && !lastErrorMessage.isNullOrBlank()) {
                        return@runOnMain
                    }
                    lastErrorMessage = "蓝牙连接失败(status=${formatGattStatus(status)})。"
                    connectionStateDescription = "连接失败"
                    isConnectingToPeripheral = false
                    // A scan is scheduled only for ordinary failures, not when a bind_info
                    // recovery has just failed.
                    if (!shouldRetryBindInfo) {
                        scheduleScanAfterConnectionFailure()
                    }
                }

                newState == BluetoothProfile.STATE_CONNECTED -> {
                    // Address and name are read inside runCatching because these getters can
                    // throw, for example a SecurityException without Bluetooth permission. They
                    // are only used for logging.
                    val gattAddress = runCatching { gatt.device?.address }.getOrNull()
                    val gattName = runCatching { gatt.device?.name }.getOrNull()
                    logBindingFlowInfo(
                        "连接设备成功：address=$gattAddress name=$gattName selected_id=$selectedPeripheralID"
                    )
                    activeGatt = gatt
                    activePeripheral = gatt.device
                    isGattConnected = true
                    // 20 bytes is what the default 23-byte ATT MTU leaves after its 3-byte header.
                    // onMtuChanged raises this if the MTU request below succeeds.
                    attPayloadLimit = 20
                    lastErrorMessage = null
                    connectionStateDescription = if (isBindInfoRecoveryInProgress) {
                        "已连接，可继续配网或查看网络状态"
                    } else {
                        "已连接，正在读取设备信息"
                    }
                    stopScanning()
                    // During bind_info recovery the provisioning payloads are kept, matching the
                    // description that provisioning can continue after the reconnect.
                    resetCharacteristicState(preserveProvisioningPayloads = isBindInfoRecoveryInProgress)
                    // Resets the discovery attempt count so each new connection starts its
                    // discovery retries from zero.
                    serviceDiscoveryAttemptCount = 0
                    val refreshedCache = refreshBluetoothGattCache(gatt)
                    Log.i("LucyBluetoothProvision", "BLE connected, GATT cache refresh requested result=$refreshedCache")
                    // The MTU result is not awaited, and any exception from requestMtu is
                    // swallowed. Service discovery is started 500 ms later either way.
                    runCatching { gatt.requestMtu(512) }
                    startLucyServiceDiscovery(gatt, delayMilliseconds = 500)
                }

                // Unlike the failure branch, a disconnect sets no lastErrorMessage of its own; it
                // only updates the description.
                newState == BluetoothProfile.STATE_DISCONNECTED && activeGatt === gatt -> {
                    logBindingFlowWarning(
                        "连接设备断开：" +
                            "selected_id=$selectedPeripheralID " +
                            "selected_name=$selectedPeripheralName " +
                            "is_reading_bind_info=${pendingBindInfoReadTimeoutJob != null} " +
                            "is_bind_info_recovery=$isBindInfoRecoveryInProgress"
                    )
                    // Uses the same retry rule as the failure branch: a pending bind_info read or
                    // an ongoing recovery leads to a silent reconnect attempt.
                    val shouldRetryBindInfo = pendingBindInfoReadTimeoutJob != null || isBindInfoRecoveryInProgress
                    if (shouldRetryBindInfo) {
                        isBindInfoRecoveryInProgress = true
                    }
                    cleanupActiveGatt(true, shouldRetryBindInfo)
                    if (shouldRetryBindInfo && reconnectSelectedPeripheral("读取 bind_info 时蓝牙连接断开", silentBindInfoRecovery = true)) {
                        return@runOnMain
                    }
                    if (shouldRetryBindInfo && !lastErrorMessage.isNullOrBlank()) {
                        return@runOnMain
                    }
                    connectionStateDescription = "设备已断开"
                    isConnectingToPeripheral = false
                    if (!shouldRetryBindInfo) {
                        scheduleScanAfterConnectionFailure()
                    }
                }
            }
        } }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        store.runOnMain { with(store) {
            if (activeGatt !== gatt) return@runOnMain
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The 3-byte ATT header is subtracted, with a floor of 20. For example, mtu 517
                // gives 514, mtu 23 gives 20, and mtu 20 also gives 20 instead of 17. A failed
                // status leaves the limit unchanged.
                attPayloadLimit = (mtu - 3).coerceAtLeast(20)
            }
        } }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        store.runOnMain { with(store) {
            if (activeGatt !== gatt) return@runOnMain

            // Both the timeout job and the delayed discovery job are cancelled as soon as any
            // result arrives, so neither can fire after discovery has answered.
            pendingServiceDiscoveryTimeoutJob?.cancel()
            pendingServiceDiscoveryTimeoutJob = null
            provisioningServiceDiscoveryFinished = true
            pendingServiceDiscoveryJob?.cancel()
            pendingServiceDiscoveryJob = null

            Log.d("LucyBluetoothProvisioning", "services discovered status=${formatGattStatus(status)} services=${gatt.services.orEmpty().map { it.uuid }}")
            logBindingFlowInfo("连接设备服务发现返回：status=${formatGattStatus(status)} services=${gatt.services.orEmpty().map { it.uuid }}")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A true result means another discovery attempt was scheduled, so the connection
                // stays open and no error is shown yet.
                if (retryLucyServiceDiscoveryIfPossible(gatt, "服务发现失败(status=${formatGattStatus(status)})")) {
                    return@runOnMain
                }
                // Once no retry is possible, recovery is abandoned, the GATT is closed while
                // keeping the error just set, and a scan is scheduled.
                isBindInfoRecoveryInProgress = false
                lastErrorMessage = "服务发现失败(status=${formatGattStatus(status)})。"
                connectionStateDescription = "服务发现失败"
                isConnectingToPeripheral = false
                cleanupActiveGatt(closeGatt = true, preserveLastError = true)
                scheduleScanAfterConnectionFailure()
                return@runOnMain
            }

            val service = gatt.getService(LucyBluetoothGATTProfile.serviceUUID)
            // A successful discovery can still lack the Lucy service. That case gets the same
            // retry first, then is reported with the list of services the device returned.
            if (service == null) {
                logBindingFlowError("连接设备失败：未发现 Lucy Device Provisioning 服务，services=${store.formatGattServiceUUIDs(gatt)}")
                if (retryLucyServiceDiscoveryIfPossible(gatt, "未发现 Lucy Device Provisioning 服务")) {
                    return@runOnMain
                }
                isBindInfoRecoveryInProgress = false
                hasLucyProvisioningService = false
                discoveredProvisioningCharacteristicNames = emptyList()
                discoveredProvisioningCharacteristicSummary = "未发现 Lucy Device Provisioning 服务；本次发现服务：${store.formatGattServiceUUIDs(gatt)}。"
                connectionStateDescription = "未发现 Lucy 服务"
                lastErrorMessage = "附近设备没有暴露 Lucy Device Provisioning 服务。请确认设备端 lucy-device-provisioning.service 正在运行。"
                Log.w("LucyBluetoothProvision", "BLE Lucy service missing serviceCount=${gatt.services.orEmpty().size}")
                lastGattDiscoverySummary = "设备返回的服务：" + gatt.services.orEmpty().joinToString("、") { service ->
                    service.uuid.toString()
                }
                isConnectingToPeripheral = false
                cleanupActiveGatt(closeGatt = true, preserveLastError = true)
                scheduleScanAfterConnectionFailure()
                return@runOnMain
            }

            hasLucyProvisioningService = true
            connectionStateDescription = "已发现服务，正在读取配网能力"
            handleDiscoveredService(gatt, service)
        } }
    }

    @Deprecated("Deprecated in API 33")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        store.runOnMain { with(store) {
            if (activeGatt !== gatt) return@runOnMain
            // Before API 33 the bytes come from characteristic.value, which can be null. An empty
            // array is passed instead, so handleCharacteristicRead always gets a non-null value.
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: byteArrayOf()
            handleCharacteristicRead(characteristic, status, value)
            // completeGattOperation runs after the handler in the read, write and descriptor-write
            // callbacks, but the change-notification callbacks never call it.
            completeGattOperation(gatt)
        } }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        store.runOnMain { with(store) {
            if (activeGatt !== gatt) return@runOnMain
            handleCharacteristicRead(characteristic, status, value)
            completeGattOperation(gatt)
        } }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        store.runOnMain { with(store) {
            if (activeGatt !== gatt) return@runOnMain
            handleCharacteristicWrite(gatt, characteristic, status)
            completeGattOperation(gatt)
        } }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        store.runOnMain { with(store) {
            if (activeGatt !== gatt) return@runOnMain
            // A failed subscription only records an error. The connection is kept, and the
            // operation is still completed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                lastErrorMessage = "蓝牙通知订阅失败(status=${formatGattStatus(status)}, uuid=${descriptor.characteristic.uuid})。"
            }
            completeGattOperation(gatt)
        } }
    }

    @Deprecated("Deprecated in API 33")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        store.runOnMain { with(store) {
            if (activeGatt !== gatt) return@runOnMain
            // As with the older read callback, a null value becomes an empty array before it is
            // handled.
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: byteArrayOf()
            handleCharacteristicChanged(characteristic, value)
        } }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        store.runOnMain { with(store) {
            if (activeGatt !== gatt) return@runOnMain
            handleCharacteristicChanged(characteristic, value)
        } }
    }
}
