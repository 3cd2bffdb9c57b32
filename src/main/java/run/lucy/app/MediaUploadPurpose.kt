package run.lucy.app

/**
 * Each purpose carries a fixed string in wireValue, apart from its Kotlin name.
 */
enum class MediaUploadPurpose(val wireValue: String) {
    ChatAttachment("chat_attachment"),
    DeviceLibrary("device_library"),
    GeneratedAudio("generated_audio"),
}
