/*
 * Builds the account card at the top of the settings screen from a SettingsScreenState, and hands
 * every tap to a lambda supplied by the caller. Nothing here is remembered, so reveal, expand and
 * list toggles only show a change once the caller updates the state and recomposes. A top row
 * holds the avatar, a column with the name and the secondary line, and the pill toggle. Below it,
 * the balance panel and the action bar share the usage-records and recharge callbacks.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.R
import run.lucy.app.ui.device.DeviceIconKind

/**
 * Title size and weight for the display name, which is fitted down from this size.
 */
private val SettingsRowTitleSize = 17.sp
private val SettingsRowTitleWeight = FontWeight.Medium

private val SettingsRootPillButtonHeight = 34.dp
private val SettingsAccountCardPadding = 24.dp

private val SettingsAccountInnerSpacing = 14.dp
private val SettingsPrimaryAccountAvatarSize = 72.dp
/**
 * Lower bound passed to SingleLineFittedText for the secondary line, whose upper bound is 13.sp.
 */
private val SettingsFittedDenseTextMinSize = 10.sp

// Account avatar, name, phone line, account-list toggle, balance panel and its action bar.
@Composable
private fun AccountOverviewBlock(
    state: SettingsScreenState,
    onTogglePhoneRevealed: () -> Unit,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onOpenModelUsageRecords: () -> Unit,
    onOpenRecharge: () -> Unit,
    onToggleAccountList: () -> Unit
) {
    // The 24.dp padding surrounds the whole card, and 14.dp separates the header row, the balance
    // panel and the action bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(SettingsAccountCardPadding),
        verticalArrangement = Arrangement.spacedBy(SettingsAccountInnerSpacing)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painter = painterResource(R.drawable.lucy_logo_preview_default),
                contentDescription = null,
                modifier = Modifier
                    .size(SettingsPrimaryAccountAvatarSize)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives this column whatever width is left after the 72.dp avatar, the
            // 16.dp and 8.dp spacers and the pill. Long names therefore get fitted instead of
            // pushing the pill out. The 3.dp top padding offsets the text within the Top-aligned
            // row.
            Column(modifier = Modifier.weight(1f).padding(top = 3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SingleLineFittedText(
                        text = state.displayName,
                        maxTextSize = SettingsRowTitleSize,
                        color = primaryText,
                        modifier = Modifier.weight(1f),
                        fontWeight = SettingsRowTitleWeight
                    )
                    // The reveal button appears only when a phone is present; otherwise the name's
                    // weighted slot takes the whole row.
                    if (state.phone != null) {
                        Spacer(Modifier.width(8.dp))
                        AccountRevealButton(
                            isRevealed = state.isPhoneRevealed,
                            onClick = onTogglePhoneRevealed
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                // The font uses the same phone check as the reveal button: monospace when a phone
                // exists, the default family otherwise.
                SingleLineFittedText(
                    text = accountSecondaryLine(state),
                    maxTextSize = 13.sp,
                    minTextSize = SettingsFittedDenseTextMinSize,
                    color = secondaryText.copy(alpha = 0.78f),
                    fontFamily = if (state.phone != null) FontFamily.Monospace else FontFamily.Default
                )
            }
            Spacer(Modifier.width(8.dp))
            // The title, icon and description all follow isAccountListPresented. When the list is
            // open, the pill shows collapse wording with a down chevron. When it is closed, it
            // shows switch wording with a right chevron.
            SettingsPillButton(
                title = if (state.isAccountListPresented) "收起" else "切换",
                iconKind = if (state.isAccountListPresented) {
                    DeviceIconKind.FaChevronDown
                } else {
                    DeviceIconKind.FaChevronRight
                },
                onClick = onToggleAccountList,
                testTag = "chatSettingsToggleAccountListButton",
                contentDescription = if (state.isAccountListPresented) "收起账号列表" else "切换账号",
                height = SettingsRootPillButtonHeight
            )
        }

        // onOpenModelUsageRecords is passed as onOpenModelUsageDetail to both the panel and the
        // bar, so both entry points reach the same callback, and the same holds for recharge.
        AccountBalancePanel(
            state = state,
            onToggleBalanceExpanded = onToggleBalanceExpanded,
            onRefreshBalance = onRefreshBalance,
            onOpenModelUsageDetail = onOpenModelUsageRecords,
            onOpenRecharge = onOpenRecharge
        )
        AccountBalanceActionBar(
            onOpenModelUsageDetail = onOpenModelUsageRecords,
            onOpenRecharge = onOpenRecharge
        )
    }
}
