package run.lucy.app.ui.device

/** Loading phase of the device app list. */
enum class DeviceAppListPhase {
    /**
     * Idle is the phase before any load has started.
     */
    Idle,
    Loading,
    Loaded,
    Failed,
}
