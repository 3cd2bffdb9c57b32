package run.lucy.app.ui.settings

private enum class SettingsButtonTone {
    Accent,
    Destructive,
    Neutral,
    Plain
}
