/*
 * Carries an update-apply outcome, where a null accepted is distinct from false.
 */
package run.lucy.app

internal data class DeviceUpdateApplyResult(
    val message: String?,
    val accepted: Boolean?,
)
