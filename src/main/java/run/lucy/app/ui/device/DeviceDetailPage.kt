/*
 * Renders the device detail page and turns device state into display strings. DeviceDetailPage
 * asks for fresh device info when the selected device changes. It then lists the summary, monitor,
 * system, resource, thermal, data-path, update, speed-test and metadata sections in a fixed order.
 * Every section reads its data from DeviceScreenState and reports button presses through the
 * callbacks passed down from the page. Rows are built with DeviceDetailValueRow inside titled
 * DeviceDetailGroup panels or untitled DeviceDetailCard panels, separated by inset dividers.
 * Missing values fall back through the formatting helpers at the end of the file, which pick a
 * placeholder from the device-info load phase.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Entry point of the page. It owns no state of its own: every value comes from the state argument,
 * and every action goes back through the five callbacks.
 */
@Composable
fun DeviceDetailPage(
    state: DeviceScreenState,
    onBack: () -> Unit,
    onRefreshDeviceInfo: () -> Unit,
    onCheckDeviceUpdate: () -> Unit,
    onApplyDeviceUpdate: () -> Unit,
    onTestHttpMedia: () -> Unit
) {
    // Reload the device info whenever the selected device changes.
    LaunchedEffect(state.currentDeviceId) {
        // The effect is keyed on the device id, so a refresh runs once per id and again only when
        // the id changes. Without a bound device there is nothing to query, so no refresh is
        // requested.
        if (state.hasBoundDevice) {
            onRefreshDeviceInfo()
        }
    }
    // Each item block adds one entry to the scaffold's list, and the order of the blocks below is
    // the order on screen.
    DevicePageScaffold(
        title = "设备详情",
        testTag = "chatSettingsDeviceDetailPage",
        backTitle = "返回",
        onBack = onBack
    ) {
        item {
            // The monitor panel receives an empty action lambda and false as its last argument.
            // The horizontal padding is passed in so the panel lines up with the groups below it.
            DeviceResourceMonitorPanel(state, {}, Modifier.padding(horizontal = deviceHorizontalPadding), false)
        }
        item { DeviceDetailSummarySection(state) }
        item { DeviceDetailSystemSection(state) }
        item { DeviceDetailResourceSection(state) }
        item { DeviceDetailThermalSection(state) }
        item { DeviceDetailRuntimeNetworkSection(state) }
        item { DeviceDetailUpdateSection(state, onCheckDeviceUpdate, onApplyDeviceUpdate) }
        item { DeviceDetailNetworkSection(state, onTestHttpMedia) }
        item { DeviceDetailMetadataSection(state) }
    }
}

@Composable
private fun DeviceDetailSummarySection(state: DeviceScreenState) {
    // The summary group reuses the page title as its section title.
    DeviceDetailGroup(title = "设备详情") {
        DeviceDetailSummaryContent(state)
    }
}

