/*
 * Extension functions on MainActivity that run the device sheet's remote actions: device info,
 * update check and apply, the app list and app lifecycle operations, the remote terminal
 * capability, Hermes privileges and a network speed test. Most actions follow one pattern: a
 * loading flag or phase blocks re-entry; then session, claimed device and runtime bootstrap are
 * checked, with a message written and the action stopped if one is missing. Then the action sets
 * busy state, calls refreshComposeChrome and launches on activityScope, where a data-plane target
 * from currentDeviceDataPlaneTarget feeds a client call whose result is mapped into activity
 * fields. Errors that shouldExpireCephalonSession hand off to expireAccountSession. Other errors
 * become user-facing messages. Some actions chain into others, such as the app list refreshing
 * Hermes status and an applied update re-running the update check.
 */
package run.lucy.app

import kotlinx.coroutines.launch

import run.lucy.app.ui.device.DeviceInfoSnapshotState
import run.lucy.app.ui.device.DeviceNetworkSpeedResultState
import run.lucy.app.ui.device.DeviceRuntimeSnapshotState
import run.lucy.app.ui.device.HermesPrivilegeActionPhase
import run.lucy.app.ui.device.deviceAppOperationTitle

/**
 * Fetches the device info snapshot and, when it has an updater, shares it with the update check so
 * the update action can use it without a separate check.
 */
internal fun MainActivity.refreshDeviceInfoFromDeviceSheet() {
    // A tap while a fetch is running is dropped, not queued.
    if (deviceInfoLoading) {
        return
    }
    val device = claimedDevice
    // The bootstrap is reloaded from sessionStore on each call, so the latest saved connection
    // config is used.
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    // Checks run in order session, device, bootstrap readiness; the first failure wins and also
    // clears the snapshot so stale device data is not shown beside the error.
    if (session == null) {
        deviceInfoError = "请先登录脑花账户，再查看设备系统信息。"
        deviceInfoSnapshot = null
        refreshComposeChrome()
        return
    }
    if (device == null) {
        deviceInfoError = "当前账号还没有绑定设备。"
        deviceInfoSnapshot = null
        refreshComposeChrome()
        return
    }
    if (bootstrap == null || !bootstrap.isDeviceConnectionConfigReady(device)) {
        deviceInfoError = "设备系统信息需要可用的设备数据流。"
        deviceInfoSnapshot = null
        refreshComposeChrome()
        return
    }
    // Busy state and cleared update messages are pushed to the UI before the coroutine starts, so
    // the spinner shows at once.
    deviceInfoLoading = true
    deviceInfoError = null
    deviceUpdateCheckError = null
    deviceUpdateApplyError = null
    deviceUpdateApplyMessage = null
    refreshComposeChrome()
    activityScope.launch {
        try {
            val target = currentDeviceDataPlaneTarget(device, bootstrap)
            val client = currentMediaDataPlaneClient()
            val snapshot = client.fetchDeviceInfo(target.intent, target.relayUrls)
            val nextSnapshot = snapshot.toDeviceInfoSnapshotState()
            deviceInfoSnapshot = nextSnapshot
            deviceInfoError = null
            // A snapshot without a runtime or updater leaves deviceUpdateCheckUpdater unchanged,
            // so an earlier check result still enables applyDeviceUpdateFromDeviceSheet.
            val updater = nextSnapshot.runtime?.updater
            if (updater != null) {
                deviceUpdateCheckUpdater = updater
            }
        } catch (error: Throwable) {
            // return@launch skips the error fields, but the finally block still runs, so
            // deviceInfoLoading is reset and the chrome refreshed.
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            deviceInfoSnapshot = null
            deviceInfoError = error.userFacingDeviceInfoError()
        } finally {
            deviceInfoLoading = false
            refreshComposeChrome()
        }
    }
}

/**
 * Checks for a device update. Unlike the info refresh, failed preconditions only set
 * deviceUpdateCheckError and keep any existing deviceInfoSnapshot.
 */
