/*
 * Tracks the in-progress app and operation, plus one latest failure and one latest success.
 */
package run.lucy.app.ui.device

/** Current lifecycle action state. */
data class DeviceAppLifecycleActionState(
    val loadingAppId: String? = null,
    val loadingOperation: String? = null,
    val errorAppId: String? = null,
    val errorOperation: String? = null,
    val errorMessage: String? = null,
    val successAppId: String? = null,
    val successMessage: String? = null,
) {
    /**
     * True only when both loading fields are non-null.
     */
    val isApplying: Boolean get() = loadingAppId != null && loadingOperation != null

    /**
     * Both must match, so another operation on the same app yields false.
     */
    fun isApplying(appId: String, operation: String): Boolean {
        return loadingAppId == appId && loadingOperation == operation
    }
}
