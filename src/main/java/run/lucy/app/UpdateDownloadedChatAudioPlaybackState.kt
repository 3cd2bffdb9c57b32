/*
 * Marks an audio playback entry loading with clamped progress, copying its remaining fields from
 * the current state.
 */
package run.lucy.app

internal fun MainActivity.updateDownloadedChatAudioPlaybackState(
    playbackKey: String,
    playbackProgress: Float
) {
    val current = currentChatAudioPlaybackState(playbackKey)
    upsertChatAudioPlaybackState(
        playbackKey,
        current.copy(loading = true, progress = playbackProgress.coerceIn(0f, 1f))
    )
}
