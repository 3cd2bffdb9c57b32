/*
 * Names the device kinds a claim can target; manual install has no entry.
 */
package run.lucy.app.ui.device

enum class DeviceClaimTarget {
    LucyPi,
    AiNpc,
    CephalonHermes,
}
