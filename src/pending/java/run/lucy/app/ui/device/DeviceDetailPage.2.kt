package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
private fun DeviceDetailSummarySection(state: DeviceScreenState) {
    Surface(
        shape = deviceTokens.moduleShape,
        color = deviceSurface(),
    ) {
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
            // Weight 1 gives the text column all remaining width, which keeps the status badge at
            // the row's end.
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
                Text(
                    text = deviceDetailSummarySubtitle(state),
                    color = deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            DeviceStatusBadge(state)
        }
    }
}

@Composable
private fun DeviceDetailSystemSection(state: DeviceScreenState) {
    val deviceInfo = state.deviceInfo
    val runtime = deviceInfo?.runtime
    val system = runtime?.system
    val hardware = runtime?.hardware
    DeviceDetailGroup("系统信息") {
        DeviceDetailValueRow("设备名称", state.deviceTitle, tag = "deviceDetailNameRow")
        DeviceDetailDivider()
        // A null device id is shown as "未绑定".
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
        DeviceDetailValueRow(
            "Lucy 版本",
            deviceInfo?.softwareVersion ?: "待检查",
            deviceInfo?.softwareBuildNumber?.let { "Build $it" },
            "deviceDetailSoftwareRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow("版本格式", deviceInfo?.versionFormat ?: "待检查", tag = "deviceDetailVersionFormatRow")
        DeviceDetailDivider()
        DeviceDetailValueRow(
            "最近刷新",
            deviceInfo?.refreshedAtMilliseconds?.let(::formatDeviceDetailTimestamp) ?: state.deviceInfoPhaseText(),
            tag = "deviceDetailRefreshedAtRow",
        )
        // The divider is emitted only together with the error row, so the group never ends in a
        // bare divider.
        state.deviceInfoError?.let {
            DeviceDetailDivider()
            DeviceDetailErrorRow(it)
        }
    }
}

@Composable
private fun DeviceDetailResourceSection(state: DeviceScreenState) {
    val resources = state.deviceInfo?.runtime?.resources
    DeviceDetailGroup("资源信息") {
        DeviceDetailValueRow(
            label = "磁盘空间",
            value = resources?.diskSummaryText ?: state.deviceInfoPhaseText(),
            extra = resources?.diskStateText ?: "存储空间摘要",
            tag = "deviceDetailDiskRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "内存占用",
            value = resources?.memorySummaryText ?: state.deviceInfoPhaseText(),
            extra = resources?.memoryStateText ?: "已用内存 / 总内存",
            tag = "deviceDetailMemoryRow",
        )
        DeviceDetailDivider()
        DeviceDetailValueRow(
            label = "CPU 核心占用",
            value = resources?.cpuSummaryText ?: state.deviceInfoPhaseText(),
            extra = resources?.cpuStateText ?: "瞬时占用率",
            tag = "deviceDetailCpuRow",
        )
        state.deviceInfoError?.let {
            DeviceDetailDivider()
            DeviceDetailErrorRow(message = it)
        }
    }
}

@Composable
private fun DeviceDetailGroup(
    title: String,
    content: @Composable () -> Unit,
) {
    MicroSection(title = title) {
        // The clip is applied last, so rows and dividers drawn inside are kept within the rounded
        // module shape.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(deviceSurface(), deviceTokens.moduleShape)
                    .border(1.dp, deviceBorder(), deviceTokens.moduleShape)
                    .clip(deviceTokens.moduleShape),
            verticalArrangement = Arrangement.Top,
        ) {
            content()
        }
    }
}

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
        // The 0.4/0.6 weights split the row's width between the label and the value column,
        // whatever the text lengths.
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
            // With softWrap off, long text is not wrapped onto a second line; it is cut off with
            // an ellipsis. A second line appears only for an explicit line break.
            Text(
                text = value,
                color = devicePrimaryText(),
                fontSize = deviceTokens.bodyTextSize,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 2,
            )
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

@Composable
private fun DeviceDetailErrorRow(message: String) {
    Text(
        text = message,
        modifier =
        Modifier
            .fillMaxWidth()
            .padding(
                horizontal = deviceDetailRowHorizontalPadding(),
                vertical = deviceDetailRowVerticalPadding(),
            ),
        color = MaterialTheme.colorScheme.error,
        fontSize = deviceTokens.captionTextSize,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun DeviceDetailDivider() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(deviceBorder(), CircleShape),
    )
}

/**
 * A blank model and a null lookup name are skipped. The location text is always added, so the
 * result is never empty. For example, "M1 · 负责人：A · L".
 */
private fun deviceDetailSummarySubtitle(state: DeviceScreenState): String {
    val parts =
        buildList {
            state.currentDeviceModel?.takeIf { it.isNotBlank() }?.let(::add)
            state.currentDeviceUserLookupName()?.let {
                add("负责人：$it")
            }
            add(state.currentDeviceOverviewLocationText())
        }
    return parts.joinToString(separator = " · ")
}

private fun deviceProcessorText(hardware: DeviceHardwareSnapshotState?): String =
    hardware?.processorText
        ?: "待检查"

/**
 * A blank or missing version falls back to the load-state placeholder. The build is appended in
 * parentheses only when it is non-blank, for example "1.2" and "b7" give "1.2 (b7)". A blank build
 * leaves just "1.2".
 */
private fun deviceSystemVersionText(
    system: DeviceSystemSnapshotState?,
    state: DeviceScreenState,
): String =
    system
        ?.systemVersionText
        ?.takeIf { it.isNotBlank() }
        ?.let { version ->
            system.systemBuildText
                ?.takeIf { it.isNotBlank() }
                ?.let { build ->
                    "$version ($build)"
                } ?: version
        }
        ?: state.deviceInfoPhaseText()

/**
 * The placeholder depends on the load state. When nothing is loading it reads "待检查". While
 * loading, an online device gets the live-read text and an offline one gets the offline-cache
 * text.
 */
private fun DeviceScreenState.deviceInfoPhaseText(): String =
    when {
        !deviceInfoLoading -> "待检查"
        currentDeviceOnline -> "正在透传读取"
        else -> "查看离线缓存"
    }

/**
 * Instant.ofEpochMilli and format can throw for values outside the supported date range.
 * runCatching turns any such failure into the same "待检查" placeholder used for a missing value. The
 * time is shown in the phone's default zone, not the device's zone.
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
