package run.lucy.app

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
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
    /**
     * The rule launches MainActivity for each test; signInWithDevice and the handlers all act on
     * that one instance.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the rule's current activity rather than one captured at
     * construction.
     */
    private val activity get() = compose.activity

    /**
     * runUntil idles the main looper and, once autoAdvance is off, Compose's clock in 200 ms
     * steps, and throws "timed out waiting for the device" after timeoutMs.
     */
    private fun waitFor(timeoutMs: Long, done: () -> Boolean) = compose.runUntil("the device", timeoutMs, done)

    private fun signInWithDevice() = compose.signInWithDevice()

    @Test
    fun managedFolderIsAddedThenRemoved() {
        signInWithDevice()
        val folder = "Camera-${System.nanoTime()}"
        compose.runOnUiThread { activity.addManagedMediaFolderFromDeviceSheet(folder) }
        // Waiting on the loading flag as well as the folder keeps the next assertion from reading
        // a list that is still being refreshed.
        waitFor(30_000) { activity.managedMediaFolders.any { it.relativePath == folder } && !activity.managedMediaFoldersLoading }
        // The list must also hold a default folder that cannot be removed, alongside the one just
        // added.
        assertTrue(activity.managedMediaFolders.any { it.isDefault && !it.canRemove })
        compose.runOnUiThread { activity.removeManagedMediaFolderFromDeviceSheet(folder) }
        waitFor(30_000) { !activity.managedMediaFoldersLoading && activity.managedMediaFolders.none { it.relativePath == folder } }
        compose.runOnUiThread { activity.refreshManagedMediaIndexFromDeviceSheet() }
        // A non-null notice alone would also pass on a failure message, so the prefix is checked
        // next.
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
            // storageMode "nas_library" confirms the asset came back from the device's library
            // listing and is not only a local entry.
            !activity.deviceMediaImporting && !activity.deviceMediaAssetsLoading &&
                activity.deviceMediaAssets.any { it.displayName == name && it.storageMode == "nas_library" }
        }
        // with(activity) makes the activity the implicit receiver that toDeviceMediaAssetRowState
        // needs; the row is matched later by its id.
        val row = with(activity) { activity.deviceMediaAssets.first { it.displayName == name }.toDeviceMediaAssetRowState() }
        compose.runOnUiThread { activity.deleteDeviceMediaAssetsFromDeviceSheet(listOf(row)) }
        waitFor(30_000) { !activity.deviceMediaDeleting }
        assertFalse(activity.deviceMediaAssets.any { it.assetId == row.id })
        // The device's own listing no longer has it either.
        compose.runOnUiThread { activity.refreshDeviceMediaAssets() }
        waitFor(30_000) { !activity.deviceMediaAssetsLoading }
        // Without this, an empty listing from a failed refresh would also pass the check below.
        assertTrue(activity.deviceMediaAssetsError == null)
        assertFalse(activity.deviceMediaAssets.any { it.assetId == row.id })
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // Started once per class, before the rule launches any activity.
            StandIns.start()
        }
    }
}
