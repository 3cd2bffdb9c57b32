package run.lucy.app

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MediaDataPlaneClient(
    private val bridge: AndroidIrohBridge = NativeAndroidIrohBridge(),
    private val requireDirectDataPath: Boolean = false,
    private val transportPathObserver: (AndroidRealtimePath) -> Unit = {},
) {
    // A private marker separating the failures worth another attempt from all others.
    private class RetryableMediaUploadException : Exception()

    // Tries the upload up to four times, doubling the pause between attempts up to two seconds.
    suspend fun uploadFile(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String,
        file: File,
        kind: String,
        mimeType: String,
        displayName: String = file.name,
        storageMode: AttachmentStorageMode = AttachmentStorageMode.ChatTemporary,
        uploadPurpose: MediaUploadPurpose = MediaUploadPurpose.ChatAttachment,
        onProgress: suspend (Float) -> Unit = {},
    ): UploadedMediaAsset = withContext(Dispatchers.IO) {
        var retryDelayMillis = 500L
        repeat(4) { uploadAttempt ->
            try {
                return@withContext uploadFileOnce(
                    intent = intent,
                    relayUrls = relayUrls,
                    accountId = accountId,
                    deviceId = deviceId,
                    file = file,
                    kind = kind,
                    mimeType = mimeType,
                    displayName = displayName,
                    storageMode = storageMode,
                    uploadPurpose = uploadPurpose,
                    onProgress = onProgress,
                )
            } catch (error: RetryableMediaUploadException) {
                // Only the retryable marker is caught, so any other exception, including
                // cancellation from delay, leaves at once without a retry.
                if (uploadAttempt == 3) {
                    throw attachmentUploadUnavailable()
                }
                // The pauses run 500, 1000 and 2000 ms. The cap is never hit within four attempts,
                // because the last attempt throws instead of waiting.
                delay(retryDelayMillis)
                retryDelayMillis = minOf(retryDelayMillis * 2, 2_000L)
            }
        }
        // Never reached at run time, since attempt 3 either returns or throws. The loop needs this
        // so that the block has a result type.
        throw attachmentUploadUnavailable()
    }
}
