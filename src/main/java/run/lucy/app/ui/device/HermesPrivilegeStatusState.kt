/*
 * Holds an enabled flag, app id, approved and required grant lists, and an update time in
 * milliseconds.
 */
package run.lucy.app.ui.device

data class HermesPrivilegeStatusState(
    val enabled: Boolean,
    val appId: String,
    val approvedGrants: List<String>,
    val requiredGrants: List<String>,
    val updatedAtMilliseconds: Long,
)
