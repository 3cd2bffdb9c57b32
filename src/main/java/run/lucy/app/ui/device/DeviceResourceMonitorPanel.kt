/*
 * Renders a device resource card with three parts: a header holding a connection pill, a row of
 * ring gauges for CPU, memory and disk, and a footer line with an optional button that opens
 * device details. Every part reads the same DeviceScreenState. The gauges take their percentages
 * from the runtime resources snapshot. When a percentage is missing, the load phase, the error
 * message and whether the snapshot has any value decide what short text the gauge shows. A
 * separate function picks the footer text from the same inputs, but its branches come in a
 * different order.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun DeviceResourceMonitorPanel(
    state: DeviceScreenState,
    onOpenDeviceDetail: () -> Unit,
    modifier: Modifier = Modifier,
    showDetailButton: Boolean = true
) {
    // The safe-call chain yields null if deviceInfo, runtime or resources is absent. In that case
    // every ring gets a null percent and hasResourceSnapshot false, so each ring falls back to
    // phase-based text.
    val resources = state.deviceInfo?.runtime?.resources
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(deviceSecondaryControlFill())
            .border(1.dp, deviceSoftStroke(), RoundedCornerShape(18.dp))
            .padding(
                horizontal = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp),
                vertical = scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp)
            )
            .testTag("chatSettingsDeviceResourceMonitorPanel")
            .semantics {
                // The accessibility description repeats the visible header title, so screen
                // readers announce the card by the same name.
                contentDescription = "资源监控"
            },
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(12.dp, 10.dp, 12.dp))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title take the leftover width, which pushes the connection pill
            // to the right edge.
            Text(
                text = "资源监控",
                color = devicePrimaryText(),
                fontSize = deviceTokens.listTextSize,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            DeviceConnectionPill(state = state)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)),
            verticalAlignment = Alignment.Top
        ) {
            // All three rings share phase, snapshot flag and error, so they differ only in
            // percent. In a partial snapshot that has memory but no CPU, the CPU ring sees Loaded
            // with hasResourceSnapshot true. It therefore falls through to the final fallback
            // branch, not the Loaded-without-snapshot text.
            ResourceRingMetric(
                title = "CPU",
                percent = resources?.normalizedCpuUsagePercent,
                phase = state.deviceInfoPhase,
                hasResourceSnapshot = resources?.hasAnyValue == true,
                errorMessage = state.deviceInfoError,
                modifier = Modifier.weight(1f)
            )
            ResourceRingMetric(
                title = "内存",
                percent = resources?.normalizedMemoryUsagePercent,
                phase = state.deviceInfoPhase,
                hasResourceSnapshot = resources?.hasAnyValue == true,
                errorMessage = state.deviceInfoError,
                modifier = Modifier.weight(1f)
            )
            ResourceRingMetric(
                title = "磁盘",
                percent = resources?.normalizedDiskUsagePercent,
                phase = state.deviceInfoPhase,
                hasResourceSnapshot = resources?.hasAnyValue == true,
                errorMessage = state.deviceInfoError,
                modifier = Modifier.weight(1f)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The footer text is capped at one ellipsized line and weighted to fill the row. A
            // long error message is cut off rather than squeezing the detail button.
            Text(
                text = resourceMonitorDetailText(state = state, resources = resources),
                color = deviceSecondaryText(),
                fontSize = deviceTokens.listCaptionSize,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // When showDetailButton is false, the footer has no clickable element and
            // onOpenDeviceDetail is never invoked from this panel.
            if (showDetailButton) {
                DeviceDetailTextButton(onClick = onOpenDeviceDetail)
            }
        }
    }
}

@Composable
internal fun DeviceConnectionPill(state: DeviceScreenState) {
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(deviceCardFill())
            .padding(horizontal = 9.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 7dp dot's colour comes only from connectionKind, while the label beside it comes
        // from deviceStatusText, so the two fields are styled independently.
        Box(
            modifier = Modifier
                .size(7.dp)
                .background(deviceStatusColor(state.connectionKind), CircleShape)
        )
        Text(
            text = state.deviceStatusText,
            color = deviceSecondaryText(),
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

/**
 * Draws one gauge: a full track ring, an accent arc proportional to percent, a centred value or
 * fallback label, and the title underneath.
 */
