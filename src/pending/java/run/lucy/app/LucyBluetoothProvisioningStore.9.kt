/*
 * Turns Bluetooth GATT read and write results from a device provisioning flow into state fields.
 * Each incoming characteristic payload is decoded as UTF-8 text and routed by characteristic UUID
 * to update device info, pairing state, network status, bind info, Wi-Fi scan pages or emergency
 * terminal results. Write callbacks start the next step: a Wi-Fi config write triggers status
 * refreshes, a scan-control write triggers either a page read or a status read, and each emergency
 * command frame write triggers the next frame. Emergency commands are split into frames up front
 * and queued with their request ID, so only one frame is in flight at a time.
 */
package run.lucy.app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.ArrayDeque
import java.util.UUID
import org.json.JSONObject

class LucyBluetoothProvisioningStore {
    /**
     * Needed by emergency command writes; when it is null, a write fails at once instead of
     * queuing frames.
     */
    private var activeGatt: BluetoothGatt? = null
    /**
     * Read and cleared when the scan-control write completes. Only "set_cursor" with a non-null
     * cursor leads to reading the scan result characteristic; any other value reads the scan
     * status instead.
     */
    private var pendingWiFiScanControlAction: String? = null
    private var pendingWiFiScanPageCursor: Int? = null
    /**
     * Keyed by characteristic UUID. A missing entry makes the scan page read be skipped and makes
     * an emergency command write fail.
     */
    private val discoveredCharacteristics: SnapshotStateMap<UUID, BluetoothGattCharacteristic> = mutableStateMapOf()
    /**
     * First in, first out: frames are taken with removeFirst, so they go out in the order
     * emergencyTerminalWriteFrames produced them.
     */
    private val pendingEmergencyTerminalWriteFrames = ArrayDeque<ByteArray>()
    /**
     * Non-null only while queued frames are being written. It is cleared once the queue drains,
     * and it decides whether a failed command write is reported per request.
     */
    private var pendingEmergencyTerminalWriteRequestID: String? = null
    /**
     * Cleared at the start of every new emergency command, so chunks left from an earlier response
     * are never merged into the next one.
     */
    private val emergencyTerminalChunkAssemblies = mutableMapOf<String, EmergencyTerminalChunkAssembly>()
    /**
     * Keyed by SSID, so a network that appears on several pages keeps only its latest entry.
     */
    private val wifiScanNetworksBySSID = mutableMapOf<String, LucyBluetoothWiFiScanNetwork>()

    // Default ATT payload size (MTU 23 minus the 3-byte ATT header).
    private var attPayloadLimit: Int = 20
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
                    logBindingFlowInfo("读取设备信息成功：${it.bindingFlowDescription}")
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
                            + "bind_info=${it.bindInfo?.bindingFlowDescription}"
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
                    logBindingFlowInfo("读取网络状态成功：${it.bindingFlowDescription}")
                }
            }
            LucyBluetoothGATTProfile.bindInfoCharacteristicUUID -> {
                lastBindInfoPayload = text
                logBindingFlowDebugLong("读取绑定信息原始 payload：", text)
                decodeLucyBluetoothBindInfo(text)?.let {
                    bindInfo = it
                    lastErrorMessage = null
                    logBindingFlowInfo("读取绑定信息成功：${it.bindingFlowDescription}")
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
            compareByDescending<LucyBluetoothWiFiScanNetwork> { it.connected }
                .thenByDescending { it.rssi }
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
                    (bindInfo?.networkStatus.equals("online", ignoreCase = true) || isDeviceOnlineForBinding(networkStatus))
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
                } else {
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
                value = frame,
                onFailure = {
                    requestIDForFailure?.let {
                        failEmergencyTerminalWrite(it, "无法写入蓝牙应急命令。")
                    }
                },
            )
        )
    }

}
