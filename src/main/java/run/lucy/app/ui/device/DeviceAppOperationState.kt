/*
 * Models one operation an app offers, with a flag for destructive ones.
 */
package run.lucy.app.ui.device

data class DeviceAppOperationState(
    val operation: String,
    val title: String,
    val destructive: Boolean = false,
    val reason: String? = null,
) {
    /**
     * Whitespace-only titles trim to empty and fall back to deviceAppOperationTitle(operation).
     */
    val displayTitle: String
        get() = title
            .trim()
            .ifEmpty { deviceAppOperationTitle(operation) }
}
