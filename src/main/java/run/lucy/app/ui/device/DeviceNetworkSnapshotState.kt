/*
 * Groups a device's interfaces and LAN addresses, with an optional default-interface name and
 * message.
 */
package run.lucy.app.ui.device

data class DeviceNetworkSnapshotState(
    val interfaces: List<DeviceNetworkInterfaceSnapshotState> = emptyList(),
    val lanAddresses: List<String> = emptyList(),
    val defaultInterface: String? = null,
    val message: String? = null,
)
