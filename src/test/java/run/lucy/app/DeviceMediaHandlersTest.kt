package run.lucy.app

import android.net.Uri
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.stubs.StandIns

// Device media jobs through the activity's own handlers, signed in with a cloud-adopted device, against
// the device-agent stand-in's media library.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DeviceMediaHandlersTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity

    /** Runs the main looper's clock (the app's delays and polls) until [done] holds. */
    private fun waitFor(timeoutMs: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    private fun signInWithDevice() {
        val phone = "139" + (10_000_000 + (Math.random() * 89_999_999).toLong())
        // A fresh number is not registered on the user centre: it is registered first (B5).
        runBlocking {
            val client = CephalonClient("https://accounts.example/cephalon/user-center")
            client.sendPhoneRegisterVerificationCode(phone)
            client.registerWithPhonePassword(phone = phone, password = "Lucy-jobs-1", code = StandIns.lastCode(phone)!!)
        }
        // A second code within 60 s would ask for the captcha, so the password login (B4) signs in.
        compose.onNodeWithText("同意").performClick()
        compose.runOnUiThread { activity.submitPhoneLogin(phone, "+86", "Lucy-jobs-1", {}, { _, _ -> }) }
        waitFor(20_000) { activity.session != null }
        // The chat composer's placeholder rotates on a timer, so Compose is never idle on its own clock.
        compose.mainClock.autoAdvance = false
        compose.runOnUiThread { activity.adoptCloudDevice({}, { _, _ -> }, { true }) }
        waitFor(30_000) {
            val device = activity.claimedDevice
            device != null && activity.sessionStore.loadRuntimeBootstrap().isReadyForDevice(device)
        }
        compose.waitForIdle()
    }

    @Test
    fun managedFolderIsAddedThenRemoved() {
        signInWithDevice()
        val folder = "Camera-${System.nanoTime()}"
        compose.runOnUiThread { activity.addManagedMediaFolderFromDeviceSheet(folder) }
        waitFor(30_000) { activity.managedMediaFolders.any { it.relativePath == folder } && !activity.managedMediaFoldersLoading }
        assertTrue(activity.managedMediaFolders.any { it.isDefault && !it.canRemove })
        compose.runOnUiThread { activity.removeManagedMediaFolderFromDeviceSheet(folder) }
        waitFor(30_000) { !activity.managedMediaFoldersLoading && activity.managedMediaFolders.none { it.relativePath == folder } }
        compose.runOnUiThread { activity.refreshManagedMediaIndexFromDeviceSheet() }
        waitFor(30_000) { !activity.managedMediaIndexRefreshing && activity.managedMediaIndexNotice != null }
        assertTrue(activity.managedMediaIndexNotice!!.startsWith("索引已刷新"))
    }

    @Test
    fun importedFileIsListedThenDeletedFromTheDevice() {
        signInWithDevice()
        val name = "note-${System.nanoTime()}.txt"
        val file = File(activity.cacheDir, name).apply { writeText("device media round trip") }
        compose.runOnUiThread { activity.uploadAlbumImportUris(listOf(Uri.fromFile(file))) }
        waitFor(30_000) {
            !activity.deviceMediaImporting && !activity.deviceMediaAssetsLoading &&
                activity.deviceMediaAssets.any { it.displayName == name && it.storageMode == "nas_library" }
        }
        val row = with(activity) { activity.deviceMediaAssets.first { it.displayName == name }.toDeviceMediaAssetRowState() }
        compose.runOnUiThread { activity.deleteDeviceMediaAssetsFromDeviceSheet(listOf(row)) }
        waitFor(30_000) { !activity.deviceMediaDeleting }
        assertFalse(activity.deviceMediaAssets.any { it.assetId == row.id })
        // The device's own listing no longer has it either.
        compose.runOnUiThread { activity.refreshDeviceMediaAssets() }
        waitFor(30_000) { !activity.deviceMediaAssetsLoading }
        assertTrue(activity.deviceMediaAssetsError == null)
        assertFalse(activity.deviceMediaAssets.any { it.assetId == row.id })
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            StandIns.start()
        }
    }
}
