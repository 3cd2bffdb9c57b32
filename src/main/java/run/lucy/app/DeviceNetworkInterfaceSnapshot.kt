/*
 * Names one interface with an optional kind, IPv4/IPv6 address lists, and loopback and
 * default-route flags.
 */
package run.lucy.app

data class DeviceNetworkInterfaceSnapshot(
    val name: String,
    val kind: String?,
    val ipv4Addresses: List<String>,
    val ipv6Addresses: List<String>,
    val isLoopback: Boolean,
    val isDefaultRoute: Boolean
)
