/*
 * Describes one interface in a device network snapshot; address lists default to empty and both
 * flags to false.
 */
package run.lucy.app.ui.device

data class DeviceNetworkInterfaceSnapshotState(
    val name: String,
    val kind: String? = null,
    val ipv4Addresses: List<String> = emptyList(),
    val ipv6Addresses: List<String> = emptyList(),
    val isLoopback: Boolean = false,
    val isDefaultRoute: Boolean = false,
)
