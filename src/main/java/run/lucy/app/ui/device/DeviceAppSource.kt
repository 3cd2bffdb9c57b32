/*
 * Separates apps shipped built in from apps installed as external packages.
 */
package run.lucy.app.ui.device

enum class DeviceAppSource {
    BuiltIn,
    ExternalPackage,
}
