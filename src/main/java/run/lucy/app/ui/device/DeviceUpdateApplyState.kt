/*
 * Immutable state for applying an update, holding a loading flag plus optional error and message
 * text.
 */
package run.lucy.app.ui.device

data class DeviceUpdateApplyState(
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val message: String? = null,
)
