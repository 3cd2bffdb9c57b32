/*
 * Builds two private cards for the account part of the settings screen. The profile card shows an
 * avatar, the display name, a secondary account line and a button that toggles the account list.
 * The closure card works out a progress flag and an eligibility flag from the status fields in
 * SettingsScreenState, then passes them with its callbacks to accountClosureStatusContent. Neither
 * card keeps any state: everything shown comes from the state passed in, and every user action
 * goes back to the caller through a lambda.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.CephalonUserStatus
import run.lucy.app.R

@Composable
private fun SettingsProfileCard(
    state: SettingsScreenState,
    onToggleAccountList: () -> Unit,
) {
    SettingsCard(cornerRadiusDp = 12.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The avatar always uses the same drawable, cropped to a 48dp circle with a 1dp
            // stroke. A null contentDescription marks it as decorative.
            Image(
                painter = painterResource(id = R.drawable.lucy_logo_preview_default),
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .border(1.dp, settingsCardStroke, CircleShape),
                contentScale = ContentScale.Crop,
            )
            // weight(1f) gives the text column whatever width is left after the fixed avatar and
            // the button.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Both text lines use the same minimum font size and dense mode, so they stay on a
                // single line.
                SingleLineFittedText(
                    text = state.displayName,
                    baseFontSize = SettingsRowTitleSize,
                    color = primaryText,
                    modifier = Modifier.fillMaxWidth(),
                    fontWeight = SettingsRowTitleWeight,
                    lineHeight = 24.sp,
                    minFontSize = SettingsFittedDenseTextMinSize,
                    dense = true,
                )
                SingleLineFittedText(
                    text = accountSecondaryLine(state),
                    baseFontSize = 12.sp,
                    color = secondaryText,
                    modifier = Modifier.fillMaxWidth(),
                    lineHeight = 16.sp,
                    minFontSize = SettingsFittedDenseTextMinSize,
                    dense = true,
                )
            }
            // The collapsed flag mirrors isAccountListPresented. Tapping only calls the callback,
            // so the button changes only after the caller updates the state.
            SettingsCollapseButton(
                collapsed = state.isAccountListPresented,
                onToggle = onToggleAccountList,
            )
        }
    }
}

@Composable
private fun AccountClosureStatusCard(
    state: SettingsScreenState,
    onOpenAccountClosurePage: () -> Unit,
    onRequestCancelAccountClosure: () -> Unit,
    onRefreshAccountStatus: () -> Unit,
) {
    // Any request state other than Idle counts as in progress.
    val inProgress = state.accountClosureRequestState != AccountClosureRequestState.Idle
    // Closure can be requested unless the status is ToClose or Closed. For example, ToClose gives
    // false, and any other status gives true.
    val canRequestClosure = state.userStatus != CephalonUserStatus.ToClose && state.userStatus != CephalonUserStatus.Closed
    SettingsCard(cornerRadiusDp = 12.dp) {
        accountClosureStatusContent(
            state = state,
            canRequestClosure = canRequestClosure,
            inProgress = inProgress,
            onOpenAccountClosurePage = onOpenAccountClosurePage,
            onRequestCancelAccountClosure = onRequestCancelAccountClosure,
            onRefreshAccountStatus = onRefreshAccountStatus,
        )
    }
}
