/*
 * Immutable snapshot of one audio playback, identified by key; the defaults describe an idle state
 * with no position, duration or error.
 */
package run.lucy.app.ui.chat

internal data class ChatAudioAttachmentPlaybackState(
  val key: String,
  val loading: Boolean = false,
  val playing: Boolean = false,
  val positionMs: Int = 0,
  val durationMs: Int = 0,
  val progress: Float = 0f,
  val error: String? = null,
)
