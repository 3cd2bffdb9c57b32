/*
 * Sorts device media rows into three filter tabs, each giving its label, UI test tag and
 * empty-state heading, where Documents is whatever the other two tabs reject.
 */
package run.lucy.app.ui.device

enum class DeviceMediaFilter {
    Photos,
    Audio,
    Documents;

    val title: String
        get() = when (this) {
            Photos -> "图片/视频"
            Audio -> "音频"
            Documents -> "文档"
        }

    val testTag: String
        get() = when (this) {
            Photos -> "deviceMediaFilterPhotos"
            Audio -> "deviceMediaFilterAudio"
            Documents -> "deviceMediaFilterDocuments"
        }

    val emptyTitle: String
        get() = when (this) {
            Photos -> "还没有图片或视频"
            Audio -> "还没有音频"
            Documents -> "还没有文档"
        }

    fun contains(asset: DeviceMediaAssetRowState): Boolean {
        return when (this) {
            Photos -> asset.isImageMedia() || asset.isVideoMedia()
            Audio -> asset.isAudioMedia()
            // An asset failing both checks, such as kind "pdf" with a null MIME type, lands here,
            // so every asset shows under at least one tab.
            Documents -> !Photos.contains(asset) && !Audio.contains(asset)
        }
    }
}