internal fun MainActivity.checkDeviceUpdateFromDeviceSheet() {
    if (deviceUpdateCheckLoading) {
        return
    }
    val device = claimedDevice
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (session == null) {
        deviceUpdateCheckError = "请先登录脑花账户，再查看设备系统信息。"
        refreshComposeChrome()
        return
    }
    if (device == null) {
        deviceUpdateCheckError = "当前账号还没有绑定设备。"
        refreshComposeChrome()
        return
    }
    if (bootstrap == null || !bootstrap.isDeviceConnectionConfigReady(device)) {
        deviceUpdateCheckError = "设备系统信息需要可用的设备数据流。"
        refreshComposeChrome()
        return
    }
    // Apply errors and messages are cleared too, since a new check result replaces what the apply
    // action acted on.
    deviceUpdateCheckLoading = true
    deviceUpdateCheckError = null
    deviceUpdateApplyError = null
    deviceUpdateApplyMessage = null
    refreshComposeChrome()
    activityScope.launch {
        try {
            val target = currentDeviceDataPlaneTarget(device, bootstrap)
            val client = currentMediaDataPlaneClient()
            val result = client.checkDeviceUpdate(target.intent, target.relayUrls)
            // A result with no updater sets deviceUpdateCheckUpdater to null, which makes
            // applyDeviceUpdateFromDeviceSheet refuse until a later check returns one.
            val updater = result.updater?.toDeviceUpdaterSnapshotState()
            deviceUpdateCheckUpdater = updater
            deviceUpdateCheckCheckedAtMilliseconds = result.checkedAtMilliseconds
            // With an existing snapshot the check is merged into it; without one a minimal
            // snapshot is built from the check alone, whose runtime holds only the updater and
            // whose refresh time is the check time.
            deviceInfoSnapshot = deviceInfoSnapshot?.mergingUpdateCheck(result)
                ?: DeviceInfoSnapshotState(
                    softwareVersion = result.softwareVersion,
                    softwareBuildNumber = result.softwareBuildNumber,
                    releasePath = result.releasePath,
                    versionFormat = result.versionFormat,
                    runtime = DeviceRuntimeSnapshotState(updater = updater),
                    refreshedAtMilliseconds = result.checkedAtMilliseconds
                )
            deviceUpdateCheckError = null
        } catch (error: Throwable) {
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            // On failure the previous updater, check time and snapshot are kept; only the error
            // message changes.
            deviceUpdateCheckError = error.userFacingDeviceUpdateError()
        } finally {
            deviceUpdateCheckLoading = false
            refreshComposeChrome()
        }
    }
}

/**
 * Loads the device's installed apps and then the Hermes privilege status. Every failed
 * precondition empties the list and its timestamp so the sheet shows no stale apps.
 */
internal fun MainActivity.refreshDeviceAppsFromDeviceSheet() {
    if (deviceAppListLoading) {
        return
    }
    val device = claimedDevice
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (session == null) {
        deviceAppListError = "请先登录脑花账户，再查看设备系统信息。"
        deviceAppRecords = emptyList()
        deviceAppListRefreshedAtMilliseconds = null
        refreshComposeChrome()
        return
    }
    if (device == null) {
        deviceAppListError = "当前账号还没有绑定设备。"
        deviceAppRecords = emptyList()
        deviceAppListRefreshedAtMilliseconds = null
        refreshComposeChrome()
        return
    }
    if (bootstrap == null || !bootstrap.isDeviceConnectionConfigReady(device)) {
        deviceAppListError = "设备系统信息需要可用的设备数据流。"
        deviceAppRecords = emptyList()
        deviceAppListRefreshedAtMilliseconds = null
        refreshComposeChrome()
        return
    }
    deviceAppListLoading = true
    deviceAppListError = null
    // Per-app lifecycle errors are cleared because the rows they refer to are about to be
    // replaced.
    deviceAppLifecycleErrorAppId = null
    deviceAppLifecycleErrorOperation = null
    deviceAppLifecycleErrorMessage = null
    refreshComposeChrome()
    activityScope.launch {
        try {
            val target = currentDeviceDataPlaneTarget(device, bootstrap)
            val client = currentMediaDataPlaneClient()
            val snapshot = client.listDeviceApps(target.intent, target.relayUrls)
            // The whole list is replaced by the fetched snapshot; records are not merged with the
            // previous list.
            deviceAppRecords = snapshot.apps.map { it.toDeviceAppRecordState() }
            deviceAppListRefreshedAtMilliseconds = snapshot.refreshedAtMilliseconds
            deviceAppListError = null
            // This suspend call runs inside the same coroutine, so deviceAppListLoading stays true
            // until the privilege status is also fetched; it catches its own errors, so a
            // privilege failure does not empty the app list.
            refreshHermesPrivilegeStatusFromDeviceSheet(showLoading = true)
        } catch (error: Throwable) {
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            deviceAppRecords = emptyList()
            deviceAppListRefreshedAtMilliseconds = null
            deviceAppListError = error.userFacingDeviceAppsError()
        } finally {
            deviceAppListLoading = false
            refreshComposeChrome()
        }
    }
}

