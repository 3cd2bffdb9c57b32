/*
 * Four phases of loading device info, ending in either loaded or failed.
 */
package run.lucy.app.ui.device

enum class DeviceInfoLoadPhase {
    Idle,
    Loading,
    Loaded,
    Failed,
}
