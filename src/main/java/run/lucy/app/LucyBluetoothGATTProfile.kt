/*
 * Holds the fixed UUIDs of one custom GATT service, its characteristics and the standard
 * descriptor that switches notifications on, plus a list of every characteristic UUID. All values
 * are parsed once, when the object is first accessed.
 */
package run.lucy.app

import java.util.UUID

internal object LucyBluetoothGATTProfile {
    /**
     * Every characteristic UUID shares this service UUID's tail and differs only in the last four
     * hex digits of the first group.
     */
    val serviceUUID: UUID = UUID.fromString("7f0c0000-4f31-4a32-a917-9a4ec0b20001")
    val deviceInfoCharacteristicUUID: UUID = UUID.fromString("7f0c0001-4f31-4a32-a917-9a4ec0b20001")
    val wifiConfigCharacteristicUUID: UUID = UUID.fromString("7f0c0004-4f31-4a32-a917-9a4ec0b20001")
    val pairingStateCharacteristicUUID: UUID = UUID.fromString("7f0c0005-4f31-4a32-a917-9a4ec0b20001")
    val pairingCommandCharacteristicUUID: UUID = UUID.fromString("7f0c0006-4f31-4a32-a917-9a4ec0b20001")
    val emergencyTerminalCommandCharacteristicUUID: UUID = UUID.fromString("7f0c0007-4f31-4a32-a917-9a4ec0b20001")
    val emergencyTerminalResultCharacteristicUUID: UUID = UUID.fromString("7f0c0008-4f31-4a32-a917-9a4ec0b20001")
    val networkStatusCharacteristicUUID: UUID = UUID.fromString("7f0c0009-4f31-4a32-a917-9a4ec0b20001")
    val bindInfoCharacteristicUUID: UUID = UUID.fromString("7f0c000a-4f31-4a32-a917-9a4ec0b20001")
    val wifiScanCharacteristicUUID: UUID = UUID.fromString("7f0c000b-4f31-4a32-a917-9a4ec0b20001")
    val wifiScanControlCharacteristicUUID: UUID = UUID.fromString("7f0c000c-4f31-4a32-a917-9a4ec0b20001")
    val wifiScanStatusCharacteristicUUID: UUID = UUID.fromString("7f0c000d-4f31-4a32-a917-9a4ec0b20001")
    /**
     * Standard Bluetooth Client Characteristic Configuration Descriptor, written to enable or
     * disable notifications on a characteristic.
     */
    val clientConfigDescriptorUUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Covers only the characteristics, leaving out the service and descriptor UUIDs.
     */
    val allCharacteristicUUIDs: List<UUID> = listOf(
        deviceInfoCharacteristicUUID,
        wifiConfigCharacteristicUUID,
        pairingStateCharacteristicUUID,
        pairingCommandCharacteristicUUID,
        emergencyTerminalCommandCharacteristicUUID,
        emergencyTerminalResultCharacteristicUUID,
        networkStatusCharacteristicUUID,
        bindInfoCharacteristicUUID,
        wifiScanCharacteristicUUID,
        wifiScanControlCharacteristicUUID,
        wifiScanStatusCharacteristicUUID,
    )
}
