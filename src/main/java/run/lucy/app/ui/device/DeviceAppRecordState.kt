/*
 * Models one app record on the device with its offered operations, health and grant review, and
 * derives display text from its identifiers and source.
 */
package run.lucy.app.ui.device

data class DeviceAppRecordState(
    val packageId: String,
    val packageVersion: String,
    val appId: String,
    val displayName: String,
    val state: String,
    val source: DeviceAppSource = DeviceAppSource.ExternalPackage,
    val availableOperations: List<DeviceAppOperationState> = emptyList(),
    val health: DeviceAppHealthState? = null,
    val grantReview: DeviceAppGrantReviewState = DeviceAppGrantReviewState(),
    val manifestPath: String,
    val lastOperation: String? = null,
    val lastError: DeviceAppLifecycleErrorState? = null,
    val discoveredAtMilliseconds: Long? = null,
    val updatedAtMilliseconds: Long? = null,
) {
    /**
     * A blank name falls back to appId without "app.": "app.notes" gives "notes", while "app."
     * alone strips to blank, so "app." itself is kept.
     */
    val effectiveDisplayName: String
        get() = displayName.trim().ifEmpty { appId.removePrefix("app.").ifBlank { appId } }

    /**
     * Each source maps to a fixed user-facing label, and sectionTitle below gives the matching
     * section heading.
     */
    val sourceLabel: String
        get() = when (source) {
            DeviceAppSource.BuiltIn -> "内置"
            DeviceAppSource.ExternalPackage -> "外部应用包"
        }

    val sectionTitle: String
        get() = when (source) {
            DeviceAppSource.BuiltIn -> "内置应用"
            DeviceAppSource.ExternalPackage -> "外部应用"
        }
}