@Composable
private fun DeviceDetailSummaryContent(state: DeviceScreenState) {
    Surface(
        shape = deviceTokens.moduleShape,
        color = deviceCardFill(),
    ) {
        // The artwork, the text column and the connection pill share one row. The text column
        // takes weight 1f, so it absorbs the free width and keeps the pill at the end. The three
        // sizes given to scaledDeviceLayoutSize are a base, a minimum and a maximum, as the named
        // arguments in the network section show.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = scaledDeviceLayoutSize(14.dp, 12.dp, 16.dp),
                        vertical = scaledDeviceLayoutSize(14.dp, 12.dp, 16.dp),
                    ),
            horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DeviceAccountArtwork(state.currentDeviceArtwork, scaledDeviceArtworkSize(54.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(5.dp, 4.dp, 5.dp)),
            ) {
                Text(
                    text = state.deviceTitle,
                    color = devicePrimaryText(),
                    fontSize = deviceTokens.overviewTitleTextSize,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The subtitle may run to two lines, unlike the one-line title above it; see
                // deviceDetailSummarySubtitle for how it is built.
                Text(
                    text = deviceDetailSummarySubtitle(state),
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            DeviceConnectionPill(state)
        }
    }
}

@Composable
private fun DeviceDetailSystemSection(state: DeviceScreenState) {
    // Every level of the runtime snapshot can be null. Each row below therefore falls back on its
    // own, so a partial report still fills the rows it has.
    val deviceInfo = state.deviceInfo
    val runtime = deviceInfo?.runtime
    val system = runtime?.system
    val hardware = runtime?.hardware
    DeviceDetailGroup("系统信息") {
        DeviceDetailValueRow("设备名称", state.deviceTitle, tag = "deviceDetailNameRow")
        DeviceDetailDivider()
        // While no device is bound, the ID row shows a fixed not-bound label instead of an empty
        // string.
        DeviceDetailValueRow("ID", state.currentDeviceId ?: "未绑定", tag = "deviceDetailIdRow")
        DeviceDetailDivider()
        DeviceDetailValueRow(
            "系统版本",
            deviceSystemVersionText(system, state),
            tag = "deviceDetailSystemVersionRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow("硬件型号", hardware?.modelName ?: "待检查", tag = "deviceDetailHardwareRow")
        DeviceDetailDivider()
        DeviceDetailValueRow("处理器", deviceProcessorText(hardware), tag = "deviceDetailProcessorRow")
        DeviceDetailDivider()
        // The build number appears only as the secondary line, prefixed with "Build". If no build
        // number is known, the row has no second line.
        DeviceDetailValueRow(
            "Lucy 版本",
            deviceInfo?.softwareVersion ?: "待检查",
            deviceInfo?.softwareBuildNumber?.let { "Build $it" },
            "deviceDetailSoftwareRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow("版本格式", deviceInfo?.versionFormat ?: "待检查", tag = "deviceDetailVersionFormatRow")
        DeviceDetailDivider()
        // Shows the refresh time when the device reported one. Otherwise it shows the load-phase
        // text, so this row reads "refreshing" or "failed" while no timestamp exists.
        DeviceDetailValueRow(
            "最近刷新",
            deviceInfo?.refreshedAtMilliseconds?.let(::formatDeviceDetailTimestamp) ?: deviceInfoPhaseText(state),
            tag = "deviceDetailRefreshedAtRow",
        )
        // The same device-info error is also appended to the resource group, so a single failure
        // shows under both groups.
        state.deviceInfoError?.let {
            DeviceDetailDivider()
            DeviceDetailErrorRow(it)
        }
    }
}

@Composable
private fun DeviceDetailResourceSection(state: DeviceScreenState) {
    // Each resource row uses a preformatted summary from the extension properties below. If a
    // summary is null, the value falls back to the load-phase text and the second line falls back
    // to a fixed caption describing the metric.
    val resources = state.deviceInfo?.runtime?.resources
    DeviceDetailGroup("资源信息") {
        DeviceDetailValueRow(
            label = "磁盘空间",
            value = resources?.diskSummaryText ?: deviceInfoPhaseText(state),
            extra = resources?.diskStateText ?: "存储空间摘要",
            tag = "deviceDetailDiskRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "内存占用",
            value = resources?.memorySummaryText ?: deviceInfoPhaseText(state),
            extra = resources?.memoryStateText ?: "已用内存 / 总内存",
            tag = "deviceDetailMemoryRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "CPU 核心占用",
            value = resources?.cpuSummaryText ?: deviceInfoPhaseText(state),
            extra = resources?.cpuStateText ?: "瞬时占用率",
            tag = "deviceDetailCpuRow",
        )
        state.deviceInfoError?.let {
            DeviceDetailDivider()
            DeviceDetailErrorRow(message = it)
        }
    }
}

/**
 * Two-column row: the label takes 40% of the width and the value column takes 60%. The tag is
 * applied before the padding, so tests find the whole padded row. With softWrap off, text breaks
 * only at explicit newlines, so maxLines = 2 matters only then; longer single lines are
 * ellipsized.
 */
@Composable
private fun DeviceDetailValueRow(
    label: String,
    value: String,
    extra: String? = null,
    tag: String,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag(tag)
                .padding(horizontal = deviceDetailRowHorizontalPadding(), vertical = deviceDetailRowVerticalPadding()),
        horizontalArrangement = Arrangement.spacedBy(deviceDetailRowColumnGap()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.4f),
            color = devicePrimaryText(),
            fontSize = deviceTokens.bodyTextSize,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        Column(
            modifier = Modifier.weight(0.6f),
            verticalArrangement = Arrangement.spacedBy(deviceDetailRowInnerGap()),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = value,
                color = devicePrimaryText(),
                fontSize = deviceTokens.bodyTextSize,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 2,
            )
            // The second, smaller line is emitted only when extra is non-null, so rows without it
            // stay one line tall.
            extra?.let {
                Text(
                    text = it,
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.captionTextSize,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Formats epoch milliseconds in the device's default time zone, for example 0 in a UTC zone gives
 * "1970-01-01 00:00:00". The pattern uses "uuuu" (proleptic year) instead of "yyyy" (year of era).
 * An epoch value outside the range java.time supports throws, and runCatching turns that into the
 * pending-check placeholder.
 */
private fun formatDeviceDetailTimestamp(milliseconds: Long): String =
    runCatching {
        Instant
            .ofEpochMilli(milliseconds)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss"))
    }.getOrElse {
        "待检查"
    }

// Rows of the resource group: memory, disk, load average and uptime.
@Composable
internal fun DeviceDetailResourceSectionContent(
    resource: DeviceResourceSnapshotState?,
    state: DeviceScreenState,
) {
    // Unlike the resource group above, these rows pass possibly null totals straight to
    // formatUsedTotal, so a missing value shows formatUsedTotal's pending placeholder and not the
    // load-phase text.
    DeviceDetailValueRow(
        label = "内存",
        value = formatUsedTotal(resource?.memoryTotalBytes, resource?.memoryAvailableBytes),
        tag = "deviceDetailMemoryRow",
    )
    DeviceDetailDivider()
    DeviceDetailValueRow(
        label = "存储",
        value = formatUsedTotal(resource?.diskTotalBytes, resource?.diskAvailableBytes),
        tag = "deviceDetailDiskRow",
    )
    DeviceDetailDivider()
    // The load average uses Locale.US so the decimal separator is always a dot, for example 0.5
    // becomes "0.50".
    DeviceDetailValueRow(
        label = "1 分钟负载",
        value = resource?.loadAverage1m?.let { "%.2f".format(Locale.US, it) }
            ?: resourceFallbackValue(state),
        tag = "deviceDetailLoadAverageRow",
    )
    DeviceDetailDivider()
    DeviceDetailValueRow(
        label = "运行时间",
        value = resource?.uptimeSeconds?.let { formatUptime(it) } ?: resourceFallbackValue(state),
        tag = "deviceDetailUptimeRow",
    )
}

@Composable
private fun DeviceDetailThermalSection(state: DeviceScreenState) {
    // All three rows accept a null thermal snapshot. The helpers decide between a reading, the
    // device's own message and a load-phase placeholder.
    val thermal = state.deviceInfo?.runtime?.thermal
    DeviceDetailGroup(title = "设备温度") {
        DeviceDetailValueRow(
            label = "设备温度",
            value = deviceTemperatureText(thermal, state),
            tag = "deviceDetailTemperatureRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "温度状态",
            value = deviceThermalStatusText(thermal, state),
            tag = "deviceDetailThermalStatusRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "温度来源",
            value = deviceThermalSourceText(thermal, state),
            tag = "deviceDetailThermalSourceRow",
        )
    }
}

@Composable
private fun DeviceDetailRuntimeNetworkSection(state: DeviceScreenState) {
    val network = state.deviceInfo?.runtime?.network
    DeviceDetailGroup(title = "数据面") {
        // The path label is normalised by deviceRealtimePathText, so unknown labels read as
        // unconfirmed and are not shown raw.
        DeviceDetailValueRow(
            label = "数据面",
            value = deviceRealtimePathText(state.transportPathLabel),
            tag = "deviceDetailRealtimePathRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "局域网 IP",
            value = deviceLanAddressText(network, state),
            tag = "deviceDetailLanAddressRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "默认网卡",
            value = deviceDefaultInterfaceText(network, state),
            tag = "deviceDetailDefaultInterfaceRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "接口地址",
            value = deviceInterfaceAddressText(network, state),
            tag = "deviceDetailInterfaceAddressRow",
        )
        DeviceDetailDivider()
        // The relay configuration label is shown exactly as the state provides it, with no
        // fallback.
        DeviceDetailValueRow(
            label = "Relay 配置",
            value = state.relayConfigurationLabel,
            tag = "deviceDetailRelayConfigurationRow",
        )
    }
}

@Composable
private fun DeviceDetailUpdateSection(
    state: DeviceScreenState,
    onCheckDeviceUpdate: () -> Unit,
    onApplyDeviceUpdate: () -> Unit,
) {
    // A snapshot from the latest update check takes priority over the one carried in the device
    // runtime info.
    val updater = state.deviceUpdateCheckState.updater ?: state.deviceInfo?.runtime?.updater
    // Either the runtime flag or an "image_managed" updater status, compared without case, marks
    // the device as image-managed. Kotlin's nullable equals returns false for a null status, so a
    // missing updater does not trigger this branch.
    val imageManaged = state.deviceInfo?.runtime?.imageManaged == true ||
        updater?.status.equals("image_managed", ignoreCase = true)
    // For an image-managed device the card shows only the external-update explanation. The early
    // return means no check or apply buttons are offered.
    if (imageManaged) {
        DeviceDetailCard {
            DeviceDetailIconHeader(
                iconKind = DeviceIconKind.Tray,
                title = "镜像更新",
                value = "外部更新",
                testTag = "deviceDetailImageManagedUpdateRow",
            )
            DeviceDetailDivider()
            DeviceDetailValueRow(
                label = "更新方式",
                value = imageManagedUpdateText(state.deviceInfo?.runtime),
                tag = "deviceDetailImageManagedUpdateTextRow",
            )
        }
        return
    }
    // canApplyUpdate is read only from the check-state updater, not from the runtime fallback.
    // Applying therefore needs a check result that allows it.
    val canApply = state.deviceUpdateCheckState.updater?.canApplyUpdate == true
    // Applying is also blocked while a check, an apply or a device-info load is running, so
    // requests do not overlap.
    val controlsEnabled = canApply &&
        !state.deviceUpdateCheckState.loading &&
        !state.deviceUpdateApplyState.loading &&
        state.deviceInfoPhase != DeviceInfoLoadPhase.Loading
    DeviceDetailCard {
        DeviceDetailUpdateSectionContent(updater, state, onCheckDeviceUpdate, controlsEnabled, onApplyDeviceUpdate)
    }
}

/**
 * Builds the update card body. Rows appear in this order: status header, current version,
 * available version, optional detail, check error, apply error and apply message, followed by the
 * action row.
 */
@Composable
internal fun DeviceDetailUpdateSectionContent(
    updater: DeviceUpdaterSnapshotState?,
    state: DeviceScreenState,
    onCheckUpdate: () -> Unit,
    applyEnabled: Boolean,
    onApplyUpdate: () -> Unit,
) {
    DeviceDetailIconHeader(
        iconKind = DeviceIconKind.Upload,
        title = "设备更新",
        value = updaterStatusText(updater),
        testTag = "deviceDetailUpdateStatusRow",
    )
    DeviceDetailDivider()
    // Current version prefers the updater's value, then the software version from device info,
    // then the pending placeholder.
    DeviceDetailValueRow(
        label = "当前版本",
        value = updater?.currentVersion ?: state.deviceInfo?.softwareVersion ?: "待检查",
        tag = "deviceDetailUpdateCurrentVersionRow",
    )
    DeviceDetailDivider()
    DeviceDetailValueRow(
        label = "可用版本",
        value = updater?.availableVersion ?: "暂无",
        tag = "deviceDetailUpdateAvailableVersionRow",
    )
    // Optional rows each bring their own leading divider, so a divider never appears without a row
    // after it.
    updater?.detail?.let { detail ->
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "说明",
            value = detail,
            tag = "deviceDetailUpdateDetailRow",
        )
    }
    state.deviceUpdateCheckState.errorMessage?.let { error ->
        DeviceDetailDivider()
        DeviceDetailErrorRow(error)
    }
    state.deviceUpdateApplyState.errorMessage?.let { error ->
        DeviceDetailDivider()
        DeviceDetailErrorRow(error)
    }
    state.deviceUpdateApplyState.message?.let { message ->
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "更新请求",
            value = message,
            tag = "deviceDetailUpdateApplyMessageRow",
        )
    }
    DeviceDetailDivider()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp),
            ),
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // Checking is blocked while either a check or an update is running.
        DeviceDetailActionButton(
            title = if (state.deviceUpdateCheckState.loading) "检查中" else "检查更新",
            icon = DeviceIconKind.Refresh,
            dark = false,
            enabled = !state.deviceUpdateCheckState.loading && !state.deviceUpdateApplyState.loading,
            loading = state.deviceUpdateCheckState.loading,
            testTag = "deviceDetailCheckUpdateButton",
            modifier = Modifier.weight(1f),
            onClick = onCheckUpdate,
        )
        // The apply button's enabled flag comes entirely from the caller. Its loading spinner
        // follows the apply state regardless of that flag.
        DeviceDetailActionButton(
            title = if (state.deviceUpdateApplyState.loading) "更新中" else "更新设备",
            icon = DeviceIconKind.Upload,
            dark = true,
            enabled = applyEnabled,
            loading = state.deviceUpdateApplyState.loading,
            testTag = "deviceDetailApplyUpdateButton",
            modifier = Modifier.weight(1f),
            onClick = onApplyUpdate,
        )
    }
}

/**
 * Named for a speed test, but it is wired to the page's onTestHttpMedia callback.
 */
@Composable
private fun DeviceDetailNetworkSection(
    state: DeviceScreenState,
    onRunSpeedTest: () -> Unit,
) {
    DeviceDetailCard {
        DeviceDetailNetworkSectionContent(
            state = state,
            onRunSpeedTest = onRunSpeedTest,
        )
    }
}

@Composable
internal fun DeviceDetailNetworkSectionContent(
    state: DeviceScreenState,
    onRunSpeedTest: () -> Unit,
) {
    // The top row holds the title, the status line and the test button. Below a divider sit the
    // metric cells and any inline error.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = deviceTokens.listRowHorizontalPadding,
                    vertical = scaledDeviceLayoutSize(12.dp, minimum = 10.dp, maximum = 12.dp),
                ),
            horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, minimum = 8.dp, maximum = 10.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(4.dp, minimum = 3.dp, maximum = 4.dp)),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "数据测速",
                    color = devicePrimaryText(),
                    fontSize = deviceTokens.listTextSize,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The status line turns destructive-coloured whenever an error is stored, matching
                // deviceDetailSpeedStatusText, which shows the error text in that case.
                Text(
                    text = deviceDetailSpeedStatusText(state),
                    color = if (state.networkSpeedError == null) deviceSecondaryText() else deviceDestructive(),
                    fontSize = deviceTokens.listCaptionSize,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The button has a fixed width of 96 dp, so its title change while testing does not
            // shift the layout. It is disabled during a test to avoid starting a second one.
            DeviceDetailActionButton(
                title = if (state.networkSpeedTesting) "测试中" else "测试",
                icon = DeviceIconKind.Speedometer,
                dark = false,
                enabled = !state.networkSpeedTesting,
                loading = state.networkSpeedTesting,
                testTag = "deviceDetailSpeedTestButton",
                modifier = Modifier.width(96.dp),
                onClick = onRunSpeedTest,
            )
        }
        DeviceDetailDivider()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(deviceTokens.listRowHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, minimum = 8.dp, maximum = 10.dp)),
            horizontalAlignment = Alignment.Start,
        ) {
            DeviceDetailSpeedMetricsRow(state)
            // The error is shown both in the status line above and as this inline row.
            state.networkSpeedError?.let { error ->
                DeviceDetailInlineError(speedTestFailureText(error))
            }
        }
    }
}

