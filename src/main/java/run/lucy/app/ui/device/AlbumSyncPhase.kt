/*
 * The five phases an album sync passes through, from preparation to completion or failure.
 */
package run.lucy.app.ui.device

enum class AlbumSyncPhase {
    Preparing,
    Syncing,
    Paused,
    Completed,
    Failed,
}
