/*
 * Builds the device-binding chooser: a section title and one panel listing every
 * DeviceBindingOption entry in declaration order, each row routed to one of four tap callbacks.
 * Titles, subtitles and artwork come from three extension properties that map options onto
 * DeviceClaimTarget. ManualInstall has no target, so it carries its own literal text and a QR-code
 * icon in place of artwork.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The claim page: one row per binding option. In the drawer (claimOnly) it closes the drawer; in
 * full screen it goes back to the home page.
 */
@Composable
internal fun DeviceClaimTargetListPage(
    onClose: (() -> Unit)? = null,
    claimOnly: Boolean = false,
    onBack: (() -> Unit)? = null,
    onLucyPiTap: () -> Unit,
    onAiNpcTap: () -> Unit,
    onAiSoftwareTap: () -> Unit,
    onUnifiedCephalonTap: () -> Unit,
) {
    // A back title appears only when onBack is supplied; claimOnly here only turns on the grabber,
    // and onClose is passed through as given.
    DevicePageScaffold(
        title = "添加设备",
        testTag = "chatSettingsDeviceClaimPage",
        onClose = onClose,
        backTitle = if (onBack != null) "返回" else null,
        onBack = onBack,
        showGrabber = claimOnly,
    ) {
        item { SectionTitle("选择要绑定的设备", Modifier.padding(horizontal = deviceHorizontalPadding)) }
        item {
            DeviceGlassPanel(Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding)) {
                Column {
                    // Dividers precede every row but the first and start at the claim divider
                    // inset.
                    DeviceBindingOption.entries.forEachIndexed { index, option ->
                        if (index > 0) DeviceDivider(startPadding = scaledDeviceClaimDividerStart())
                        DeviceClaimOptionRow(
                            option = option,
                            onClick = when (option) {
                                DeviceBindingOption.LucyPi -> onLucyPiTap
                                DeviceBindingOption.AiNpc -> onAiNpcTap
                                DeviceBindingOption.ManualInstall -> onAiSoftwareTap
                                DeviceBindingOption.CephalonHermes -> onUnifiedCephalonTap
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * All three mappings follow the same option-to-target table, with ManualInstall answered locally
 * in each.
 */
internal val DeviceBindingOption.claimTitle: String
    get() = when (this) {
        DeviceBindingOption.LucyPi -> DeviceClaimTarget.LucyPi.title
        DeviceBindingOption.AiNpc -> DeviceClaimTarget.AiNpc.title
        // ManualInstall has no DeviceClaimTarget, so its title and subtitle are literals.
        DeviceBindingOption.ManualInstall -> "AI 软件"
        DeviceBindingOption.CephalonHermes -> DeviceClaimTarget.CephalonHermes.title
    }

internal val DeviceBindingOption.claimSubtitle: String
    get() = when (this) {
        DeviceBindingOption.LucyPi -> DeviceClaimTarget.LucyPi.bindingHeroSubtitle
        DeviceBindingOption.AiNpc -> DeviceClaimTarget.AiNpc.bindingHeroSubtitle
        DeviceBindingOption.ManualInstall -> "扫码或粘贴 lucy://bind 绑定链接。"
        DeviceBindingOption.CephalonHermes -> DeviceClaimTarget.CephalonHermes.bindingHeroSubtitle
    }

/**
 * Null marks an option without artwork; the row then draws a QR icon in a box of the same size.
 */
private val DeviceBindingOption.claimTarget: DeviceClaimTarget?
    get() = when (this) {
        DeviceBindingOption.LucyPi -> DeviceClaimTarget.LucyPi
        DeviceBindingOption.AiNpc -> DeviceClaimTarget.AiNpc
        DeviceBindingOption.ManualInstall -> null
        DeviceBindingOption.CephalonHermes -> DeviceClaimTarget.CephalonHermes
    }

@Composable
private fun DeviceClaimOptionRow(option: DeviceBindingOption, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = scaledDeviceLayoutSize(DevicePolishClaimOptionMinHeight))
            .clickable(onClick = onClick)
            .testTag("chatSettingsDeviceClaimOption${option.name}")
            .semantics {
                contentDescription = option.claimTitle
                role = Role.Button
            }
            .padding(horizontal = deviceTokens.listRowHorizontalPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fallback box keeps the artwork's width and height so titles line up across rows with
        // and without a target.
        val target = option.claimTarget
        if (target != null) {
            DeviceTargetArtwork(target, DevicePolishClaimArtworkWidth, DevicePolishClaimArtworkHeight)
        } else {
            Box(Modifier.size(DevicePolishClaimArtworkWidth, DevicePolishClaimArtworkHeight), contentAlignment = Alignment.Center) {
                DeviceIcon(DeviceIconKind.QrCode, deviceNeutralIcon(), scaledDeviceIconSize(26.dp), 2.dp)
            }
        }
        Spacer(Modifier.width(DevicePolishClaimArtworkTextGap + 8.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(option.claimTitle, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, fontWeight = FontWeight.SemiBold)
            Text(option.claimSubtitle, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize)
        }
        DeviceIcon(DeviceIconKind.ChevronRight, deviceListChevronTint(), scaledDeviceIconSize(DevicePolishRowChevronSize), 2.dp)
    }
}