/**
 * Reads the Hermes privilege status on the caller's coroutine. It returns without a message while
 * a permission change is Enabling, Disabling or Restarting, so a read cannot overwrite that phase.
 */
private suspend fun MainActivity.refreshHermesPrivilegeStatusFromDeviceSheet(showLoading: Boolean) {
    if (
        hermesPrivilegePhase == HermesPrivilegeActionPhase.Enabling ||
        hermesPrivilegePhase == HermesPrivilegeActionPhase.Disabling ||
        hermesPrivilegePhase == HermesPrivilegeActionPhase.Restarting
    ) {
        return
    }
    // Missing device, bootstrap or session ends the refresh silently; the list refresh that calls
    // this has already reported its own state.
    val device = claimedDevice ?: return
    val bootstrap = sessionStore.loadRuntimeBootstrap() ?: return
    if (session == null || !bootstrap.isDeviceConnectionConfigReady(device)) {
        return
    }
    // With showLoading false the status is refreshed in place without moving the phase to Loading.
    if (showLoading) {
        hermesPrivilegePhase = HermesPrivilegeActionPhase.Loading
        hermesPrivilegeTargetEnabled = null
        hermesPrivilegeErrorMessage = null
        refreshComposeChrome()
    }
    try {
        val target = currentDeviceDataPlaneTarget(device, bootstrap)
        val client = currentMediaDataPlaneClient()
        val snapshot = client.fetchHermesPrivilegeStatus(target.intent, target.relayUrls)
        hermesPrivilegeStatus = snapshot.toHermesPrivilegeStatusState()
        hermesPrivilegePhase = HermesPrivilegeActionPhase.Loaded
        hermesPrivilegeTargetEnabled = null
        hermesPrivilegeErrorMessage = null
    } catch (error: Throwable) {
        if (error.shouldExpireCephalonSession()) {
            expireAccountSession(error = error)
            return
        }
        hermesPrivilegePhase = HermesPrivilegeActionPhase.Failed
        hermesPrivilegeTargetEnabled = null
        hermesPrivilegeErrorMessage = error.userFacingHermesPrivilegeError()
    } finally {
        refreshComposeChrome()
    }
}

/**
 * Runs one lifecycle operation for one app. Only one operation may be in flight across all apps:
 * any non-null loading app id blocks a request for a different app as well.
 */
