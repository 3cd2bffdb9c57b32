/*
 * Lists the ways a device can be bound, including a manual install.
 */
package run.lucy.app.ui.device

enum class DeviceBindingOption {
    LucyPi,
    AiNpc,
    ManualInstall,
    CephalonHermes,
}
