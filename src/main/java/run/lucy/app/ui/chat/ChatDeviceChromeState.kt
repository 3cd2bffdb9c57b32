/*
 * Pairs a device status kind with two description strings, one for opening and one for status.
 */
package run.lucy.app.ui.chat

internal data class ChatDeviceChromeState(
    val kind: ChatDeviceStatusKind,
    val openDescription: String,
    val statusDescription: String,
)