internal fun MainActivity.applyDeviceAppLifecycleFromDeviceSheet(appId: String, operation: String) {
    if (deviceAppLifecycleLoadingAppId != null) {
        return
    }
    // Inputs are trimmed; if either is empty after trimming, the error is tagged with the trimmed
    // values so the UI can attach it to the matching row, even when they are empty.
    val normalizedAppId = appId.trim()
    val normalizedOperation = operation.trim()
    if (normalizedAppId.isEmpty() || normalizedOperation.isEmpty()) {
        deviceAppLifecycleErrorAppId = normalizedAppId
        deviceAppLifecycleErrorOperation = normalizedOperation
        deviceAppLifecycleErrorMessage = "应用操作参数缺失。"
        refreshComposeChrome()
        return
    }
    val device = claimedDevice
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (session == null) {
        deviceAppLifecycleErrorAppId = normalizedAppId
        deviceAppLifecycleErrorOperation = normalizedOperation
        deviceAppLifecycleErrorMessage = "请先登录脑花账户，再查看设备系统信息。"
        refreshComposeChrome()
        return
    }
    if (device == null) {
        deviceAppLifecycleErrorAppId = normalizedAppId
        deviceAppLifecycleErrorOperation = normalizedOperation
        deviceAppLifecycleErrorMessage = "当前账号还没有绑定设备。"
        refreshComposeChrome()
        return
    }
    if (bootstrap == null || !bootstrap.isDeviceConnectionConfigReady(device)) {
        deviceAppLifecycleErrorAppId = normalizedAppId
        deviceAppLifecycleErrorOperation = normalizedOperation
        deviceAppLifecycleErrorMessage = "设备系统信息需要可用的设备数据流。"
        refreshComposeChrome()
        return
    }
    // The loading app id and operation tell the UI which row and which action are busy; both are
    // cleared in finally.
    deviceAppLifecycleLoadingAppId = normalizedAppId
    deviceAppLifecycleLoadingOperation = normalizedOperation
    deviceAppLifecycleErrorAppId = null
    deviceAppLifecycleErrorOperation = null
    deviceAppLifecycleErrorMessage = null
    deviceAppLifecycleSuccessAppId = null
    deviceAppLifecycleSuccessMessage = null
    refreshComposeChrome()
    activityScope.launch {
        try {
            val target = currentDeviceDataPlaneTarget(device, bootstrap)
            val client = currentMediaDataPlaneClient()
            val result = client.applyDeviceAppLifecycle(
                intent = target.intent,
                relayUrls = target.relayUrls,
                appId = normalizedAppId,
                operation = normalizedOperation
            )
            // The device returns the updated record for that one app, not a whole list.
            val record = result.record.toDeviceAppRecordState()
            // Only the returned record is merged into the current list, with the operation passed
            // along; other rows keep their state from the last list refresh.
            deviceAppRecords = deviceAppRecords.mergingDeviceAppLifecycleRecord(record, normalizedOperation)
            // The list timestamp moves to the time this request was made, as reported in the
            // result.
            deviceAppListRefreshedAtMilliseconds = result.requestedAtMilliseconds
            deviceAppLifecycleSuccessAppId = record.appId
            // The success text joins the record's effective display name with the title from
            // deviceAppOperationTitle for the operation.
            deviceAppLifecycleSuccessMessage = "${record.effectiveDisplayName} ${deviceAppOperationTitle(normalizedOperation)}完成"
            deviceAppLifecycleErrorAppId = null
            deviceAppLifecycleErrorOperation = null
            deviceAppLifecycleErrorMessage = null
            // Called inside the try, so an exception thrown from it goes to the catch below, which
            // replaces the success fields just set with an error.
            refreshAccountDevicesFromDeviceSheet()
        } catch (error: Throwable) {
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            deviceAppLifecycleErrorAppId = normalizedAppId
            deviceAppLifecycleErrorOperation = normalizedOperation
            deviceAppLifecycleErrorMessage = error.userFacingDeviceAppsError()
            deviceAppLifecycleSuccessAppId = null
            deviceAppLifecycleSuccessMessage = null
        } finally {
            deviceAppLifecycleLoadingAppId = null
            deviceAppLifecycleLoadingOperation = null
            refreshComposeChrome()
        }
    }
}

/**
 * Turns the device's remote terminal capability on or off through RemoteTerminalDataPlaneClient
 * rather than the media data-plane client used elsewhere in this file.
 */
