/*
 * Device UI states; declaration order fixes each constant's ordinal value.
 */
package run.lucy.app

enum class DeviceUiState {
    Unbound,
    MissingRuntime,
    Pending,
    Offline,
    Ready,
}