@Composable
private fun ResourceRingMetric(
    title: String,
    percent: Double?,
    phase: DeviceInfoLoadPhase,
    hasResourceSnapshot: Boolean,
    errorMessage: String?,
    modifier: Modifier = Modifier
) {
    val trackColor = deviceCardFill()
    val accentColor = deviceAccent()
    val value = percent
    // A present value is formatted with no decimals in Locale.US, so 42.6 shows as "43%" whatever
    // the device locale. Only a null value reaches resourceMetricFallbackText.
    val displayText = value?.let { "${String.format(Locale.US, "%.0f", it)}%" }
        ?: resourceMetricFallbackText(
            phase = phase,
            hasResourceSnapshot = hasResourceSnapshot,
            errorMessage = errorMessage
        )
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(scaledDeviceLayoutSize(6.dp, 5.dp, 6.dp)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(scaledDeviceLayoutSize(58.dp, 52.dp, 62.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The canvas and its parent box share one scaled size, so the centred label sits
            // inside the ring. Both arcs start at -90 degrees, which is twelve o'clock, and sweep
            // clockwise within bounds inset by half the stroke width.
            Canvas(
                modifier = Modifier.size(scaledDeviceLayoutSize(58.dp, 52.dp, 62.dp)),
                onDraw = {
                    val strokeWidth = 5.dp.toPx()
                    val inset = strokeWidth / 2f
                    // Arc bounds shrink by the stroke so the ring is not clipped at the edges.
                    val arcSize = Size(
                        width = size.width - strokeWidth,
                        height = size.height - strokeWidth
                    )
                    drawArc(
                        color = trackColor,
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = arcSize,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                    val sweep = ((value ?: 0.0).coerceIn(0.0, 100.0) / 100.0 * 360.0).toFloat()
                    if (sweep > 0f) {
                        // The sweep clamps the value to 0..100 before mapping it to degrees. For
                        // example, 75 gives 270 degrees and 130 gives a full 360. A null or
                        // negative value gives 0, so the accent arc is skipped and only the track
                        // is drawn.
                        drawArc(
                            color = accentColor,
                            startAngle = -90f,
                            sweepAngle = sweep,
                            useCenter = false,
                            topLeft = Offset(inset, inset),
                            size = arcSize,
                            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                        )
                    }
                }
            )
            // The destructive colour is used only when the value is missing and the phase is
            // Failed. An error message under another phase still shows the error text, but in the
            // primary colour. Fallback words use a fixed 10sp size, smaller than the percent text,
            // to fit inside the ring.
            Text(
                text = displayText,
                color = if (value == null && phase == DeviceInfoLoadPhase.Failed) deviceDestructive() else devicePrimaryText(),
                fontSize = if (value == null) 10.sp else deviceTokens.listCaptionSize,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 4.dp)
            )
        }
        Text(
            text = title,
            color = deviceSecondaryText(),
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * The whole 36dp pill-shaped row is the click target, and its semantics mark it as a button for
 * accessibility.
 */
@Composable
private fun DeviceDetailTextButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(36.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .testTag("chatSettingsDeviceDetailButton")
            .semantics {
                // The accessibility description matches the visible label beside the icon.
                contentDescription = "设备详情"
                role = Role.Button
            }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DeviceIcon(
            kind = DeviceIconKind.Info,
            tint = deviceAccent(),
            size = scaledDeviceIconSize(15.dp, 15.dp, 17.dp),
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = "设备详情",
            color = deviceAccent(),
            fontSize = deviceTokens.listCaptionSize,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Branch order sets precedence. Loading wins even if an earlier error is still set. Next, a Failed
 * phase or any non-null error gives the error text. Loaded with no snapshot values gives its own
 * text. Everything else, including Loaded with a snapshot that lacks this metric, gives the final
 * default.
 */
private fun resourceMetricFallbackText(
    phase: DeviceInfoLoadPhase,
    hasResourceSnapshot: Boolean,
    errorMessage: String?
): String {
    return when {
        phase == DeviceInfoLoadPhase.Loading -> "刷新中"
        phase == DeviceInfoLoadPhase.Failed || errorMessage != null -> "异常"
        phase == DeviceInfoLoadPhase.Loaded && !hasResourceSnapshot -> "已检查"
        else -> "待检查"
    }
}

/**
 * Unlike the ring fallback, the footer checks the error only through the Failed phase. A non-null
 * error under another phase falls through to the snapshot and Loaded branches. A snapshot with any
 * value is checked before Loaded, so partial data still reports as live.
 */
private fun resourceMonitorDetailText(
    state: DeviceScreenState,
    resources: DeviceResourceSnapshotState?
): String {
    return when {
        state.deviceInfoPhase == DeviceInfoLoadPhase.Loading -> "正在读取设备端系统资源"
        // Shows the stored error message when there is one; otherwise it shows a fixed generic
        // failure text.
        state.deviceInfoPhase == DeviceInfoLoadPhase.Failed -> state.deviceInfoError ?: "设备系统信息异常"
        resources?.hasAnyValue == true -> "来自当前设备的实时数据面"
        state.deviceInfoPhase == DeviceInfoLoadPhase.Loaded -> "设备未提供资源字段"
        else -> "打开设备页后自动检查"
    }
}