internal fun MainActivity.setRemoteTerminalCapabilityFromDeviceSheet(enabled: Boolean) {
    if (deviceTerminalCapabilityLoading) {
        return
    }
    val device = claimedDevice
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (session == null) {
        deviceTerminalCapabilityErrorMessage = "请先登录 Lucy 账户，再修改远程终端能力。"
        deviceTerminalCapabilitySuccessMessage = null
        refreshComposeChrome()
        return
    }
    if (device == null) {
        deviceTerminalCapabilityErrorMessage = "当前账号还没有绑定设备。"
        deviceTerminalCapabilitySuccessMessage = null
        refreshComposeChrome()
        return
    }
    if (bootstrap == null || !bootstrap.isDeviceConnectionConfigReady(device)) {
        deviceTerminalCapabilityErrorMessage = "设备数据面暂时不可用，无法修改远程终端能力。"
        deviceTerminalCapabilitySuccessMessage = null
        refreshComposeChrome()
        return
    }
    deviceTerminalCapabilityLoading = true
    // The requested value is kept while the request runs so the UI can show which state is
    // pending; finally clears it.
    deviceTerminalCapabilityTargetEnabled = enabled
    deviceTerminalCapabilityErrorMessage = null
    deviceTerminalCapabilitySuccessMessage = null
    refreshComposeChrome()
    activityScope.launch {
        try {
            val target = currentDeviceDataPlaneTarget(device, bootstrap)
            // The data-plane target's intent and relay URLs are rewrapped as a
            // HermesConnectionTarget, the form the terminal client takes.
            val hermesTarget = HermesConnectionTarget(
                intent = target.intent,
                relayUrls = target.relayUrls
            )
            // A new client is built for each call, reading the force-P2P-only setting from
            // sessionStore at that moment.
            RemoteTerminalDataPlaneClient(
                forceP2POnly = sessionStore.loadForceP2POnly()
            ).setTerminalRuntimeEnabled(
                device = device,
                bootstrap = bootstrap,
                requesterInstallId = requesterInstallId(),
                enabled = enabled,
                connectionTarget = hermesTarget
            )
            deviceTerminalCapabilityErrorMessage = null
            deviceTerminalCapabilitySuccessMessage = if (enabled) "远程终端能力已开启。" else "远程终端能力已关闭。"
            // The override pins the new value to this device's controlDeviceId, so
            // currentDeviceCapabilitiesWithTerminalOverride reports it before the account device
            // list is refreshed.
            deviceTerminalCapabilityOverrideDeviceId = device.controlDeviceId
            deviceTerminalCapabilityOverrideEnabled = enabled
            // Account device records are patched locally as well, before
            // refreshAccountDevicesFromDeviceSheet runs.
            updateCurrentDeviceTerminalCapability(device, enabled)
            refreshAccountDevicesFromDeviceSheet()
        } catch (error: Throwable) {
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            deviceTerminalCapabilityErrorMessage = error.userFacingRemoteTerminalCapabilityError()
            deviceTerminalCapabilitySuccessMessage = null
        } finally {
            deviceTerminalCapabilityLoading = false
            deviceTerminalCapabilityTargetEnabled = null
            refreshComposeChrome()
        }
    }
}

/**
 * Turns all Hermes permissions on or off with the device's sudo password. Unlike the status
 * refresh, this also refuses while the phase is Loading.
 */
