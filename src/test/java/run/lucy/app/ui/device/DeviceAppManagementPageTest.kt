/*
 * Renders DeviceAppManagementPage under MaterialTheme from a DeviceScreenState whose app list is
 * already Loaded with two apps, each offering one operation. The test opens the Mail row by its
 * tag and taps that app's operation by its title. It then checks the lifecycle callback's
 * arguments and how many times the refresh callback ran.
 */
package run.lucy.app.ui.device

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The app page over a real app list: opening one app and tapping a lifecycle button hands that
// app and operation to the page's callback.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceAppManagementPageTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * One app record with a single available operation. The row tag ends with appId, e.g.
     * chatSettingsDeviceAppRow.app.mail, and appId is also what the callback receives.
     */
    private fun app(id: String, name: String, operation: String, title: String) = DeviceAppRecordState(
        packageId = "pkg.$id", packageVersion = "1.0", appId = id, displayName = name, state = "running",
        availableOperations = listOf(DeviceAppOperationState(operation = operation, title = title)),
        manifestPath = "/apps/$id/manifest.json",
    )

    @Test
    fun lifecycleButtonHandsItsAppAndOperationToTheCallback() {
        // Two apps with different operations and titles, so the result shows the tapped button
        // belongs to Mail and not Notes.
        val apps = listOf(app("app.notes", "Notes", "stop", "停止笔记"), app("app.mail", "Mail", "restart", "重启邮件"))
        val state = DeviceScreenState(
            connectionKind = DeviceConnectionKind.Ready, currentDeviceId = "dev-1", deviceTitle = "Pi",
            deviceStatusText = "在线", deviceStatusDetail = "", claimedAtLabel = null, accountDevices = emptyList(),
            accountDevicesLoading = false, accountDevicesError = null, selectedModel = "m", selectedModelTitle = "m",
            modelOptions = emptyList(), modelOptionsLoading = false, modelOptionsError = null, modelPricingLines = emptyList(),
            attachmentStorageLabel = "", localConnectionLabel = "", bluetoothTerminalLabel = "", remoteTerminalLabel = "",
            backendConnectionLabel = "", transportPathLabel = "", backendModeLabel = "", mediaConnectionLabel = "",
            forceP2POnly = false, remoteTerminalAvailability = RemoteTerminalAvailability.Ready, remoteTerminalRuntime = null,
            networkSpeedTesting = false, networkSpeedError = null, networkSpeedResult = null, albumAutoSync = false,
            albumWifiOnly = false, albumLowPowerPause = false, localTestAddress = "", deviceAlbumEnabled = false,
            mediaAssets = emptyList(), mediaAssetsLoading = false, mediaAssetsError = null, mediaImporting = false,
            mediaImportStatus = null, mediaExporting = false, mediaExportStatus = null,
            deviceAppListState = DeviceAppListState(phase = DeviceAppListPhase.Loaded, apps = apps),
        )
        // Each lifecycle call is stored as appId to operation.
        val applied = mutableListOf<Pair<String, String>>()
        // Counts onRefreshDeviceApps calls; the test itself never asks for a refresh, yet it
        // expects exactly one by the end.
        var refreshes = 0
        compose.setContent {
            MaterialTheme {
                DeviceAppManagementPage(
                    state = state, onBack = {}, onRefreshDeviceApps = { refreshes++ },
                    onApplyDeviceAppLifecycle = { app, operation -> applied += app to operation },
                    onSetRemoteTerminalCapability = {}, onSetHermesAllPermissions = { _, _ -> },
                )
            }
        }
        compose.onNodeWithTag("chatSettingsDeviceAppRow.app.mail").performClick()
        // Found by title text, which only Mail's restart operation carries.
        compose.onNodeWithText("重启邮件").performClick()
        // runOnIdle lets pending recomposition and callbacks settle before the recorded values are
        // read.
        compose.runOnIdle {
            assertEquals(listOf("app.mail" to "restart"), applied)
            assertEquals(1, refreshes)
        }
    }
}
