/*
 * Four route constants; their ordinals and values() follow declaration order.
 */
package run.lucy.app.ui.navigation

internal enum class LucyRoute {
    Auth,
    Chat,
    DeviceConnection,
    ProfileSettings,
}
