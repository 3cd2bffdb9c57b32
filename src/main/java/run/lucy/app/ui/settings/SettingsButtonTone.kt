/*
 * The four visual tones a settings button can take.
 */
package run.lucy.app.ui.settings

internal enum class SettingsButtonTone {
    Accent,
    Destructive,
    Neutral,
    Plain
}