@Composable
private fun DeviceDetailMetadataSection(state: DeviceScreenState) {
    DeviceDetailGroup("设备信息") {
        DeviceDetailMetadataSectionContent(state)
    }
}

@Composable
private fun DeviceDetailMetadataSectionContent(state: DeviceScreenState) {
    // Each row has a fixed fallback label for when the state has no value.
    DeviceDetailValueRow("设备类型", state.currentDeviceKindText ?: "设备", tag = "deviceDetailKindRow")
    DeviceDetailDivider()

    DeviceDetailValueRow("绑定时间", state.claimedAtLabel ?: "未绑定", tag = "deviceDetailClaimedAtRow")
    DeviceDetailDivider()

    // Without a last-seen time, the row falls back to the general device status text.
    DeviceDetailValueRow("最近在线", state.currentDeviceLastSeenText ?: state.deviceStatusText, tag = "deviceDetailLastSeenRow")
    DeviceDetailDivider()

    // Capabilities are joined with the Chinese enumeration comma. An empty list shows the
    // awaiting-sync placeholder instead of an empty value.
    DeviceDetailValueRow(
        "能力",
        state.currentDeviceCapabilities.takeIf { it.isNotEmpty() }?.joinToString("、") ?: "待同步",
        tag = "deviceDetailCapabilitiesRow",
    )

    // The distribution row only appears when the runtime reports one.
    state.deviceInfo?.runtime?.distributionName?.let { distribution ->
        DeviceDetailDivider()
        DeviceDetailValueRow("发行版", distribution, tag = "deviceDetailDistributionRow")
    }
}

