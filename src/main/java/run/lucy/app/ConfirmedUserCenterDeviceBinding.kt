/*
 * Pairs a claimed device with an optional registered device and device list.
 */
package run.lucy.app

data class ConfirmedUserCenterDeviceBinding(
    val claimedDevice: ClaimedLucyDevice,
    val registeredDevice: RegisteredLucyDevice?,
    val devices: List<RegisteredLucyDevice>,
)
