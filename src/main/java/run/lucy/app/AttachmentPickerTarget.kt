/*
 * Two-value enum telling the Composer and DeviceAlbum picker targets apart.
 */
package run.lucy.app

enum class AttachmentPickerTarget {
    Composer,
    DeviceAlbum,
}