/**
 * Titled panel: the section title sits above a glass panel with 20 dp corners. Rows inside stack
 * with no gap, so spacing comes from the rows' own padding and the dividers.
 */
@Composable
private fun DeviceDetailGroup(
    title: String,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(8.dp, 7.dp, 9.dp)),
    ) {
        SectionTitle(title = title)
        DeviceGlassPanel(corner = 20.dp) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
            ) {
                content()
            }
        }
    }
}

/**
 * Same panel as DeviceDetailGroup but with no title above it. The horizontal padding goes on the
 * panel itself, so it lines up with the titled groups.
 */
@Composable
private fun DeviceDetailCard(
    content: @Composable () -> Unit,
) {
    DeviceGlassPanel(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = deviceHorizontalPadding),
        corner = 20.dp,
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
            ) {
                content()
            }
        },
    )
}

// Header row of a device detail: an icon tile, the title and its value.
@Composable
private fun DeviceDetailIconHeader(
    iconKind: DeviceIconKind,
    title: String,
    value: String,
    testTag: String,
) {
    // The semantics join title and value with a full-width colon, so accessibility services read
    // the pair as one description. The row is at least 64 dp tall, whatever the text size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .testTag(testTag)
            .semantics { contentDescription = "$title：$value" }
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp),
            ),
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon sits on a 12 dp rounded tile filled with the secondary control colour.
        Box(
            modifier = Modifier
                .size(scaledDeviceIconSize(36.dp, 34.dp, 38.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(deviceSecondaryControlFill()),
            contentAlignment = Alignment.Center,
        ) {
            DeviceIcon(
                iconKind,
                devicePrimaryText(),
                scaledDeviceIconSize(19.dp, 18.dp, 20.dp),
                2.2.dp,
            )
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = devicePrimaryText(),
            fontSize = deviceTokens.listTextSize,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The value takes weight 0.82 against the title's 1, so a long value is ellipsized before
        // it crowds out the title. It is end-aligned to read as a trailing value.
        Text(
            text = value,
            modifier = Modifier.weight(0.82f),
            color = deviceSecondaryText(),
            fontSize = deviceTokens.listValueTextSize,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// A rounded action button that shows a title next to an icon or a loading spinner,
// and handles its enabled state.
@Composable
private fun DeviceDetailActionButton(
    title: String,
    icon: DeviceIconKind,
    dark: Boolean,
    enabled: Boolean,
    loading: Boolean,
    testTag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The disabled state is tested first, so a disabled dark button gets the disabled fill and not
    // the dark one.
    val background = when {
        !enabled -> deviceDisabledFill()
        dark -> devicePrimaryText()
        else -> deviceSecondaryControlFill()
    }
    val content = when {
        !enabled -> deviceSecondaryText().copy(alpha = 0.55f)
        dark -> deviceCardFill()
        else -> devicePrimaryText()
    }
    // Dark and disabled buttons use their fill as the border colour, which hides the border. Only
    // the enabled light button shows the soft stroke.
    val stroke = if (dark || !enabled) background else deviceSoftStroke()
    // The semantics block is remembered per title, so the same lambda is reused across
    // recompositions until the title changes.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(title) {
        {
            contentDescription = title
            role = Role.Button
        }
    }

    // Clip comes before background and border, so both follow the rounded shape. Clickable comes
    // before padding, so the whole button area, padding included, responds. Clicks are ignored
    // while disabled.
    Row(
        modifier = modifier
            .height(scaledDeviceLayoutSize(42.dp, 40.dp, 44.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .border(1.dp, stroke, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(testTag)
            .semantics(mergeDescendants = false, properties = semantics)
            .padding(horizontal = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Loading swaps the icon for a spinner of the same size but does not disable the button.
        // Callers pass enabled separately.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(scaledDeviceIconSize(16.dp, 15.dp, 17.dp)),
                color = content,
                strokeWidth = 2.dp
            )
        } else {
            DeviceIcon(
                kind = icon,
                tint = content,
                size = scaledDeviceIconSize(16.dp, 15.dp, 17.dp),
                strokeWidth = 2.2.dp
            )
        }
        Spacer(Modifier.width(scaledDeviceLayoutSize(6.dp, 5.dp, 6.dp)))
        Text(
            text = title,
            color = content,
            fontSize = deviceTokens.primaryButtonTextSize,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Error row for list panels: it carries its own row padding so it lines up with the value rows
 * around it.
 */
@Composable
private fun DeviceDetailErrorRow(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = deviceTokens.listRowHorizontalPadding,
                vertical = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp),
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DeviceIcon(
            kind = DeviceIconKind.Warning,
            tint = deviceDestructive(),
            size = scaledDeviceIconSize(16.dp, 16.dp, 18.dp),
            strokeWidth = 2.dp,
        )
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = deviceDestructive(),
            fontSize = deviceTokens.listCaptionSize,
        )
    }
}

/**
 * Same icon and text as DeviceDetailErrorRow but with no padding, for use inside a container that
 * already pads its content.
 */
@Composable
private fun DeviceDetailInlineError(message: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DeviceIcon(
            kind = DeviceIconKind.Warning,
            tint = deviceDestructive(),
            size = scaledDeviceIconSize(16.dp, 16.dp, 18.dp),
            strokeWidth = 2.dp,
        )
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = deviceDestructive(),
            fontSize = deviceTokens.listCaptionSize,
        )
    }
}

/**
 * Dividers are inset by the row padding, so they start where the row text starts.
 */
@Composable
private fun DeviceDetailDivider() {
    DeviceDivider(deviceTokens.listRowHorizontalPadding)
}

/**
 * Joins the device id and a non-blank status with " · ", for example an id "X" and a status "S"
 * give "X · S". If both are missing or the result is blank, the status detail text is used.
 */
private fun deviceDetailSummarySubtitle(state: DeviceScreenState): String {
    val parts = listOf(
        state.currentDeviceId,
        state.deviceStatusText.takeIf { it.isNotBlank() },
    ).filterNotNull()
    return parts.joinToString(" · ").ifBlank { state.deviceStatusDetail }
}

/**
 * Order matters: a running test wins over a stored error, and an error wins over an older result.
 * The last branch is the idle hint describing what the test measures.
 */
private fun deviceDetailSpeedStatusText(state: DeviceScreenState): String = when {
    state.networkSpeedTesting -> "正在测试数据面链路"
    state.networkSpeedError != null -> speedTestFailureText(state.networkSpeedError)
    state.networkSpeedResult != null -> "最近一次测试完成"
    else -> "P2P / Relay 上传、下载、延迟"
}

// The speed test error already holds the user-facing message.
private fun speedTestFailureText(error: String): String = error

// Paddings and gaps of DeviceDetailValueRow.
@Composable
private fun deviceDetailRowHorizontalPadding(): Dp = deviceTokens.listRowHorizontalPadding

@Composable
private fun deviceDetailRowVerticalPadding(): Dp = scaledDeviceLayoutSize(10.dp, 8.dp, 11.dp)

@Composable
private fun deviceDetailRowColumnGap(): Dp = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)

@Composable
private fun deviceDetailRowInnerGap(): Dp = 2.dp

// Texts of the resource group, from the reported totals and usage percents; null when not reported.
private val DeviceResourceSnapshotState.diskSummaryText: String?
    get() = diskTotalBytes?.let { formatUsedTotal(it, diskAvailableBytes) }
/**
 * "%.0f%%" rounds to a whole percent with Locale.US, so 42.6 becomes "43%".
 */
private val DeviceResourceSnapshotState.diskStateText: String?
    get() = normalizedDiskUsagePercent?.let { String.format(Locale.US, "%.0f%%", it) }
private val DeviceResourceSnapshotState.memorySummaryText: String?
    get() = memoryTotalBytes?.let { formatUsedTotal(it, memoryAvailableBytes) }
private val DeviceResourceSnapshotState.memoryStateText: String?
    get() = normalizedMemoryUsagePercent?.let { String.format(Locale.US, "%.0f%%", it) }
/**
 * CPU usage is the headline value of the CPU row. Its second line, cpuStateText below, shows the
 * one-minute load with two decimals.
 */
private val DeviceResourceSnapshotState.cpuSummaryText: String?
    get() = normalizedCpuUsagePercent?.let { String.format(Locale.US, "%.0f%%", it) }
private val DeviceResourceSnapshotState.cpuStateText: String?
    get() = loadAverage1m?.let { "1 分钟负载 " + String.format(Locale.US, "%.2f", it) }

/**
 * Brand and core count are joined with " · ", for example brand "B" with 4 cores gives "B · 4 核".
 * A zero or negative core count is dropped. When neither part is present, the pending placeholder
 * is shown.
 */
private fun deviceProcessorText(hardware: DeviceHardwareSnapshotState?): String {
    val brand = hardware?.cpuBrand.trimmedNonEmpty()
    val cores = hardware?.cpuCores?.takeIf { it > 0 }?.let { "$it 核" }
    return listOfNotNull(brand, cores).joinToString(" · ").ifBlank { "待检查" }
}

/**
 * Priority: the display version; then kernel name and release together, for example "Linux" and
 * "6.1" give "Linux 6.1"; then either kernel field alone; then OS name and version joined by a
 * space. If all are missing, the phase-based fallback is used.
 */
private fun deviceSystemVersionText(system: DeviceSystemSnapshotState?, state: DeviceScreenState): String {
    system?.displayVersion?.trimmedNonEmpty()?.let { return it }
    val kernelName = system?.kernelName?.trimmedNonEmpty()
    val kernelRelease = system?.kernelRelease?.trimmedNonEmpty()
    return when {
        kernelName != null && kernelRelease != null -> "$kernelName $kernelRelease"
        kernelRelease != null -> kernelRelease
        kernelName != null -> kernelName
        else -> listOfNotNull(system?.osName?.trimmedNonEmpty(), system?.osVersion?.trimmedNonEmpty())
            .joinToString(" ")
            .ifBlank { resourceFallbackValue(state) }
    }
}

/**
 * A null snapshot gives the runtime fallback straight away. A finite reading inside the range is
 * formatted with one decimal, for example 36.6 gives "36.6 ℃".
 */
fun deviceTemperatureText(thermal: DeviceThermalSnapshotState?, state: DeviceScreenState): String {
    if (thermal == null) return runtimeEnvironmentFallbackValue(state)
    val celsius = thermal.temperatureCelsius
    // Readings that are not finite or outside a plausible range fall back to the message.
    if (celsius != null && celsius.isFinite() && celsius in -80.0..150.0) {
        return String.format(Locale.US, "%.1f ℃", celsius)
    }
    // A missing or rejected reading shows the device's own thermal message, if any.
    return thermal.message.trimmedNonEmpty() ?: runtimeEnvironmentFallbackValue(state)
}

/**
 * Status is trimmed and lowercased with Locale.US, so " OK " matches "ok". Any unrecognised
 * status, such as "cold", shows the not-provided label and is never shown raw.
 */
fun deviceThermalStatusText(thermal: DeviceThermalSnapshotState?, state: DeviceScreenState): String {
    return when (thermal?.status?.trim()?.lowercase(Locale.US)) {
        "hot" -> "过热"
        "warm" -> "偏热"
        "ok" -> "正常"
        "unavailable" -> thermal.message.trimmedNonEmpty() ?: runtimeEnvironmentFallbackValue(state)
        // A null subject means either no thermal snapshot or no status in it.
        null -> runtimeEnvironmentFallbackValue(state)
        else -> "设备未提供"
    }
}

// Text and formatting helpers that the device detail page's sections use to turn device,
// network, runtime and updater state into display strings.

private fun deviceInfoPhaseText(state: DeviceScreenState): String =
    when (state.deviceInfoPhase) {
        DeviceInfoLoadPhase.Loading -> "刷新中"
        DeviceInfoLoadPhase.Failed -> "异常"
        DeviceInfoLoadPhase.Loaded -> "已检查"
        DeviceInfoLoadPhase.Idle -> "待检查"
    }

/**
 * After a successful load, a missing value reads as not provided by the device, not as checked.
 */
private fun resourceFallbackValue(state: DeviceScreenState): String =
    when (state.deviceInfoPhase) {
        DeviceInfoLoadPhase.Loading -> "刷新中"
        DeviceInfoLoadPhase.Failed -> "异常"
        DeviceInfoLoadPhase.Loaded -> "设备未提供"
        DeviceInfoLoadPhase.Idle -> "待检查"
    }

/**
 * Shows the trimmed thermal source, or the runtime fallback when it is null or blank.
 */
fun deviceThermalSourceText(
    thermal: DeviceThermalSnapshotState?,
    state: DeviceScreenState,
): String =
    thermal
        ?.source
        ?.trimmedNonEmpty()
        ?: runtimeEnvironmentFallbackValue(state)

/**
 * Trims the label, then folds its short and long forms into one label for P2P and one for Relay.
 * Any other label, including an empty one, maps to unconfirmed.
 */
fun deviceRealtimePathText(label: String): String =
    when (label.trim()) {
        "P2P" -> "P2P 直连"
        "P2P 直连" -> "P2P 直连"
        "Relay",
        "Relay 中继",
        "Relay 中转" -> "Relay 中转"
        else -> "未确认"
    }

/**
 * Blank addresses are dropped before the emptiness test. A list holding only blanks therefore
 * falls through to the network message, then to the runtime fallback.
 */
fun deviceLanAddressText(
    network: DeviceNetworkSnapshotState?,
    state: DeviceScreenState,
): String =
    network
        ?.lanAddresses
        ?.mapNotNull { it.trimmedNonEmpty() }
        ?.takeIf { it.isNotEmpty() }
        ?.joinToString("、")
        ?: network?.message?.trimmedNonEmpty()
        ?: runtimeEnvironmentFallbackValue(state)

/**
 * Priority: the reported default interface, then the name of the first non-loopback interface,
 * then the network message, then the runtime fallback. If that first non-loopback name is blank,
 * later interfaces are not tried.
 */
fun deviceDefaultInterfaceText(
    network: DeviceNetworkSnapshotState?,
    state: DeviceScreenState,
): String =
    network
        ?.defaultInterface
        ?.trimmedNonEmpty()
        ?: network
            ?.interfaces
            ?.firstOrNull { !it.isLoopback }
            ?.name
            ?.trimmedNonEmpty()
        ?: network?.message?.trimmedNonEmpty()
        ?: runtimeEnvironmentFallbackValue(state)

fun deviceInterfaceAddressText(
    network: DeviceNetworkSnapshotState?,
    state: DeviceScreenState,
): String {
    // At most three non-loopback interfaces are taken before interfaces without addresses are
    // dropped. Fewer than three rows can therefore appear even when later interfaces have
    // addresses.
    val rows =
        network
            ?.interfaces
            ?.asSequence()
            ?.filterNot { it.isLoopback }
            ?.take(3)
            ?.mapNotNull { item ->
                val addresses = (item.ipv4Addresses + item.ipv6Addresses).mapNotNull { it.trimmedNonEmpty() }
                if (addresses.isEmpty()) {
                    return@mapNotNull null
                }
                // A trailing "*" marks the default-route interface, for example "eth0* A, B". IPv4
                // addresses are listed before IPv6 addresses.
                val tag = if (item.isDefaultRoute) "${item.name}*" else item.name
                "$tag ${addresses.joinToString(", ")}"
            }?.toList()
            .orEmpty()
    // Rows are joined with a full-width semicolon. With no rows, the network message or the
    // runtime fallback is shown.
    return if (rows.isNotEmpty()) {
        rows.joinToString("；")
    } else {
        network?.message?.trimmedNonEmpty() ?: runtimeEnvironmentFallbackValue(state)
    }
}

/**
 * Used for thermal and network values. Unlike the other two phase helpers, Idle also reads as not
 * provided.
 */
private fun runtimeEnvironmentFallbackValue(state: DeviceScreenState): String =
    when (state.deviceInfoPhase) {
        DeviceInfoLoadPhase.Loading -> "刷新中"
        DeviceInfoLoadPhase.Failed -> "异常"
        DeviceInfoLoadPhase.Loaded -> "设备未提供"
        DeviceInfoLoadPhase.Idle -> "设备未提供"
    }

/**
 * Returns the trimmed string, or null for null, empty or whitespace-only input, so callers can
 * chain with the elvis operator.
 */
private fun String?.trimmedNonEmpty(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * A missing or non-positive total, or a missing available value, gives the pending placeholder.
 * Available is clamped to [0, total], so used never goes negative or above total. For example,
 * total 8 GiB with 3 GiB available gives "5.0 GB / 8.0 GB".
 */
private fun formatUsedTotal(total: Long?, available: Long?): String {
    if (total == null || total <= 0L || available == null) {
        return "待检查"
    }
    val used = (total - available.coerceIn(0L, total))
    return "${formatBytes(used)} / ${formatBytes(total)}"
}

/**
 * Binary units: below 1024 it shows plain bytes, and KB uses integer division, so 1536 gives "1
 * KB". MB and GB show one decimal in Locale.US, so 1.5 MiB gives "1.5 MB".
 */
private fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) {
        return "$bytes B"
    }
    if (bytes < 1024L * 1024L) {
        return "${bytes / 1024L} KB"
    }
    if (bytes < 1024L * 1024L * 1024L) {
        return String.format(Locale.US, "%.1f MB", bytes.toDouble() / (1024.0 * 1024.0))
    }
    return String.format(Locale.US, "%.1f GB", bytes.toDouble() / (1024.0 * 1024.0 * 1024.0))
}

/**
 * Only the two largest units are shown. For example 90061 s gives "1天 1小时", 3700 s gives "1小时
 * 1分钟", and anything under a minute is raised to "1分钟" instead of showing zero.
 */
private fun formatUptime(seconds: Long): String {
    val days = seconds / 86_400L
    val hours = (seconds % 86_400L) / 3_600L
    val minutes = (seconds % 3_600L) / 60L
    return when {
        days > 0L -> "${days}天 ${hours}小时"
        hours > 0L -> "${hours}小时 ${minutes}分钟"
        else -> "${minutes.coerceAtLeast(1L)}分钟"
    }
}

/**
 * The status is lowercased but not trimmed before matching. For the blocked, not-configured,
 * image-managed and check-failed statuses, the updater's detail text wins over the fixed label. An
 * unknown status is shown as reported.
 */
private fun updaterStatusText(updater: DeviceUpdaterSnapshotState?): String {
    val status = updater?.status ?: return "待检查"
    return when (status.lowercase(Locale.US)) {
        "up_to_date" -> "已是最新"
        "update_available" -> "有可用更新"
        "applying",
        "updating" -> "更新中"
        "checking" -> "检查中"
        "blocked_failed_release" ->
            updater.detail
                ?: "同一失败 OTA 已被阻断"
        "not_configured" -> updater.detail ?: "设备未配置 OTA"
        "image_managed" -> updater.detail ?: "容器镜像由外部更新"
        "check_failed" -> updater.detail ?: "检查更新失败"
        else -> status
    }
}

/**
 * The image reference is built as "image:tag" when both parts exist, or from whichever part is
 * present. The platform, if any, is appended after " · ", for example "img:v1 · p", and the fixed
 * explanation sentence follows.
 */
private fun imageManagedUpdateText(runtime: DeviceRuntimeSnapshotState?): String {
    val image = runtime?.distributionImage?.trim()?.takeIf { it.isNotEmpty() }
    val tag = runtime?.distributionImageTag?.trim()?.takeIf { it.isNotEmpty() }
    val platform = runtime?.distributionPlatform?.trim()?.takeIf { it.isNotEmpty() }
    val target = when {
        image != null && tag != null -> "$image:$tag"
        image != null -> image
        tag != null -> tag
        else -> "当前容器镜像"
    }
    val platformText = platform?.let { " · $it" } ?: ""
    return "$target$platformText。此设备通过 Docker/OCI 镜像更新，App 不会触发设备端 OTA。"
}

// Network speed metrics row: path, latency, upload and download, each shown as a
// single metric cell with a title above a value.
@Composable
private fun DeviceDetailSpeedMetricsRow(state: DeviceScreenState) {
    val result = state.networkSpeedResult
    // Shared placeholder for metrics with no result: a running test wins over an error, and
    // otherwise the metric is awaiting a test.
    val emptyValue = if (state.networkSpeedTesting) "测试中" else if (state.networkSpeedError != null) "异常" else "待测试"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(8.dp, 6.dp, 8.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // The path cell never shows the placeholder. Without a result it falls back to the live
        // transport path label.
        DeviceDetailSpeedMetric("路径", result?.pathLabel ?: state.transportPathLabel, Modifier.weight(1f))
        // Latency is rounded to whole milliseconds and throughput to one decimal in Locale.US, for
        // example 12.4 gives "12 ms" and 9.87 gives "9.9 Mbps".
        DeviceDetailSpeedMetric(
            title = "延迟",
            value = result?.let { String.format(Locale.US, "%.0f", it.latencyMilliseconds) + " ms" } ?: emptyValue,
            modifier = Modifier.weight(1f),
        )
        DeviceDetailSpeedMetric(
            title = "上传",
            value = result?.let { String.format(Locale.US, "%.1f", it.uploadMegabitsPerSecond) + " Mbps" } ?: emptyValue,
            modifier = Modifier.weight(1f),
        )
        DeviceDetailSpeedMetric(
            title = "下载",
            value = result?.let { String.format(Locale.US, "%.1f", it.downloadMegabitsPerSecond) + " Mbps" } ?: emptyValue,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * One metric cell: a small title above its value on a rounded tile. The caller's modifier comes
 * first, so the row's equal weights set the width before clipping and padding apply.
 */
@Composable
private fun DeviceDetailSpeedMetric(title: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(deviceSecondaryControlFill())
            .padding(
                horizontal = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp),
                vertical = scaledDeviceLayoutSize(8.dp, 7.dp, 8.dp),
            ),
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(3.dp, 2.dp, 3.dp)),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title uses a fixed 11 sp size, not a device token, so it stays smaller than the
        // value.
        Text(
            text = title,
            color = deviceSecondaryText(),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = value,
            color = devicePrimaryText(),
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
