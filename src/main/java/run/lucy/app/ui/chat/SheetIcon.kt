/*
 * Internal enum of nine icon constants, from Close through Photo, in declared order.
 */
package run.lucy.app.ui.chat

internal enum class SheetIcon {
    Close,
    ChevronRight,
    Camera,
    Mic,
    Stop,
    Document,
    Waveform,
    Grid,
    Photo,
}
