/*
 * Collects interface snapshots, LAN addresses, an optional default interface name and a message.
 */
package run.lucy.app

data class DeviceNetworkSnapshot(
    val interfaces: List<DeviceNetworkInterfaceSnapshot>,
    val lanAddresses: List<String>,
    val defaultInterface: String?,
    val message: String?
)
