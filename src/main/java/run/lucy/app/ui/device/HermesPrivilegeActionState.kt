/*
 * Holds a privilege action's phase, requested enabled target, latest status and any error,
 * starting Idle with the rest null.
 */
package run.lucy.app.ui.device

data class HermesPrivilegeActionState(
    val phase: HermesPrivilegeActionPhase = HermesPrivilegeActionPhase.Idle,
    val targetEnabled: Boolean? = null,
    val status: HermesPrivilegeStatusState? = null,
    val errorMessage: String? = null
) {
    /**
     * True for Loading, Enabling, Disabling and Restarting; Idle, Loaded and Failed give false.
     */
    val isApplying: Boolean
        get() = phase == HermesPrivilegeActionPhase.Loading ||
            phase == HermesPrivilegeActionPhase.Enabling ||
            phase == HermesPrivilegeActionPhase.Disabling ||
            phase == HermesPrivilegeActionPhase.Restarting
}
