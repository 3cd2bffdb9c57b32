package run.lucy.app.ui.chat

/**
 * Icon kinds used by the composer.
 */
internal enum class ComposerIconType {
    Plus,
    ArrowUp,
    Expand,
    Close,
    Retry,
    Document,
    Image,
    Video,
    Waveform,
    Camera,
    Mic,
    Stop
}
