/*
 * Draws the account section of the settings screen: a round button that shows or masks the phone
 * number, the text line under the account name, and a balance panel. Each part reads
 * SettingsScreenState and reports taps only through callbacks, so the state holder owns the
 * reveal, expansion and refresh flags and this code redraws from them. The balance panel stacks a
 * summary, an error row shown only on failure, and an animated details block.
 */
package run.lucy.app.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * These are base sizes. They always pass through scaledSettingsIconSize before use, so the drawn
 * size follows the settings scale.
 */
private val AccountRevealButtonSize = 42.dp
private val AccountRevealIconSize = 20.dp

@Composable
private fun AccountRevealButton(
    isPhoneRevealed: Boolean,
    onTogglePhoneRevealed: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(scaledSettingsIconSize(AccountRevealButtonSize))
            .clip(CircleShape)
            .background(tertiaryFill.copy(alpha = 0.45f))
            .clickable(onClick = onTogglePhoneRevealed)
            .testTag("chatProfilePhoneVisibilityButton")
            .semantics(mergeDescendants = false) {
                // The description changes with the state so it names what a tap will do. The inner
                // Icon has a null description, so screen readers announce the button only once.
                contentDescription = if (isPhoneRevealed) "隐藏手机号" else "显示手机号"
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (isPhoneRevealed) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = null,
            modifier = Modifier.size(scaledSettingsIconSize(AccountRevealIconSize)),
            tint = secondaryText.copy(alpha = 0.68f),
        )
    }
}

/**
 * Returns the first value that exists, in order. A hidden phone is passed through maskPhone. A
 * revealed phone is shown as is. Next comes a non-blank secondaryIdentifier, then a fixed account
 * label. Example: if phone is null and the identifier is "  ", the result is the fixed label.
 */
private fun accountSecondaryLine(state: SettingsScreenState): String {
    return when {
        state.phone != null && !state.isPhoneRevealed -> maskPhone(state.phone)
        state.phone != null -> state.phone
        state.secondaryIdentifier.isNotBlank() -> state.secondaryIdentifier
        else -> "端脑云账户"
    }
}

@Composable
private fun AccountBalancePanel(
    state: SettingsScreenState,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onOpenModelUsageRecords: () -> Unit,
    onOpenRecharge: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(tertiaryFill.copy(alpha = if (isDarkAppearance()) 0.24f else 1f))
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .testTag("chatProfileBrainBalanceValue"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        AccountBalanceSummary(
            state = state,
            onToggleBalanceExpanded = onToggleBalanceExpanded,
            modifier = Modifier.fillMaxWidth(),
        )
        // The retry row appears only in the Failed state. If balanceErrorMessage is null, it shows
        // a fixed fallback message instead.
        if (state.balanceState == BrainBalanceState.Failed) {
            Spacer(modifier = Modifier.height(10.dp))
            BrainBalanceErrorRow(
                message = state.balanceErrorMessage ?: "脑力值暂时无法获取，请稍后重试。",
                onRefreshBalance = onRefreshBalance,
            )
        }
        // The details need both the expanded flag and a Loaded balance. If a reload moves the
        // state away from Loaded, the block collapses, but the flag is left unchanged. The details
        // then reopen once the balance loads again.
        AnimatedVisibility(
            visible = state.isBalanceExpanded && state.balanceState == BrainBalanceState.Loaded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            // The spacer sits inside the animated block, so the gap grows and shrinks together
            // with the details.
            Spacer(modifier = Modifier.height(8.dp))
            BrainBalanceDetails(state)
        }
    }
}
