package run.lucy.app.ui.settings

private enum class SettingsDetailPage {
    Archived,
    Appearance,
    Feedback,
    AppInfo,
    ModelUsageRecords
}
