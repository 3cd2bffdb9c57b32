/*
 * Three presence states for a claimed device, with Unknown separate from Offline.
 */
package run.lucy.app

internal enum class ClaimedDevicePresenceStatus {
    Unknown,
    Offline,
    Online,
}
