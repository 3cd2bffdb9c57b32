package run.lucy.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.app.ui.device.AlbumSyncPhase
import run.lucy.app.ui.device.DeviceMediaTransferPhase
import run.lucy.app.ui.device.HermesPrivilegeActionPhase
import run.lucy.stubs.DocumentTreeStandIn
import run.lucy.stubs.MediaStoreStandIn
import run.lucy.stubs.StandIns

// Device data-plane jobs (device info, apps, terminal, album sync) from a launched MainActivity, signed in with a cloud-adopted
// device, through the device sheet's pages and the activity's handlers, against the device-agent stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class, qualifiers = "w411dp-h2400dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class DeviceDataPlaneJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity

    /**
     * The condition is checked against the given timeout, with "the device" as the label.
     */
    private fun waitFor(timeoutMs: Long, done: () -> Boolean) = compose.runUntil("the device", timeoutMs, done)

    private fun signInWithDevice() = compose.signInWithDevice()

    /** Lets Compose draw the current state (page transitions and lazy items included). */
    private fun settle() {
        // Two rounds of a 400 ms clock advance and an idle wait, 800 ms in all.
        repeat(2) {
            compose.mainClock.advanceTimeBy(400)
            compose.waitForIdle()
        }
    }

    /** Taps the node tagged [tag] on the screen, then lets the app and Compose run. */
    private fun tap(tag: String) {
        // Settling first makes sure the tagged node has been drawn before it is looked up.
        settle()
        compose.onNodeWithTag(tag).performClick()
        // Drains handlers the click posted to the main looper before Compose settles again.
        shadowOf(Looper.getMainLooper()).idle()
        settle()
    }

    private fun openDeviceSheet() {
        tap("chatDeviceStatusChip")
        // The sheet is only used once both the device list and the app list have finished loading.
        waitFor(30_000) { !activity.accountDevicesLoading && !activity.deviceAppListLoading }
    }

    @Test
    fun deviceInfoUpdateAndSpeedTestFromTheDetailPage() {
        signInWithDevice()
        openDeviceSheet()
        tap("chatSettingsDeviceDetailRow")
        waitFor(30_000) { !activity.deviceInfoLoading && activity.deviceInfoSnapshot != null }
        val before = activity.deviceInfoSnapshot!!.softwareVersion
        // A missing runtime or core count counts as 0 and fails the check.
        assertTrue((activity.deviceInfoSnapshot!!.runtime?.hardware?.cpuCores ?: 0) > 0)

        tap("deviceDetailCheckUpdateButton")
        waitFor(30_000) { !activity.deviceUpdateCheckLoading }
        // Both !! fail the test if the check found no updater or no available version.
        val target = activity.deviceUpdateCheckUpdater!!.availableVersion!!
        assertTrue(target != before)
        tap("deviceDetailApplyUpdateButton")
        // After applying, the activity runs another update check, so both flags must be clear.
        waitFor(30_000) { !activity.deviceUpdateApplyLoading && !activity.deviceUpdateCheckLoading }
        assertEquals(target, activity.deviceInfoSnapshot!!.softwareVersion)
        // Once the device is on the target version, the updater must no longer offer to apply.
        assertTrue(!activity.deviceUpdateCheckUpdater!!.canApplyUpdate)
        // The device's acceptance stays on the page after the follow-up check.
        assertNotNull(activity.deviceUpdateApplyMessage)

        tap("deviceDetailSpeedTestButton")
        waitFor(60_000) { !activity.deviceNetworkSpeedTesting }
        val speed = activity.deviceNetworkSpeedResult
        // The error text is the assertion message, so a failed test shows why no speed was
        // measured.
        assertTrue("${activity.deviceNetworkSpeedError}", speed != null && speed.downloadMegabitsPerSecond > 0)
    }

    @Test
    fun remoteTerminalRunsACommandOnTheDevice() {
        signInWithDevice()
        openDeviceSheet()
        tap("chatSettingsDeviceRemoteTerminalRow")
        val page = hasAnyAncestor(hasTestTag("chatSettingsDeviceRemoteTerminalPage"))
        // Reads the output node's Text semantics and joins the parts, giving an empty string when
        // there is none.
        val output = { compose.onNodeWithTag("remoteTerminalOutput").fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty() }
        // Waits for a "$" prompt before typing, settling in every round.
        waitFor(30_000) { settle(); output().contains("$") }
        // Only the text field inside the terminal page is matched. The shell expands the
        // arithmetic, so "lucy-42" appears only if the command ran.
        compose.onNode(hasSetTextAction() and page).performTextInput("echo lucy-\$((6*7))")
        tap("remoteTerminalSendButton")
        waitFor(30_000) { settle(); output().contains("lucy-42") }
    }

    @Test
    fun appCentreRunsALifecycleOperationSwitchesTheTerminalAndSetsHermesPrivileges() {
        signInWithDevice()
        openDeviceSheet()
        tap("chatSettingsDeviceAppsRow")
        waitFor(30_000) { !activity.deviceAppListLoading && activity.deviceAppRecords.isNotEmpty() }
        // Looks the clock app up again on each call, so it returns the state after the list
        // reloads.
        val clock = { activity.deviceAppRecords.first { it.appId == "app.clock" }.state }
        val before = clock()
        tap("chatSettingsDeviceAppRow.app.clock")
        // Picks the button from the current state: "停止" if the app is running, "启动" otherwise.
        compose.onNodeWithText(if (before == "running") "停止" else "启动").performClick()
        waitFor(30_000) { activity.deviceAppLifecycleLoadingAppId == null }
        assertTrue("${activity.deviceAppLifecycleErrorMessage}", clock() != before && activity.deviceAppLifecycleSuccessMessage != null)

        compose.onNodeWithContentDescription("返回应用中心").performClick()
        tap("chatSettingsDeviceAppRow.app.terminal")
        // Disables and then re-enables the capability; the assertions expect it to start out
        // enabled.
        for (enabled in listOf(false, true)) {
            // The device list reloads after each switch; the row takes taps again once it is back.
            waitFor(30_000) { !activity.accountDevicesLoading && activity.currentDeviceScreenState(0).canSetRemoteTerminalCapability }
            tap("chatSettingsTerminalHelperToggleRow")
            waitFor(30_000) { !activity.deviceTerminalCapabilityLoading }
            assertEquals(if (enabled) "远程终端能力已开启。" else "远程终端能力已关闭。", activity.deviceTerminalCapabilitySuccessMessage)
            assertEquals(enabled, activity.currentDeviceScreenState(0).hasRemoteTerminalCapability)
        }

        compose.onNodeWithContentDescription("返回应用中心").performClick()
        tap("chatSettingsDeviceAppRow.app.hermes")
        waitFor(30_000) { activity.hermesPrivilegePhase == HermesPrivilegeActionPhase.Loaded }
        // The target is the opposite of the current state, and a missing status counts as
        // disabled, giving a target of true.
        val target = activity.hermesPrivilegeStatus?.enabled != true
        val panel = hasAnyAncestor(hasTestTag("chatSettingsHermesPrivilegePanel"))
        // The text is entered into the panel's field before the switch is flipped.
        compose.onNode(hasSetTextAction() and panel).performTextInput("device-sudo")
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch) and panel).performClick()
        // Waits for either end phase; the assertion below carries the error message when the phase
        // is Failed.
        waitFor(30_000) { activity.hermesPrivilegePhase == HermesPrivilegeActionPhase.Loaded || activity.hermesPrivilegePhase == HermesPrivilegeActionPhase.Failed }
        assertEquals(activity.hermesPrivilegeErrorMessage, target, activity.hermesPrivilegeStatus?.enabled)
    }

    @Test
    fun albumAutoSyncUploadsANewPhoneImageToTheDeviceLibrary() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        signInWithDevice()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // A photo lands in the phone's album.
        val name = "IMG_${System.nanoTime()}.png"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            // DATE_ADDED is in seconds, hence the division by 1000.
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        }
        val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        activity.contentResolver.openOutputStream(uri)!!.use { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }

        openDeviceSheet()
        tap("chatSettingsDeviceAlbumRow")
        // Flips the Wi‑Fi-only switch, then turns auto sync on.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch) and hasAnyAncestor(hasTestTag("deviceAlbumWifiOnlySwitch"))).performClick()
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch) and hasAnyAncestor(hasTestTag("deviceAlbumAutoSyncSwitch"))).performClick()
        // Waits for any end phase; the next line requires Completed, so Failed or Paused fails
        // with the status printed.
        waitFor(60_000) { activity.albumSyncStatus?.phase.let { it == AlbumSyncPhase.Completed || it == AlbumSyncPhase.Failed || it == AlbumSyncPhase.Paused } }
        assertEquals(activity.albumSyncStatus.toString(), AlbumSyncPhase.Completed, activity.albumSyncStatus?.phase)
        waitFor(30_000) { !activity.deviceMediaAssetsLoading }
        // The uploaded photo must be listed under its name with storageMode "nas_library".
        assertTrue(activity.deviceMediaAssets.any { it.displayName == name && it.storageMode == "nas_library" })
    }

    /** Published photos (IS_PENDING 0) of that name in the phone's album. */
    private fun photosNamed(name: String): Int =
        activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING), null, null, null)!!
            .use { rows -> generateSequence { if (rows.moveToNext()) rows.getString(0) to rows.getInt(1) else null }.count { it == name to 0 } }

    @Test
    fun deviceImageHasADeviceThumbnailAndIsSavedToPhotosThroughPauseResumeAndCancel() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        signInWithDevice()
        val name = "photo-${System.nanoTime()}.png"
        // A 600×400 PNG in the cache directory.
        val file = File(activity.cacheDir, name).apply { outputStream().use { ImageIO.write(BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", it) } }
        // The import handler runs on the UI thread, with the file's URI.
        compose.runOnUiThread { activity.uploadAlbumImportUris(listOf(Uri.fromFile(file))) }
        waitFor(30_000) { !activity.deviceMediaImporting && activity.deviceMediaAssets.any { it.displayName == name } }
        val asset = activity.deviceMediaAssets.first { it.displayName == name }
        // The grid shows the device's own scaled rendition, not the original.
        waitFor(30_000) { asset.assetId in activity.deviceMediaThumbnailBytes }
        // The original is 600 wide, so a width of 256 shows the thumbnail is the device's scaled
        // rendition.
        assertEquals(256, ImageIO.read(activity.deviceMediaThumbnailBytes.getValue(asset.assetId).inputStream()).width)

        val row = with(activity) { asset.toDeviceMediaAssetRowState() }
        // Starts the save, drains the main looper so the transfer begins, then pauses it straight
        // away.
        activity.saveDeviceMediaAssetsToPhotoLibraryFromDeviceSheet(listOf(row))
        shadowOf(Looper.getMainLooper()).idle()
        activity.pauseDeviceMediaTransferFromDeviceSheet()
        // Ten rounds of 200 ms virtual time plus 20 ms real time; the export must still be running
        // and nothing may be published yet.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(20) }
        assertTrue(activity.deviceMediaExporting && photosNamed(name) == 0)
        activity.resumeDeviceMediaTransferFromDeviceSheet()
        waitFor(30_000) { !activity.deviceMediaExporting }
        // After resuming, exactly one published photo with that name must exist.
        assertEquals(activity.deviceMediaExportStatus, 1, photosNamed(name))

        activity.saveDeviceMediaAssetsToPhotoLibraryFromDeviceSheet(listOf(row))
        shadowOf(Looper.getMainLooper()).idle()
        // A second save is cancelled straight away.
        activity.cancelDeviceMediaTransferFromDeviceSheet()
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(20) }
        assertEquals("已停止下载。", activity.deviceMediaExportStatus)
        // Every task must be Cancelled and the count must still be one, so the cancelled save
        // published nothing.
        assertTrue(activity.deviceMediaTransferTasks.all { it.phase == DeviceMediaTransferPhase.Cancelled } && photosNamed(name) == 1)
    }

    @Test
    fun exportWritesTheDeviceFileIntoThePickedFolder() {
        // Registers the document tree provider under "run.lucy.stubs.documents" and keeps it, so
        // the exported file can be read back.
        val tree = Robolectric.setupContentProvider(DocumentTreeStandIn::class.java, "run.lucy.stubs.documents")
        signInWithDevice()
        val name = "report-${System.nanoTime()}.txt"
        val file = File(activity.cacheDir, name).apply { writeText("exported from the device") }
        compose.runOnUiThread { activity.uploadAlbumImportUris(listOf(Uri.fromFile(file))) }
        waitFor(30_000) { !activity.deviceMediaImporting && activity.deviceMediaAssets.any { it.displayName == name } }
        val row = with(activity) { activity.deviceMediaAssets.first { it.displayName == name }.toDeviceMediaAssetRowState() }
        activity.exportDeviceMediaAssetsFromDeviceSheet(listOf(row))
        // The export first launches a folder picker for a result; this takes that started intent.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val folder = DocumentsContract.buildTreeDocumentUri("run.lucy.stubs.documents", "Download")
        // Answers the picker with RESULT_OK and the tree URI of the "Download" document.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(folder))
        waitFor(30_000) { !activity.deviceMediaExporting && activity.deviceMediaExportStatus != null }
        // The export status is the assertion message; the file in the picked folder must hold the
        // uploaded text.
        assertEquals(activity.deviceMediaExportStatus, "exported from the device", tree.document(name)?.readText())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // Runs once before any test in the class, ahead of the rule launching the activity.
            StandIns.start()
        }
    }
}
