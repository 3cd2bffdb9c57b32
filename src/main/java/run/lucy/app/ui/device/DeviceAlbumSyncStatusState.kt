/*
 * Album sync status shown to the user, with derived detail text and progress visibility.
 */
package run.lucy.app.ui.device

data class DeviceAlbumSyncStatusState(
    val phase: AlbumSyncPhase,
    val title: String,
    val detail: String,
    val progress: Float = 0f,
    val completedCount: Int = 0,
    val totalCount: Int = 0,
    val errorMessage: String? = null,
) {
    /**
     * A non-null errorMessage is shown in place of detail.
     */
    val displayDetail: String
        get() = errorMessage ?: detail

    /**
     * Progress is hidden only in the Completed and Failed phases.
     */
    val showsProgress: Boolean
        get() = phase == AlbumSyncPhase.Preparing ||
            phase == AlbumSyncPhase.Syncing ||
            phase == AlbumSyncPhase.Paused
}
