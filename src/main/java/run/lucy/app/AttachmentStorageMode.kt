/*
 * Two attachment storage modes, each with a preference string, a title and detail text.
 * savesToDeviceLibrary is true only for NasLibrary.
 */
package run.lucy.app

enum class AttachmentStorageMode(val storageValue: String) {
    ChatTemporary("chat_temporary"),
    NasLibrary("nas_library");

    val title: String
        get() = when (this) {
            ChatTemporary -> "仅本次对话"
            NasLibrary -> "存入设备文件"
        }

    val detail: String
        get() = when (this) {
            ChatTemporary -> "普通发送只临时传给 AI，不进入设备文件页和本地索引"
            NasLibrary -> "保存到设备文件后，图片、视频、音频和文件可在设备文件页看到"
        }

    val savesToDeviceLibrary: Boolean
        get() = this == NasLibrary

    companion object {
        fun fromStorageValue(rawValue: String?): AttachmentStorageMode {
            return entries.firstOrNull { it.storageValue == rawValue } ?: ChatTemporary
        }

        /**
         * A recognised rawValue wins over the boolean, and "temporary_inbox" also maps to
         * ChatTemporary. Only a null or unknown rawValue lets legacySaveToNAS decide: (null, true)
         * gives NasLibrary and (null, false) gives ChatTemporary.
         */
        fun fromStoredValues(rawValue: String?, legacySaveToNAS: Boolean): AttachmentStorageMode {
            return when {
                rawValue == NasLibrary.storageValue -> NasLibrary
                rawValue == ChatTemporary.storageValue || rawValue == "temporary_inbox" -> ChatTemporary
                legacySaveToNAS -> NasLibrary
                else -> ChatTemporary
            }
        }
    }
}
