/*
 * Lists the operations a media transfer task can stand for.
 */
package run.lucy.app.ui.device

enum class DeviceMediaTransferKind {
    Import,
    Download,
    SaveToPhotoLibrary,
    Delete,
    AlbumSync,
}
