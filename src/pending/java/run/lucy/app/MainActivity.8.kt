/*
 * Runs the main screen's lifecycle and passes system callbacks to helper methods on this same
 * activity. onStart sets the foreground flag and restarts presence monitoring, album auto-sync and
 * inbox polling. onStop stops polling and presence monitoring. onDestroy cancels every tracked
 * job, closes the Bluetooth store if it was created, and cancels activityScope. Permission and
 * picker results are routed by request code and by a picker target that is read once and then
 * reset. The EdgeMediaAsset extensions classify media by normalized kind or MIME type, using the
 * display name and the asset's URLs as extra inputs.
 */
package run.lucy.app

import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

class MainActivity : ComponentActivity() {
    internal var durableInboxSyncJob: Job? = null
    internal var durableInboxPollingJob: Job? = null
    internal var slashCommandCatalogRefreshJob: Job? = null
    internal var weixinPlatformQrPollingJob: Job? = null
    internal var platformProvisioningJob: Job? = null
    /**
     * handleAttachmentPickerResult reads this and resets it to Composer, so a later result with no
     * newly set target goes to the composer.
     */
    internal var pendingAttachmentPickerTarget: AttachmentPickerTarget = AttachmentPickerTarget.Composer
    /**
     * Both onDestroy and resetBluetoothBindingRuntimeForAccountChange check isInitialized first,
     * so neither fails if the store was never assigned.
     */
    internal lateinit var bluetoothStore: LucyBluetoothProvisioningStore
    /**
     * MainScope runs on the main dispatcher and is cancelled only in onDestroy.
     */
    internal val activityScope: CoroutineScope = MainScope()
    internal var isAppInForeground = false

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. An empty array, as from an interrupted request, counts
        // as denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        // Any request code not listed here is ignored after the super call.
        when (requestCode) {
            // Camera capture permission
            4101 -> {
                if (granted) {
                    launchCameraCapture()
                } else {
                    showComposerError("没有相机权限，无法拍照上传到已绑定设备。")
                }
            }
            // Audio recording permission
            4103 -> {
                handleAudioRecordingPermissionResult(granted)
            }
        }
    }

    /**
     * A composer target uploads only the first URI even when several are returned, while an album
     * target imports them all. A cancelled composer pick is silent, but an album pick updates the
     * import status and refreshes the chrome so the status shows.
     */
    internal fun handleAttachmentPickerResult(resultCode: Int, data: Intent?) {
        val target = pendingAttachmentPickerTarget
        // The target is reset before the result code is checked, so the cancel and empty paths
        // also clear it.
        pendingAttachmentPickerTarget = AttachmentPickerTarget.Composer
        if (resultCode != RESULT_OK) {
            if (target == AttachmentPickerTarget.DeviceAlbum) {
                deviceMediaImportStatus = "已取消导入。"
                refreshComposeChrome()
            }
            return
        }
        val uris = selectedAttachmentUris(data)
        if (uris.isEmpty()) {
            if (target == AttachmentPickerTarget.DeviceAlbum) {
                deviceMediaImportStatus = "没有读取到要导入的媒体。"
                refreshComposeChrome()
            } else {
                showComposerError(
                    emptyAttachmentSelectionMessage(
                        chatUiState.pendingAttachments.size,
                    ),
                )
            }
            return
        }
        when (target) {
            AttachmentPickerTarget.Composer -> uploadAttachmentUri(uris.first())
            AttachmentPickerTarget.DeviceAlbum -> uploadAlbumImportUris(uris)
        }
    }

    /**
     * Audio is excluded: only image or video counts as photo-library media.
     */
    internal fun EdgeMediaAsset.isPhotoLibraryMedia(): Boolean {
        return isImageMedia() || isVideoMedia()
    }

    /**
     * Matches when the normalized kind equals "image" in any case, or when the MIME type starts
     * with "image/". A null MIME type does not match because of the == true check. The video and
     * audio checks follow the same pattern.
     */
    internal fun EdgeMediaAsset.isImageMedia(): Boolean {
        return normalizedDeviceMediaKindForDisplay().equals("image", ignoreCase = true) ||
            normalizedDeviceMediaMimeTypeForDisplay()?.startsWith("image/", ignoreCase = true) == true
    }

    internal fun EdgeMediaAsset.isVideoMedia(): Boolean {
        return normalizedDeviceMediaKindForDisplay().equals("video", ignoreCase = true) ||
            normalizedDeviceMediaMimeTypeForDisplay()?.startsWith("video/", ignoreCase = true) == true
    }

    internal fun EdgeMediaAsset.isAudioMedia(): Boolean {
        return normalizedDeviceMediaKindForDisplay().equals("audio", ignoreCase = true) ||
            normalizedDeviceMediaMimeTypeForDisplay()?.startsWith("audio/", ignoreCase = true) == true
    }

    /**
     * Each non-null override replaces the asset's own mimeType or displayName. The name is passed
     * through displayAttachmentName before normalizing.
     */
    internal fun EdgeMediaAsset.normalizedDeviceMediaMimeTypeForDisplay(
        mimeTypeOverride: String? = null,
        displayNameOverride: String? = null,
    ): String? {
        return normalizedDeviceMediaMimeType(
            mimeTypeOverride ?: mimeType,
            displayAttachmentName(displayNameOverride ?: displayName),
            deviceMediaFormatCandidates(),
        )
    }

    internal fun EdgeMediaAsset.normalizedDeviceMediaKindForDisplay(
        mimeTypeOverride: String? = null,
        displayNameOverride: String? = null,
    ): String {
        return normalizedDeviceMediaKind(
            kind,
            mimeTypeOverride ?: mimeType,
            displayAttachmentName(displayNameOverride ?: displayName),
            deviceMediaFormatCandidates(),
        )
    }

    /**
     * The order is original, playback, preview, and any entry may be null.
     */
    internal fun EdgeMediaAsset.deviceMediaFormatCandidates(): List<String?> {
        return listOf(originalUrl, playbackUrl, previewUrl)
    }

    internal fun MutableList<HermesChatAttachment>.addDebugAttachment(
        id: String,
        name: String,
        kind: String,
        mimeType: String,
        sizeBytes: Long,
        assetId: String,
    ) {
        // The locator ties the attachment to an edge_media asset by assetId.
        this += HermesChatAttachment(
            id,
            name,
            kind,
            mimeType,
            sizeBytes,
            MediaLocator("edge_media", assetId),
        )
    }

    /**
     * Playback, recording and monitoring are stopped first. activityScope is cancelled last, after
     * which it can run no new coroutines.
     */
    override fun onDestroy() {
        super.onDestroy()
        pauseClaimedDevicePresenceMonitoring()
        stopChatAudioPlayback(false)
        discardAudioRecording()
        durableInboxSyncJob?.cancel()
        durableInboxPollingJob?.cancel()
        slashCommandCatalogRefreshJob?.cancel()
        weixinPlatformQrPollingJob?.cancel()
        platformProvisioningJob?.cancel()
        if (::bluetoothStore.isInitialized) {
            bluetoothStore.close()
        }
        activityScope.cancel()
    }

    internal companion object

    internal fun resetBluetoothBindingRuntimeForAccountChange() {
        if (::bluetoothStore.isInitialized) {
            bluetoothStore.resetForAccountChange()
        }
    }

    override fun onStart() {
        super.onStart()
        // The flag is set before the restart calls, so any of them that read it see the app as
        // foreground.
        isAppInForeground = true
        restartClaimedDevicePresenceMonitoring()
        // Photo authorization is read again on every start instead of being kept from the first
        // launch.
        albumPhotoAuthorization = currentPhotoAuthorizationState()
        startAlbumAutoSyncIfNeeded("app_start")
        refreshDurableMessagesAfterForeground()
        startForegroundDurableInboxPolling()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With setIntent, later calls to getIntent return this intent instead of the one that
        // started the activity.
        setIntent(intent)
        handleChatNotificationIntent(intent)
    }

    override fun onStop() {
        // The flag is cleared before polling stops, and super is called last. Album sync is not
        // stopped here.
        isAppInForeground = false
        stopForegroundDurableInboxPolling()
        pauseClaimedDevicePresenceMonitoring()
        super.onStop()
    }
}
