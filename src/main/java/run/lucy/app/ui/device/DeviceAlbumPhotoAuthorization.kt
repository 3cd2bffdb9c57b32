/*
 * The photo library authorization states a device album can report, including limited access.
 */
package run.lucy.app.ui.device

enum class DeviceAlbumPhotoAuthorization {
    NotDetermined,
    Authorized,
    Limited,
    Denied,
    Restricted,
}