internal fun MainActivity.setHermesAllPermissionsFromDeviceSheet(enabled: Boolean, sudoPassword: String) {
    if (
        hermesPrivilegePhase == HermesPrivilegeActionPhase.Loading ||
        hermesPrivilegePhase == HermesPrivilegeActionPhase.Enabling ||
        hermesPrivilegePhase == HermesPrivilegeActionPhase.Disabling ||
        hermesPrivilegePhase == HermesPrivilegeActionPhase.Restarting
    ) {
        return
    }
    // The password is trimmed before use; a blank one fails at once without any network call.
    val normalizedPassword = sudoPassword.trim()
    if (normalizedPassword.isEmpty()) {
        hermesPrivilegePhase = HermesPrivilegeActionPhase.Failed
        hermesPrivilegeTargetEnabled = null
        hermesPrivilegeErrorMessage = "请输入设备 sudo 密码。"
        refreshComposeChrome()
        return
    }
    val device = claimedDevice
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    // The account id comes from the bootstrap if it is non-blank, otherwise from the session
    // profile; a bootstrap id of "" with a profile userId of "u1" gives "u1", and two blank values
    // give null.
    val accountId = bootstrap?.accountId?.takeIf { it.isNotBlank() } ?: session?.profile?.userId?.takeIf { it.isNotBlank() }
    if (session == null) {
        hermesPrivilegePhase = HermesPrivilegeActionPhase.Failed
        hermesPrivilegeTargetEnabled = null
        hermesPrivilegeErrorMessage = "请先登录 Lucy 账户，再修改 Hermes 权限。"
        refreshComposeChrome()
        return
    }
    if (device == null) {
        hermesPrivilegePhase = HermesPrivilegeActionPhase.Failed
        hermesPrivilegeTargetEnabled = null
        hermesPrivilegeErrorMessage = "当前账号还没有绑定设备。"
        refreshComposeChrome()
        return
    }
    if (bootstrap == null || !bootstrap.isDeviceConnectionConfigReady(device)) {
        hermesPrivilegePhase = HermesPrivilegeActionPhase.Failed
        hermesPrivilegeTargetEnabled = null
        hermesPrivilegeErrorMessage = "Hermes 权限需要可用的设备数据面。"
        refreshComposeChrome()
        return
    }
    // The account check comes after the bootstrap check, so a missing bootstrap is reported first.
    if (accountId == null) {
        hermesPrivilegePhase = HermesPrivilegeActionPhase.Failed
        hermesPrivilegeTargetEnabled = null
        hermesPrivilegeErrorMessage = "设备连接配置里的账号关联缺失，请重新导入设备激活链接。"
        refreshComposeChrome()
        return
    }
    // Enabling or Disabling blocks both this function and the status refresh until the phase
    // changes again.
    hermesPrivilegePhase = if (enabled) HermesPrivilegeActionPhase.Enabling else HermesPrivilegeActionPhase.Disabling
    hermesPrivilegeTargetEnabled = enabled
    hermesPrivilegeErrorMessage = null
    refreshComposeChrome()
    activityScope.launch {
        try {
            val target = currentDeviceDataPlaneTarget(device, bootstrap)
            val client = currentMediaDataPlaneClient()
            val status = client.setHermesAllPermissionsEnabled(
                intent = target.intent,
                relayUrls = target.relayUrls,
                accountId = accountId,
                requesterInstallId = requesterInstallId(),
                enabled = enabled,
                sudoPassword = normalizedPassword
            )
            // The device's reported state must match the request; on a mismatch the phase fails
            // and the returned status is not stored.
            if (status.enabled != enabled) {
                hermesPrivilegePhase = HermesPrivilegeActionPhase.Failed
                hermesPrivilegeTargetEnabled = null
                hermesPrivilegeErrorMessage = if (enabled) "设备未开启 Hermes 全权限。" else "设备未关闭 Hermes 全权限。"
                refreshComposeChrome()
                return@launch
            }
            hermesPrivilegeStatus = status.toHermesPrivilegeStatusState()
            // Restarting is shown while the app list reloads, and it keeps status refreshes and
            // new permission changes blocked.
            hermesPrivilegePhase = HermesPrivilegeActionPhase.Restarting
            hermesPrivilegeTargetEnabled = enabled
            hermesPrivilegeErrorMessage = null
            refreshComposeChrome()

            // Reload the app list after the privilege change; a failure here only affects the list.
            deviceAppListLoading = true
            deviceAppListError = null
            refreshComposeChrome()
            // Every error in this inner block becomes a list error and never reaches the outer
            // catch, so the permission change still ends as Loaded.
            try {
                val appsSnapshot = currentMediaDataPlaneClient().listDeviceApps(target.intent, target.relayUrls)
                deviceAppRecords = appsSnapshot.apps.map { it.toDeviceAppRecordState() }
                deviceAppListRefreshedAtMilliseconds = appsSnapshot.refreshedAtMilliseconds
                deviceAppListError = null
            } catch (appsError: Throwable) {
                deviceAppRecords = emptyList()
                deviceAppListRefreshedAtMilliseconds = null
                deviceAppListError = appsError.userFacingDeviceAppsError()
            } finally {
                // The chrome refresh for the list is left to the outer finally.
                deviceAppListLoading = false
            }

            // The status is stored again and the phase set to Loaded only after the list reload
            // has finished.
            hermesPrivilegeStatus = status.toHermesPrivilegeStatusState()
            hermesPrivilegePhase = HermesPrivilegeActionPhase.Loaded
            hermesPrivilegeTargetEnabled = null
            hermesPrivilegeErrorMessage = null
        } catch (error: Throwable) {
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            hermesPrivilegePhase = HermesPrivilegeActionPhase.Failed
            hermesPrivilegeTargetEnabled = null
            hermesPrivilegeErrorMessage = error.userFacingHermesPrivilegeError()
        } finally {
            refreshComposeChrome()
        }
    }
}

