package run.lucy.app.ui.device

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlin.collections.listOfNotNull

@Composable
fun DeviceAppManagementPage(
  state: DeviceScreenState,
  onBack: () -> Unit,
  onRefreshDeviceApps: () -> Unit,
  onApplyDeviceAppLifecycle: (packageId: String, operationId: String) -> Unit,
  onSetRemoteTerminalCapability: (Boolean) -> Unit,
  onSetHermesAllPermissions: (Boolean, String) -> Unit,
) {
  // Keyed on the device id, so switching devices drops the open detail page and returns to the
  // list.
  var selectedAppId by remember(state.currentDeviceId) { mutableStateOf<String?>(null) }
  // Not keyed on the device, so a pending confirmation keeps its captured app id across a device
  // switch.
  var confirmation by remember { mutableStateOf<DeviceAppOperationConfirmationState?>(null) }

  // Runs again on each device change and skips the refresh while no device is bound.
  LaunchedEffect(state.currentDeviceId) {
    if (state.hasBoundDevice) {
      onRefreshDeviceApps()
    }
  }

  // Enabled only on the detail page, so on the list back falls through to outer handlers.
  BackHandler(enabled = selectedAppId != null) {
    selectedAppId = null
  }

  // Null when the selected id is missing from the current list, such as after a refresh; the
  // detail page still opens with the bare id.
  val selectedApp = selectedAppId?.let { id ->
    state.deviceAppListState.apps.firstOrNull { app -> app.appId == id }
  }
  if (selectedAppId != null) {
    DeviceAppDetailPage(
      app = selectedApp,
      appId = selectedAppId.orEmpty(),
      state = state,
      onBack = { selectedAppId = null },
      onRefresh = onRefreshDeviceApps,
      onSetRemoteTerminalCapability = onSetRemoteTerminalCapability,
      onSetHermesAllPermissions = onSetHermesAllPermissions,
      onOperation = { app, operation ->
        // Destructive operations ask for confirmation first.
        if (operation.destructive) {
          confirmation = DeviceAppOperationConfirmationState(
            appId = app.appId,
            displayName = app.effectiveDisplayName,
            operation = operation.operation,
            operationTitle = operation.displayTitle,
            reason = operation.reason,
          )
        } else {
          onApplyDeviceAppLifecycle(app.appId, operation.operation)
        }
      },
    )
  } else {
    DeviceAppListPage(
      state = state,
      onBack = onBack,
      onRefresh = onRefreshDeviceApps,
      onAppSelected = { app -> selectedAppId = app.appId },
    )
  }

  // Blank reasons are left out, so the body may be just the app id.
  confirmation?.let { confirm ->
    AlertDialog(
      onDismissRequest = { confirmation = null },
      title = { Text("${confirm.operationTitle}应用") },
      text = {
        Text(
          listOfNotNull(confirm.appId, confirm.reason?.takeIf { it.isNotBlank() })
            .joinToString(separator = "\n"),
        )
      },
      confirmButton = {
        TextButton(
          onClick = {
            confirmation = null
            onApplyDeviceAppLifecycle(confirm.appId, confirm.operation)
          },
        ) {
          Text(confirm.operationTitle, color = deviceDestructive())
        }
      },
      dismissButton = {
        TextButton(onClick = { confirmation = null }) { Text("取消") }
      },
    )
  }
}
