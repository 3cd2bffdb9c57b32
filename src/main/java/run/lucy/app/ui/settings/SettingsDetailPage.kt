/*
 * The settings screen's detail pages, one constant per page.
 */
package run.lucy.app.ui.settings

internal enum class SettingsDetailPage {
    Archived,
    Appearance,
    Feedback,
    AppInfo,
    ModelUsageRecords
}
