/*
 * Receives the Bluetooth GATT callbacks for the device's provisioning service and turns them into
 * store state and queued GATT operations. On service discovery, it records which known
 * characteristics exist, updates the summaries and connection flags, and queues notification
 * subscriptions and then initial reads. Read results and notifications both go to one shared
 * payload handler. Failed reads are handled first: a failed bind_info read starts a reconnect, and
 * other failures set an error. The bind-info recovery flag links discovery and reads, so a failed
 * recovery ends the connection attempt instead of queuing operations.
 */
package run.lucy.app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID

class LucyBluetoothProvisioningStore {
    /**
     * Recognized characteristics keyed by UUID, held in a Compose snapshot map so readers
     * observing it see updates; a repeated UUID overwrites the earlier entry.
     */
    private val discoveredCharacteristics: SnapshotStateMap<UUID, BluetoothGattCharacteristic> = mutableStateMapOf()
    /**
     * Set to true during discovery once the emergency terminal result characteristic is found to
     * support notify.
     */
    private var emergencyTerminalResultUsesNotify = false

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

}
