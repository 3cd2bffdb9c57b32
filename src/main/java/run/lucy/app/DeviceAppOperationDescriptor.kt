/*
 * Holds one app operation's name, title, destructive flag and optional reason.
 */
package run.lucy.app

data class DeviceAppOperationDescriptor(
    val operation: String,
    val title: String,
    val destructive: Boolean,
    val reason: String?,
)
