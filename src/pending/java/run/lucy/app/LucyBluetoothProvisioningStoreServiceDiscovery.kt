package run.lucy.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
internal suspend fun LucyBluetoothProvisioningStore.startLucyServiceDiscovery(
    gatt: BluetoothGatt,
    delayMilliseconds: Long
) {
    // After the delay the gatt may have been replaced or disconnected, so discovery proceeds only
    // for the still-active connection.
    delay(delayMilliseconds)
    if (activeGatt !== gatt || !hasActiveConnection) return
    serviceDiscoveryAttemptCount += 1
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
    // A thrown exception from discoverServices counts the same as a false return: discovery did
    // not start.
    val serviceDiscoveryStarted = runCatching {
        gatt.discoverServices()
    }.getOrDefault(false)
    logBindingFlowInfo(
        "连接设备服务发现启动：attempt=${serviceDiscoveryAttemptCount} started=${serviceDiscoveryStarted} delay_ms=${delayMilliseconds}"
    )
    if (!serviceDiscoveryStarted) {
        // A leftover timeout from an earlier attempt must not fire against this failed start.
        pendingServiceDiscoveryTimeoutJob?.cancel()
        // When a retry is scheduled, teardown is skipped so the connection stays open for it.
        if (
            retryLucyServiceDiscoveryIfPossible(
                gatt = gatt,
                failureReason = "无法开始发现 Lucy 蓝牙服务"
            )
        ) {
            return
        }
        provisioningServiceDiscoveryFinished = true
        isBindInfoRecoveryInProgress = false
        lastErrorMessage = "无法开始发现 Lucy 蓝牙服务。"
        connectionStateDescription = "服务发现失败"
        connectingToPeripheral = false
        // Failure clears the gatt and provisioning state, then queues a new scan.
        cleanupActiveGatt(isUserInitiatedDisconnect = true, clearProvisioningState = true)
        scheduleScanAfterConnectionFailure()
        return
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
                failureReason = "蓝牙服务发现超时"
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
        connectingToPeripheral = false
        cleanupActiveGatt(isUserInitiatedDisconnect = true, clearProvisioningState = true)
        scheduleScanAfterConnectionFailure()
        Log.w("LucyBluetoothProvision", "BLE service discovery timed out")
    }
}