/**
 * Returns the capability list for the current device. A registered device's capabilities take
 * precedence over the claimed device's; with neither the result is empty.
 */
internal fun MainActivity.currentDeviceCapabilitiesWithTerminalOverride(
    device: ClaimedLucyDevice?,
    registeredDevice: RegisteredLucyDevice?
): List<String> {
    val baseCapabilities = registeredDevice?.capabilities ?: device?.capabilities.orEmpty()
    // The terminal override applies only to the device it was recorded for and only once set.
    // Example: override id "A", enabled false, device "A" gives the base list passed through
    // withTerminalCapability(false); device "B" gives the base list unchanged.
    if (
        device == null ||
        deviceTerminalCapabilityOverrideDeviceId != device.controlDeviceId ||
        deviceTerminalCapabilityOverrideEnabled == null
    ) {
        return baseCapabilities
    }
    // Null was excluded above, so == true yields the stored Boolean.
    return baseCapabilities.withTerminalCapability(deviceTerminalCapabilityOverrideEnabled == true)
}

/**
 * Every account device record goes through withTerminalCapabilityOverride; which records actually
 * change is decided there.
 */
internal fun MainActivity.updateCurrentDeviceTerminalCapability(device: ClaimedLucyDevice, enabled: Boolean) {
    accountDevices = accountDevices.map { record ->
        record.withTerminalCapabilityOverride(device, enabled)
    }
}

/**
 * Resets the override and all terminal capability UI state without refreshing the chrome. A
 * request already running still finishes and can record a new override when it succeeds.
 */
internal fun MainActivity.clearDeviceTerminalCapabilityOverride() {
    deviceTerminalCapabilityOverrideDeviceId = null
    deviceTerminalCapabilityOverrideEnabled = null
    deviceTerminalCapabilityLoading = false
    deviceTerminalCapabilityTargetEnabled = null
    deviceTerminalCapabilityErrorMessage = null
    deviceTerminalCapabilitySuccessMessage = null
}

/**
 * Asks the device to apply an update. It needs an updater with canApplyUpdate set, coming from an
 * earlier update check or info refresh.
 */
internal fun MainActivity.applyDeviceUpdateFromDeviceSheet() {
    if (deviceUpdateApplyLoading) {
        return
    }
    val updater = deviceUpdateCheckUpdater
    if (updater?.canApplyUpdate != true) {
        deviceUpdateApplyError = "请先检查 Lucy OTA 状态，再更新设备。"
        refreshComposeChrome()
        return
    }
    val device = claimedDevice
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (session == null) {
        deviceUpdateApplyError = "请先登录脑花账户，再查看设备系统信息。"
        refreshComposeChrome()
        return
    }
    if (device == null) {
        deviceUpdateApplyError = "当前账号还没有绑定设备。"
        refreshComposeChrome()
        return
    }
    if (bootstrap == null || !bootstrap.isDeviceConnectionConfigReady(device)) {
        deviceUpdateApplyError = "设备系统信息需要可用的设备数据流。"
        refreshComposeChrome()
        return
    }
    deviceUpdateApplyLoading = true
    deviceUpdateApplyError = null
    deviceUpdateApplyMessage = null
    refreshComposeChrome()
    activityScope.launch {
        try {
            val target = currentDeviceDataPlaneTarget(device, bootstrap)
            val client = currentMediaDataPlaneClient()
            val result = client.applyDeviceUpdate(target.intent, target.relayUrls)
            // A result without a message falls back to a generic accepted text.
            val applyMessage = result.message ?: "设备已接受更新请求。"
            deviceUpdateApplyError = null
            // This starts a new check on its own coroutine, or returns at once if one is running.
            // It clears deviceUpdateApplyMessage before returning, so the message is set after the
            // call to keep it.
            checkDeviceUpdateFromDeviceSheet()
            deviceUpdateApplyMessage = applyMessage
        } catch (error: Throwable) {
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            deviceUpdateApplyError = error.userFacingDeviceUpdateError()
        } finally {
            deviceUpdateApplyLoading = false
            refreshComposeChrome()
        }
    }
}

