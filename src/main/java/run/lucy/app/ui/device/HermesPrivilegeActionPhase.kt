/*
 * Phases of a privilege action, from Idle through working phases to Loaded or Failed.
 */
package run.lucy.app.ui.device

enum class HermesPrivilegeActionPhase {
    Idle,
    Loading,
    Enabling,
    Disabling,
    Restarting,
    Loaded,
    Failed
}