/**
 * Starts the speed test only when currentDeviceUiState is Ready. Each other state writes its own
 * message and clears the previous result.
 */
internal fun MainActivity.testHttpMediaFromDeviceSheet() {
    if (deviceNetworkSpeedTesting) {
        return
    }
    when (currentDeviceUiState()) {
        DeviceUiState.Unbound -> {
            deviceNetworkSpeedError = "请先绑定设备"
            deviceNetworkSpeedResult = null
            refreshComposeChrome()
        }
        DeviceUiState.MissingRuntime -> {
            deviceNetworkSpeedError = "设备连接配置缺失，请重新导入设备激活链接。"
            deviceNetworkSpeedResult = null
            refreshComposeChrome()
        }
        DeviceUiState.Pending -> {
            deviceNetworkSpeedError = "设备连接正在检查，请稍后重试。"
            deviceNetworkSpeedResult = null
            refreshComposeChrome()
        }
        DeviceUiState.Offline -> {
            deviceNetworkSpeedError = "设备离线，请确认设备在线后重试。"
            deviceNetworkSpeedResult = null
            refreshComposeChrome()
        }
        DeviceUiState.Ready -> runDeviceNetworkSpeedTestFromDeviceSheet()
    }
}

/**
 * Runs the speed test. It has no in-progress guard or session check of its own; the guard is in
 * testHttpMediaFromDeviceSheet, which calls it.
 */
internal fun MainActivity.runDeviceNetworkSpeedTestFromDeviceSheet() {
    val device = claimedDevice
    val bootstrap = sessionStore.loadRuntimeBootstrap()
    if (device == null) {
        deviceNetworkSpeedError = "请先绑定设备"
        deviceNetworkSpeedResult = null
        refreshComposeChrome()
        return
    }
    val safeBootstrap = bootstrap
    if (safeBootstrap == null || !safeBootstrap.isDeviceConnectionConfigReady(device)) {
        deviceNetworkSpeedError = "设备连接配置缺失，请重新导入设备激活链接。"
        deviceNetworkSpeedResult = null
        refreshComposeChrome()
        return
    }
    // The control base URL and account id must both be non-blank here, even though the speed test
    // call below takes only the target.
    val controlBaseUrl = safeBootstrap.controlBaseUrl
    val accountId = safeBootstrap.accountId
    if (
        controlBaseUrl.isNullOrBlank() ||
        accountId.isNullOrBlank()
    ) {
        deviceNetworkSpeedError = "设备连接配置里的服务连接缺失，请重新导入设备激活链接。"
        deviceNetworkSpeedResult = null
        refreshComposeChrome()
        return
    }
    deviceNetworkSpeedTesting = true
    deviceNetworkSpeedError = null
    // The previous result is cleared so a stale figure is not shown while the new test runs.
    deviceNetworkSpeedResult = null
    refreshComposeChrome()
    activityScope.launch {
        try {
            val target = currentDeviceDataPlaneTarget(device, safeBootstrap)
            val client = currentMediaDataPlaneClient()
            val result = client.runSpeedTest(target.intent, target.relayUrls)
            // The transport path is kept as its label, next to the latency, upload and download
            // figures from the result.
            deviceNetworkSpeedResult = DeviceNetworkSpeedResultState(
                pathLabel = result.transportPath.label,
                latencyMilliseconds = result.latencyMilliseconds,
                uploadMegabitsPerSecond = result.uploadMegabitsPerSecond,
                downloadMegabitsPerSecond = result.downloadMegabitsPerSecond
            )
            deviceNetworkSpeedError = null
        } catch (error: Throwable) {
            if (error.shouldExpireCephalonSession()) {
                expireAccountSession(error = error)
                return@launch
            }
            deviceNetworkSpeedResult = null
            deviceNetworkSpeedError = error.userFacingDeviceSpeedTestError()
        } finally {
            deviceNetworkSpeedTesting = false
            refreshComposeChrome()
        }
    }
}
