/*
 * Renders the body of the account-closure status card from a SettingsScreenState and reports taps
 * only through three no-argument callbacks, so the caller owns every state change. A header row
 * shows an icon, a title, a status line and an optional closure button. An optional message line
 * follows, then a row of buttons that depends on userStatus. The busy flag disables every button
 * together, and the status line comes from accountClosureStatusText.
 */
package run.lucy.app.ui.settings

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.Icons
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.AppAppearancePreference
import run.lucy.app.AppLogoChoice
import run.lucy.app.AppTextSizePreference
import run.lucy.app.CephalonUserStatus
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.formattedBrainBalance
import run.lucy.app.ui.LucyDesignTokens
import run.lucy.app.ui.blockPointerPassThrough
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

/**
 * canSubmit decides only whether the closure button exists at all, while busy keeps every button
 * visible but disabled. This lets a request in flight block repeat taps without changing the
 * layout.
 */
@Composable
internal fun AccountClosureStatusCardContent(
    state: SettingsScreenState,
    canSubmit: Boolean,
    busy: Boolean,
    onCreate: () -> Unit,
    onCancel: () -> Unit,
    onRefresh: () -> Unit
) = Column(
    modifier = Modifier.fillMaxWidth().padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and tint are chosen separately. Closed and ToClose get the warning icon, and
        // Active and Unknown get the shield. The tint is primaryText only for Active, so Unknown
        // shows a shield in destructiveColor.
        DeviceIcon(
            kind = when (state.userStatus) {
                CephalonUserStatus.Closed,
                CephalonUserStatus.ToClose -> DeviceIconKind.Warning

                else -> DeviceIconKind.Shield
            },
            tint = if (state.userStatus == CephalonUserStatus.Active) {
                PrimaryText
            } else {
                destructiveColor
            },
            size = scaledSettingsIconSize(20.dp),
            strokeWidth = 2.dp
        )
        // weight(1f) lets this column take the space left after the icon and the optional button,
        // so the title and status line shrink instead of pushing the button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SingleLineFittedText(
                text = "\u8d26\u53f7\u72b6\u6001",
                fontSize = SettingsRowTitleSize,
                color = PrimaryText,
                fontWeight = SettingsRowTitleWeight,
                lineHeight = 24.sp,
                minFontSize = SettingsFittedDenseTextMinSize
            )
            // The status line uses destructiveColor only during ToClose. Closed and Unknown keep
            // secondaryText here, even though their icon is tinted destructive.
            Text(
                text = accountClosureStatusText(state),
                color = if (state.userStatus == CephalonUserStatus.ToClose) {
                    destructiveColor
                } else {
                    secondaryText
                },
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }

        if (canSubmit) {
            SettingsInlineDangerAction(
                text = "\u6ce8\u9500\u8d26\u53f7",
                enabled = !busy,
                testTag = "chatSettingsOpenAccountClosureButton",
                contentDescription = "\u7533\u8bf7\u6ce8\u9500\u8d26\u53f7",
                onClick = onCreate
            )
        }
    }

    // The message appears only when it is non-null and not blank, so a value of spaces hides the
    // line. Its color follows accountClosureMessageIsError, not userStatus.
    state.accountClosureMessage?.takeIf(String::isNotBlank)?.let { message ->
        Text(
            message,
            modifier = Modifier.testTag("chatSettingsAccountClosureStatus"),
            color = if (state.accountClosureMessageIsError) {
                destructiveColor
            } else {
                secondaryText
            },
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }

    when (state.userStatus) {
        // During ToClose the cancel and refresh buttons split the width equally. Each label
        // switches to its in-progress text only when accountClosureRequestState matches its own
        // action: Cancelling for the first button, Refreshing for the second.
        CephalonUserStatus.ToClose -> Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            SettingsPillButton(
                text = if (state.accountClosureRequestState == AccountClosureRequestState.Cancelling) {
                    "\u53d6\u6d88\u4e2d"
                } else {
                    "\u53d6\u6d88\u6ce8\u9500"
                },
                tone = SettingsButtonTone.Accent,
                filled = true,
                enabled = !busy,
                modifier = Modifier.weight(1f),
                testTag = "chatSettingsCancelAccountClosureButton",
                contentDescription = "\u53d6\u6d88\u8d26\u53f7\u6ce8\u9500",
                onClick = onCancel
            )
            SettingsPillButton(
                text = if (state.accountClosureRequestState == AccountClosureRequestState.Refreshing) {
                    "\u5237\u65b0\u4e2d"
                } else {
                    "\u5237\u65b0\u72b6\u6001"
                },
                tone = SettingsButtonTone.Neutral,
                filled = false,
                enabled = !busy,
                modifier = Modifier.weight(1f),
                testTag = "chatSettingsRefreshAccountClosureStatusButton",
                contentDescription = "\u5237\u65b0\u8d26\u53f7\u6ce8\u9500\u72b6\u6001",
                onClick = onRefresh
            )
        }

        // Closed offers only refresh. It has a test tag distinct from the ToClose refresh button,
        // so tests can tell the two states apart.
        CephalonUserStatus.Closed -> Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            SettingsPillButton(
                text = "\u5237\u65b0\u72b6\u6001",
                tone = SettingsButtonTone.Neutral,
                filled = false,
                enabled = !busy,
                modifier = Modifier.weight(1f),
                testTag = "chatSettingsRefreshClosedAccountButton",
                contentDescription = "刷新已注销账号状态",
                onClick = onRefresh
            )
        }

        // Active and Unknown add no row. For Active, the only action is the header closure button,
        // and only when canSubmit is true.
        CephalonUserStatus.Active,
        CephalonUserStatus.Unknown -> Unit
    }

}

/**
 * This when is an expression with no else branch, so it must name every status. A new status will
 * not compile until it gets a text here.
 */
private fun accountClosureStatusText(state: SettingsScreenState): String = when (state.userStatus) {
    CephalonUserStatus.Active -> "账号正常，可使用当前手机号验证码申请注销。"
    // The fallback applies only when the summary is null. An empty or blank summary is returned as
    // is, unlike the blank check used for the message line.
    CephalonUserStatus.ToClose -> state.accountClosureSummary ?: "账号正在注销冷静期内，可在到期前取消注销。"
    CephalonUserStatus.Closed -> "账号已注销，需要重新登录。"
    CephalonUserStatus.Unknown -> "账号服务返回了未知状态，刷新后仍异常请重新登录。"
}

/*
 * Draws the fixed-height top bar of the account-closure page, with a back control pinned left, a
 * single-line title centered, and a close control pinned right. One `enabled` flag gates both
 * controls' clicks and switches their tint from accent blue to secondary text at 45% alpha. The
 * private size, text-floor and weight values at the end set the bar's height, hit areas and title
 * styling.
 */
// This file shows part of the SettingsScreenKt class: the account closure top bar and the
// shared styling values it draws with. The members used here are declared in other parts:
//   private fun getPageBackground(): Color
//   fun getPrimaryText(): Color
//   fun getSecondaryText(): Color
//   fun getAccentBlue(): Color
//   private fun scaledSettingsIconSize(size: Dp): Dp
//   private fun SingleLineFittedText(text: String, fontSize: TextUnit, color: Color, modifier: Modifier?, fontWeight: FontWeight?, fontFamily: FontFamily?, textAlign: TextAlign?, maxFontSize: TextUnit, minFontSize: TextUnit, dense: Boolean)

// Top bar with a back button on the left, the centered title and a close button on the right.
@Composable
internal fun AccountClosureTopBar(
    onBack: () -> Unit,
    onClose: () -> Unit,
    enabled: Boolean,
) {
    // The 8dp horizontal padding insets both pinned controls from the screen edges and narrows the
    // area the centered title is laid out in.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(SettingsTopBarHeight)
            .background(PageBackground)
            .padding(horizontal = 8.dp),
    ) {
        // The whole row is one click target, so tapping either the chevron or the label calls
        // onBack. Clip comes before clickable so the ripple stays inside the pill shape, and the
        // 6dp padding after clickable lies inside the touch area.
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .height(SettingsIconButtonHitSize)
                .clip(RoundedCornerShape(999.dp))
                .clickable(enabled = enabled, onClick = onBack)
                .padding(horizontal = 6.dp)
                .testTag("chatSettingsAccountClosureBackButton")
                .semantics(mergeDescendants = false) {
                    // An explicit description and button role label this row for accessibility,
                    // with mergeDescendants left false.
                    contentDescription = "返回账户与设置"
                    role = Role.Button
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // This tint expression is repeated for the label and the close icon, so a change to
            // the disabled look must be made in all three places.
            DeviceIcon(
                kind = DeviceIconKind.ChevronLeft,
                tint = if (enabled) AccentBlue else SecondaryText.copy(alpha = 0.45f),
                size = scaledSettingsIconSize(24.dp),
                strokeWidth = 2.4.dp,
            )
            // The label is fitted on one line at 16sp with a floor of
            // SettingsFittedDenseTextMinSize.
            SingleLineFittedText(
                text = "账户与设置",
                minFontSize = SettingsFittedDenseTextMinSize,
                color = if (enabled) AccentBlue else SecondaryText.copy(alpha = 0.45f),
                fontSize = 16.sp,
            )
        }
        // The 112dp side padding keeps the centered title clear of both controls. For example, a
        // 360dp-wide bar leaves 344dp after its 8dp padding, and 120dp after this padding, and
        // dense fitting shrinks the title to that width.
        SingleLineFittedText(
            text = "注销账号",
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 112.dp),
            color = PrimaryText,
            fontSize = 18.sp,
            fontWeight = SettingsTopBarTitleWeight,
            textAlign = TextAlign.Center,
        )
        // A square hit area clipped to a circle gives the close control a round ripple of the same
        // size as the back row's height.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(SettingsIconButtonHitSize)
                .clip(CircleShape)
                .clickable(enabled = enabled, onClick = onClose)
                .testTag("chatSettingsAccountClosureCloseButton")
                .semantics(mergeDescendants = false) {
                    contentDescription = "关闭注销账号"
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            DeviceIcon(
                kind = DeviceIconKind.Close,
                tint = if (enabled) AccentBlue else SecondaryText.copy(alpha = 0.45f),
                size = scaledSettingsIconSize(24.dp),
                strokeWidth = 2.4.dp,
            )
        }
    }
}

/*
 * Draws two rows of the account-closure flow in settings: a tappable row that requests a
 * verification code, and a single-line field where the code is typed. Both rows use
 * SettingsRowHeight and the same 16/13 dp padding, so they line up with each other. The caller
 * owns all the state. It passes in the busy, sending and send-allowed flags and the current code,
 * and it gets taps and edits back through callbacks, so neither row keeps input between
 * recompositions.
 */
/**
 * Tapping works only when isBusy is false and canSend is true. For example, isBusy=false with
 * canSend=true enables the row, and turning either flag the other way disables it.
 */
@Composable
internal fun ClosureSendCodeRow(
    isBusy: Boolean,
    isSending: Boolean,
    canSend: Boolean,
    onClick: () -> Unit
) {
    // The dimmed colour uses the same condition as the clickable enabled flag, so the row looks
    // disabled exactly when taps are ignored. isSending on its own does not dim the text.
    val textColor = if (isBusy || !canSend) SecondaryText.copy(alpha = 0.55f) else AccentBlue
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = SettingsRowHeight)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = !isBusy && canSend, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp)
            .testTag("chatSettingsSendAccountClosureCodeButton")
            .semantics(mergeDescendants = false) {
                // The accessibility label stays on the idle wording even while the visible text
                // switches to the sending label.
                contentDescription = "发送注销验证码"
                role = Role.Button
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label the space left over beside the spinner, which keeps the
        // spinner at the end of the row.
        SingleLineFittedText(
            text = if (isSending) "发送中" else "发送注销验证码",
            fontSize = SettingsRowTitleSize,
            color = textColor,
            modifier = Modifier.weight(1f),
            fontWeight = SettingsRowTitleWeight,
            lineHeight = 22.sp,
            minFontSize = SettingsFittedDenseTextMinSize
        )
        // The spinner depends only on isSending, not on isBusy or canSend.
        if (isSending) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 1.8.dp,
                color = AccentBlue
            )
        }
    }
}

/**
 * The field is fully controlled and shows only `code`. onCodeChange must write the new text back,
 * or typed characters will not appear.
 */
@Composable
internal fun ClosureCodeInputRow(
    code: String,
    enabled: Boolean,
    onCodeChange: (String) -> Unit
) {
    BasicTextField(
        value = code,
        onValueChange = onCodeChange,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(color = PrimaryText, fontSize = SettingsRowTitleSize, lineHeight = 22.sp),
        cursorBrush = SolidColor(AccentBlue),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = SettingsRowHeight)
            .padding(horizontal = 16.dp, vertical = 13.dp)
            .testTag("chatSettingsAccountClosureCodeField"),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                // Placeholder shown while no code has been typed
                if (code.isEmpty()) {
                    // The placeholder uses the field's font size and line height, so the hint
                    // lines up with typed text.
                    Text(
                        text = "6 位验证码",
                        color = SecondaryText.copy(alpha = 0.45f),
                        fontSize = SettingsRowTitleSize,
                        lineHeight = 22.sp
                    )
                }
                // innerTextField is drawn after the placeholder, so it sits on top inside the Box.
                innerTextField()
            }
        }
    )
}

/*
 * Builds two private settings composables: a pill toggle whose label, icon and accessibility
 * description all follow one expanded flag, and a card that wraps the brain-power content. The
 * toggle holds no state, so the caller must flip expanded inside onClick. The card forwards its
 * state and four callbacks unchanged.
 */
// Pill-shaped toggle that expands or collapses the account list.
@Composable
internal fun SettingsCollapseButton(
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters: clip comes before background and clickable so the fill and touch
    // ripple stay inside the pill, and padding comes after clickable so the whole 32dp area is
    // tappable. A 999dp radius is more than half the height, so both ends become full semicircles.
    Row(
        modifier = Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(TertiaryFill)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 0.dp)
            .testTag("chatSettingsToggleAccountListButton")
            .semantics {
                // The description switches with expanded, so screen readers announce the action
                // the next tap will perform.
                contentDescription = if (expanded) "收起账号列表" else "展开账号列表"
                role = Role.Button
            },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Label and icon both swap on expanded, pairing the collapse wording with ExpandLess and
        // the account wording with ChevronDown.
        SingleLineFittedText(
            text = if (expanded) "收起" else "账号",
            fontSize = 14.sp,
            color = SecondaryText,
            lineHeight = 20.sp,
            minFontSize = SettingsFittedDenseTextMinSize,
        )
        // The icon size goes through scaledSettingsIconSize, so the 18dp base is not a fixed size.
        DeviceIcon(
            kind = if (expanded) DeviceIconKind.ExpandLess else DeviceIconKind.ChevronDown,
            tint = SecondaryText,
            size = scaledSettingsIconSize(18.dp),
            strokeWidth = 2.dp,
        )
    }
}

@Composable
internal fun SettingsBrainPowerCard(
    state: SettingsScreenState,
    onToggleBalanceExpanded: () -> Unit,
    onRefreshBalance: () -> Unit,
    onOpenModelUsageRecords: () -> Unit,
    onOpenRecharge: () -> Unit,
) {
    SettingsCard() {
        // The callbacks are passed by name, so their order here can differ from the content's
        // parameter order.
        SettingsBrainPowerCardContent(
            state = state,
            onRetry = onRefreshBalance,
            onToggleDetails = onToggleBalanceExpanded,
            onUsageRecordsClick = onOpenModelUsageRecords,
            onRechargeClick = onOpenRecharge,
        )
    }
}

/*
 * Renders the brain-power card body from a SettingsScreenState snapshot, deriving every visual
 * choice from balanceState and isBalanceExpanded and keeping no state of its own. User actions
 * leave only through the four callbacks, so the caller owns flipping the expanded flag, retrying
 * and navigation. The balance text is always drawn: a spinner comes before it while Loading, an
 * error row follows it when Failed, and the details animate in only when the balance is Loaded and
 * expanded.
 */
// Content of the brain-power card on the settings screen: the balance line, its loading and
// error states, the expandable details and the two account action buttons.
@Composable
internal fun SettingsBrainPowerCardContent(
    state: SettingsScreenState,
    onRetry: () -> Unit,
    onToggleDetails: () -> Unit,
    onUsageRecordsClick: () -> Unit,
    onRechargeClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("chatProfileBrainBalanceValue"),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "脑力值余额",
                color = SecondaryText,
                fontSize = 13.sp,
                fontWeight = SettingsSectionTitleWeight,
                lineHeight = 18.sp,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spinner and its 8 dp spacer appear only in the Loading state, but
                // balanceText is still drawn beside them, so the state must supply text for every
                // balance state.
                if (state.balanceState == BrainBalanceState.Loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = AccentBlue,
                        strokeWidth = 1.8.dp,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // weight(1f) gives the text whatever row width the spinner leaves. The click is
                // enabled only when the balance is Loaded, so taps while Loading or Failed do
                // nothing and the details can't be opened without data.
                SingleLineFittedText(
                    text = state.balanceText,
                    fontSize = 24.sp,
                    color = if (state.balanceState == BrainBalanceState.Failed) SecondaryText else PrimaryText,
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            enabled = state.balanceState == BrainBalanceState.Loaded,
                            onClick = onToggleDetails,
                        )
                        .testTag("chatProfileBrainBalanceDetailToggle")
                        .semantics(mergeDescendants = false) {
                            // The spoken description follows isBalanceExpanded, so accessibility
                            // services announce the collapse action while the details are open and
                            // the expand action while they are closed.
                            contentDescription = if (state.isBalanceExpanded) {
                                "收起脑力值明细"
                            } else {
                                "展开脑力值明细"
                            }
                        },
                    fontWeight = FontWeight.Bold,
                    minFontSize = 14.sp,
                )
            }
            if (state.balanceState == BrainBalanceState.Failed) {
                // A null balanceErrorMessage falls back to a fixed generic message, and onRetry is
                // passed straight through, so the retry logic lives with the caller.
                BrainBalanceErrorRow(
                    message = state.balanceErrorMessage ?: "脑力值暂时无法获取，请稍后重试。",
                    onRetry = onRetry,
                )
            }
            // Both conditions are required. If the balance goes back to Loading or Failed while
            // isBalanceExpanded stays true, the details shrink away, and they reappear once Loaded
            // again without the caller resetting the flag.
            AnimatedVisibility(
                visible = state.isBalanceExpanded && state.balanceState == BrainBalanceState.Loaded,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                Column(modifier = Modifier.padding(top = 8.dp)) {
                    BrainBalanceDetails(state = state)
                }
            }
        }
        // Each button gets weight(1f), so the two split the width evenly after the 12 dp gap;
        // Alignment.Top lines up their tops if their heights differ.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SettingsAccountActionButton(
                text = "流水",
                icon = DeviceIconKind.History,
                filled = false,
                testTag = "chatProfileModelUsageRecordsRow",
                contentDescription = "模型消耗流水",
                modifier = Modifier.weight(1f),
                onClick = onUsageRecordsClick,
            )
            // This is the only action button passed highlighted = true; it sits beside the records
            // button, which is not highlighted.
            SettingsAccountActionButton(
                text = "充值",
                icon = DeviceIconKind.AddCircle,
                filled = true,
                testTag = "chatProfileRechargeButton",
                contentDescription = "充值脑力值",
                modifier = Modifier.weight(1f),
                onClick = onRechargeClick,
            )
        }
    }
}

/*
 * Private building blocks for settings screens: a full-width block action button and a
 * center-aligned top bar, both drawing colors from the device design tokens and text through
 * SingleLineFittedText. SettingsDetailTopBar wraps SettingsTopAppBar with a back control and no
 * actions. The top-level constants fix the button height, corner radius and font weights so every
 * button and bar on these screens looks the same.
 */

/**
 * Block action button. When disabled, the fill becomes the tertiary fill and the text becomes
 * secondary, whatever the tone. An outline is drawn only when the button is both disabled and
 * showDisabledBorder is set. Clicks are switched off while disabled, so onClick never fires then.
 * The caller's modifier is applied before the fixed width and height.
 */
@Composable
internal fun SettingsBlockButton(
    text: String,
    tone: SettingsButtonTone = SettingsButtonTone.Accent,
    enabled: Boolean = true,
    showDisabledBorder: Boolean = false,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    onClick: () -> Unit,
) {
    // Colors are always taken for the enabled state; the disabled look is applied below.
    val (background, content) = settingsButtonColors(tone, filled = true)
    // One shape is shared by clip and border, so the optional outline follows the same rounded
    // corners as the fill.
    val shape = RoundedCornerShape(SettingsActionButtonCorner)
    // Clip comes before background so the fill is cut to the rounded shape. Clickable comes after
    // clip, so the press ripple also stays inside the corners.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(SettingsPrimaryButtonHeight)
                .clip(shape)
                .background(if (enabled) background else TertiaryFill)
                .then(if (!enabled && showDisabledBorder) Modifier.border(1.dp, SettingsCardStroke, shape) else Modifier)
                .clickable(enabled = enabled, onClick = onClick)
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The 10 dp horizontal padding keeps fitted text off the rounded edges, and singleLine
        // stops long labels from wrapping past the fixed height.
        SingleLineFittedText(
            text = text,
            fontSize = 15.sp,
            color = if (enabled) content else SecondaryText,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            fontWeight = SettingsActionTextWeight,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Zero window insets mean the bar adds no status-bar padding, so the hosting screen must handle
 * insets itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsTopAppBar(
    title: String,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Size, family and line height come from the theme's titleLarge, but the weight is replaced
    // with SettingsTopBarTitleWeight.
    CenterAlignedTopAppBar(
        title = {
            SingleLineFittedText(
                text = title,
                fontSize = MaterialTheme.typography.titleLarge.fontSize,
                color = LucyDesignTokens.Device.colors().primaryText,
                modifier = Modifier.fillMaxWidth(),
                fontWeight = SettingsTopBarTitleWeight,
                fontFamily = MaterialTheme.typography.titleLarge.fontFamily,
                textAlign = TextAlign.Center,
                lineHeight = MaterialTheme.typography.titleLarge.lineHeight,
            )
        },
        navigationIcon = navigationIcon,
        actions = actions,
        windowInsets = WindowInsets(0.dp),
        colors =
            TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = LucyDesignTokens.Device.colors().groupedBackground,
                titleContentColor = LucyDesignTokens.Device.colors().primaryText,
                navigationIconContentColor = LucyDesignTokens.Device.colors().primaryText,
                actionIconContentColor = LucyDesignTokens.Device.colors().primaryText,
            ),
    )
}

/**
 * Detail-screen bar: the back target is a square toolButton-sized box that carries the caller's
 * test tag and calls onBack; the actions slot is left empty.
 */
@Composable
internal fun SettingsDetailTopBar(
    title: String,
    testTag: String,
    onBack: () -> Unit,
) {
    SettingsTopAppBar(
        title = title,
        navigationIcon = {
            Box(
                modifier =
                    Modifier
                        .size(LucyDesignTokens.Device.navigationButtonHitSize, LucyDesignTokens.Device.navigationButtonHitSize)
                        .testTag(testTag)
                        .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                // The accessibility label is the title, so the spoken text changes with each screen.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = title,
                    tint = LucyDesignTokens.Device.colors().primaryText,
                    modifier = Modifier.size(SettingsBackIconSize),
                )
            }
        },
        actions = {},
    )
}

/*
 * Composable pieces of the settings screen's brain balance area: an error row with a retry pill, a
 * details card built from SettingsScreenState, and a two-button action bar for usage records and
 * recharge. All three are stateless; callers pass in the state and callbacks, and taps only invoke
 * those callbacks. Each container carries a test tag so UI tests can find it regardless of text.
 */
/**
 * Shown when the balance cannot be loaded; onRetry is passed straight to the pill button, so any
 * reload logic belongs to the caller.
 */
@Composable
internal fun BrainBalanceErrorRow(
    message: String,
    onRetry: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("chatProfileBrainBalanceError"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f gives the message all width left after the spacer and button, so a long
        // message wraps onto more lines instead of pushing the retry button out of the row.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = SecondaryText,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
        Spacer(Modifier.width(10.dp))
        SettingsPillButton(
            text = "重试",
            testTag = "chatProfileBrainBalanceRetryButton",
            contentDescription = "重试获取脑力值",
            onClick = onRetry,
        )
    }
}

@Composable
internal fun BrainBalanceDetails(state: SettingsScreenState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(CardBackground.copy(alpha = if (isDarkAppearance()) 0.55f else 0.72f))
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("chatProfileBrainBalanceDetails"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BrainBalanceDetailRow(title = "永久脑力值", value = state.permanentBalance)
        BrainBalanceDetailRow(title = "赠送脑力值", value = state.giftBalance)
        // An empty list still yields one validity row with a placeholder value, so the card always
        // has at least three rows.
        if (state.giftValidityItems.isEmpty()) {
            BrainBalanceDetailRow(title = "赠送有效期", value = "暂无")
        } else {
            // Only the first three gift validity entries are shown.
            state.giftValidityItems.take(3).forEach { item ->
                BrainBalanceDetailRow(
                    title = "赠送 ${formattedBrainBalance(item.amount)}",
                    value = formattedExpiryDate(item.expiredAt),
                )
            }
        }
    }
}

@Composable
internal fun AccountBalanceActionBar(
    onOpenModelUsageRecords: () -> Unit,
    onOpenRecharge: () -> Unit,
) {
    // Both buttons get weight 1f, so they split the width left after SettingsBalanceActionGap into
    // equal halves.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SettingsBalanceActionGap),
        verticalAlignment = Alignment.Top,
    ) {
        SettingsAccountActionButton(
            text = "流水",
            icon = DeviceIconKind.Clock,
            filled = false,
            testTag = "chatProfileModelUsageRecordsRow",
            contentDescription = "模型消耗流水",
            onClick = onOpenModelUsageRecords,
            modifier = Modifier.weight(1f),
        )
        // Only this button passes isPrimary = true, which sets recharge apart from the records
        // button.
        SettingsAccountActionButton(
            text = "充值",
            icon = DeviceIconKind.Add,
            filled = true,
            testTag = "chatProfileRechargeButton",
            contentDescription = "充值脑力值",
            onClick = onOpenRecharge,
            modifier = Modifier.weight(1f),
        )
    }
}

/*
 * Builds two private Compose pieces for the settings screen: an account action button that
 * switches between a filled and an outlined look from one flag, and a title/value detail row split
 * into equal halves. Both draw their text through SingleLineFittedText with the same dense minimum
 * font size. Colours and sizes come from shared settings constants.
 */
/**
 * The whole rounded surface is clickable, and the filled flag picks both the background and the
 * content colour, so the icon and label always match each other.
 */
@Composable
private fun SettingsAccountActionButton(
    text: String,
    icon: DeviceIconKind,
    filled: Boolean,
    testTag: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Computed once so the icon tint and the label colour stay in step for either variant.
    val contentColor = if (filled) PrimaryActionContent else PrimaryText
    // Only the outlined variant adds a 1.dp border, drawn in the same 12.dp corner shape as the
    // clip so stroke and fill edges line up; the filled variant chains an empty Modifier instead.
    Row(
        modifier = modifier
            .height(SettingsPrimaryButtonHeight)
            .clip(RoundedCornerShape(12.dp))
            .background(if (filled) PrimaryActionFill else CardBackground)
            .then(
                if (filled) Modifier
                else Modifier.border(1.dp, SettingsCardStroke, RoundedCornerShape(12.dp))
            )
            .clickable(onClick = onClick)
            .testTag(testTag)
            .semantics(mergeDescendants = false) {
                // With mergeDescendants false, the children keep their own semantics nodes, so
                // this explicit description and Button role label the button node itself.
                this.contentDescription = contentDescription
                role = Role.Button
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon size is passed through scaledSettingsIconSize rather than used raw.
        DeviceIcon(
            kind = icon,
            tint = contentColor,
            size = scaledSettingsIconSize(SettingsRowIconSize),
            strokeWidth = 2.1.dp
        )
        Spacer(Modifier.width(8.dp))
        SingleLineFittedText(
            text = text,
            fontSize = SettingsRowDetailSize,
            color = contentColor,
            fontWeight = SettingsActionTextWeight,
            minFontSize = SettingsFittedDenseTextMinSize
        )
    }
}

@Composable
private fun BrainBalanceDetailRow(title: String, value: String) {
    // Both texts get weight 1f, so the title and value share the width equally, with a 10.dp gap
    // between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SingleLineFittedText(
            text = title,
            fontSize = 12.sp,
            color = secondaryText,
            modifier = Modifier.weight(1f),
            minFontSize = SettingsFittedDenseTextMinSize
        )
        Spacer(Modifier.width(10.dp))
        // The value is monospace and end-aligned, and it is the only one of the two texts with
        // ellipsize set.
        SingleLineFittedText(
            text = value,
            fontSize = 12.sp,
            color = secondaryText,
            modifier = Modifier.weight(1f),
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End,
            minFontSize = SettingsFittedDenseTextMinSize,
        )
    }
}

// Keeps only the date part (first ten characters) of a raw expiry value.
private fun formattedExpiryDate(value: String): String = value.take(10)

/*
 * Draws the fixed 56dp top bar for the model usage records page, with a back button that calls
 * onBack, a title and a bottom divider. Inside the Row, a 44dp back target and a 44dp spacer flank
 * the title, which takes the width left between them. Colors and the title weight come from
 * private file-level values.
 */
// Top bar of the model usage records page: back button, centered title and bottom divider.
@Composable
internal fun ModelUsageTopBar(
    onBack: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(ModelUsageBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 8dp offset moves only where the back target is drawn, not its layout slot. The
            // box is drawn from 8dp instead of 16dp, so the 20dp chevron, centered with 12dp on
            // each side, starts 20dp from the edge.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .offset(x = (-8).dp)
                    .clickable(onClick = onBack)
                    .testTag("chatProfileModelUsageRecordsBackButton")
                    .semantics(mergeDescendants = false) {
                        contentDescription = "返回模型消耗记录"
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                DeviceIcon(
                    kind = DeviceIconKind.ChevronLeft,
                    tint = ModelUsageOnSurface,
                    size = 20.dp,
                    strokeWidth = 2.4.dp,
                )
            }
            // weight(1f) gives the title the width left after the two 44dp side items. On a 360dp
            // bar this is 360 − 32 − 88 = 240dp, and longer text is cut to one line ending in an
            // ellipsis.
            Text(
                text = "模型消耗记录",
                modifier = Modifier.weight(1f),
                color = ModelUsageOnSurface,
                fontSize = 18.sp,
                fontWeight = SettingsTopBarTitleWeight,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // This spacer matches the back target's width, so the centered title sits at the bar's
            // true center.
            Spacer(modifier = Modifier.width(44.dp))
        }
        // As a second child of the outer Box, the divider is drawn over the bar's bottom edge and
        // adds no height.
        HorizontalDivider(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            thickness = 0.7.dp,
            color = modelUsageOutlineVariant,
        )
    }
}

/*
 * Renders the appearance settings page as one full-screen composable that the caller drives
 * through current values and callbacks. Display mode and text size are shown straight from the
 * passed values. The reply style is mirrored in a saveable local copy, so a tap shows at once and
 * survives recreation. A logo change runs through a callback that later reports a message back,
 * and the card shows an applying state meanwhile.
 */
// Appearance settings screen: display mode, app logo, reply style, text size and preview.
@Composable
internal fun AppearancePage(
    preference: AppAppearancePreference,
    appLogoChoice: AppLogoChoice,
    appTextSizePreference: AppTextSizePreference,
    appRenderStyle: ChatMarkdownRenderStyle,
    onClose: () -> Unit,
    onSelect: (AppAppearancePreference) -> Unit,
    onAppLogoSelect: (AppLogoChoice, (String?, Boolean) -> Unit) -> Unit,
    onAppTextSizeSelect: (AppTextSizePreference) -> Unit,
    onRenderStyleSelect: (ChatMarkdownRenderStyle) -> Unit,
) {
    // Holds the message the logo callback reports back; it is cleared on each new tap so an old
    // result is not shown while a new apply runs.
    var iconMessage by remember { mutableStateOf<String?>(null) }
    var iconMessageIsError by remember { mutableStateOf(false) }
    // True from the tap until the logo callback calls its completion; because it uses plain
    // remember, it resets to false if the page is recreated mid-apply.
    var iconApplying by remember { mutableStateOf(false) }
    // Keeps the style's storage value rather than the enum so rememberSaveable can restore it; it
    // is seeded from appRenderStyle only on first composition.
    var activeRenderStyleValue by rememberSaveable { mutableStateOf(appRenderStyle.storageValue) }
    val activeRenderStyle = ChatMarkdownRenderStyle.fromStorageValue(activeRenderStyleValue)

    // Keep the locally shown style in sync when the selected style changes from outside.
    LaunchedEffect(appRenderStyle) {
        activeRenderStyleValue = appRenderStyle.storageValue
    }

    // The background is applied before systemBarsPadding, so the page colour fills behind the
    // system bars while the content stays inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .blockPointerPassThrough()
            .background(appearanceMcpBackground)
            .systemBarsPadding()
    ) {
        AppearanceTopBar(onClose)
        // weight(1f) gives the scrolling area all the height left below the top bar, so the bar
        // stays fixed while the sections scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                AppearanceSection("显示模式") {
                    AppearanceModeSegmentedControl(preference, onSelect)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = appearancePreferenceSubtitle(preference),
                        color = appearanceMcpOnSurfaceVariant,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                AppearanceSection("App Logo", appLogoChoice.title) {
                    AppLogoChooser(
                        selectedChoice = appLogoChoice,
                        status = iconMessage,
                        statusIsError = iconMessageIsError,
                        onSelect = { choice ->
                            iconMessage = null
                            iconApplying = true
                            onAppLogoSelect(choice) { message, isError ->
                                iconMessage = message
                                iconMessageIsError = isError
                                // This runs whenever the caller invokes the completion, and it is
                                // the only place the card leaves its applying state.
                                iconApplying = false
                            }
                        },
                    )
                }
                AppearanceSection("回答样式") {
                    // Writes the local copy before notifying the caller, so the choice shows
                    // before appRenderStyle changes; when it does change, the effect above writes
                    // the same value again.
                    MarkdownRenderStyleControl(
                        selectedStyle = activeRenderStyle,
                        onStyleSelect = { selected ->
                            activeRenderStyleValue = selected.storageValue
                            onRenderStyleSelect(selected)
                        },
                    )
                }
                AppearanceSection("字体大小") {
                    AppTextSizeControl(appTextSizePreference, onAppTextSizeSelect)
                }
                AppearanceSection("预览") {
                    // The preview reads the same local style as the control above, and it also
                    // receives onAppTextSizeSelect.
                    AppTextSizePreview(appTextSizePreference, activeRenderStyle, onAppTextSizeSelect)
                }
            }
        }
    }
}

/*
 * Builds two private pieces of the settings screen in Compose: a centered compliance footer and a
 * titled section wrapper. The footer shows a tappable record-number link above a short notice
 * line. It does no navigation itself and only runs the caller's onOpenIcpRecord callback when the
 * link is tapped. The section wrapper lays out a header row with an optional right-aligned
 * trailing label, then passes its content lambda to AppearanceCard. Colors come from theme getter
 * functions that are called during composition.
 */

@Composable
internal fun AppInfoComplianceFooter(
    modifier: Modifier = Modifier,
    onOpenIcpRecord: () -> Unit
) {
    // The testTag and contentDescription give UI tests and screen readers one handle on the whole
    // footer, and spacedBy puts a 6dp gap between its two lines.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 0.dp)
            .testTag("chatSettingsAppComplianceFooter")
            .semantics { contentDescription = "关于脑花合规信息" },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Modifier order matters here. Clip comes before clickable so the ripple stays inside the
        // 8dp rounded shape. Padding comes after clickable so the 8x4dp padding counts as part of
        // the touch target.
        Text(
            text = "ICP备00000000号-1",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onOpenIcpRecord)
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .testTag("chatSettingsAppIcpRecordLink")
                .semantics {
                    // Together with Role.Button, this description makes accessibility services
                    // announce the underlined text as a button rather than plain text.
                    contentDescription = "打开 ICP 备案信息"
                    role = Role.Button
                },
            color = SecondaryText,
            fontSize = 13.sp,
            fontWeight = SettingsRowTitleWeight,
            textDecoration = TextDecoration.Underline,
            lineHeight = 18.sp
        )
        // The notice has no click handler, and centered alignment keeps wrapped lines balanced
        // under the link.
        Text(
            text = "内容由AI生成，请仔细甄别，并合法使用",
            color = SecondaryText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
    }
}

@Composable
private fun AppearanceSection(
    title: String,
    trailing: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title takes only its own width, so when there is no trailing label it stays at
            // the start of the row.
            Text(
                text = title,
                color = appearanceMcpOnSurfaceVariant,
                fontSize = 14.sp,
                fontWeight = SettingsSectionTitleWeight,
                lineHeight = 20.sp
            )
            // The weighted Spacer fills the leftover width only when a trailing label exists,
            // which pushes that label to the end edge.
            if (trailing != null) {
                Spacer(modifier = Modifier.weight(1f))
                // With one line, no soft wrap and ellipsis overflow, a long trailing value is cut
                // short instead of making the header taller.
                Text(
                    text = trailing,
                    color = appearanceMcpOnSurfaceVariant,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    lineHeight = 18.sp
                )
            }
        }
        // This fixed 8dp gap separates the header row from the card below it.
        Spacer(Modifier.height(8.dp))
        AppearanceCard(content = content)
    }
}

/*
 * Provides three private building blocks for the settings screens: two card containers and a
 * section heading. Both cards are full-width columns that stack their content from the top and
 * align it to the start edge. Their colours come from theme getter calls made while composing, so
 * the cards follow the current theme.
 */
// The theme colours (getCardBackground, getSecondaryText, getAppearanceMcpCard,
// getAppearanceMcpShadow) and the card constants (CardCornerRadius, AppearanceCardPadding,
// SettingsSectionTitleWeight) are declared elsewhere in this file.
@Composable
private fun AppearanceCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. The shadow comes first with clip = false, so it is drawn
    // outside the rounded bounds. The clip and background then share the 12dp shape, and padding
    // comes last so the content is inset inside the coloured area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 1.dp,
                shape = RoundedCornerShape(12.dp),
                clip = false,
                ambientColor = appearanceMcpShadow,
                spotColor = appearanceMcpShadow,
            )
            .clip(RoundedCornerShape(12.dp))
            .background(appearanceMcpCard)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * Has no shadow. Instead it draws a 1dp softStroke border with the same CardCornerRadius shape as
 * its clip, so the stroke follows the rounded edge.
 */
@Composable
internal fun SettingsGlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CardCornerRadius.dp))
            .background(CardBackground)
            .border(1.dp, LucyDesignTokens.Device.colors().softStroke, RoundedCornerShape(CardCornerRadius.dp))
            .padding(AppearanceCardPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * Renders 13sp text in the secondary colour. It takes no modifier, so the caller's layout must
 * supply any spacing.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(
        text = text,
        color = SecondaryText,
        fontSize = 13.sp,
        fontWeight = SettingsSectionTitleWeight,
    )
}

/*
 * Renders a text size setting as a header row and a slider row, where the header pairs a fixed
 * label with the title of the size the slider currently points to. The slider position is kept
 * locally as a saveable raw value, so it survives recreation. Each slider change updates that
 * local value and is also passed on to the caller's onTextSizeSelect. When the caller supplies a
 * different preference, a keyed effect overwrites the local value, so the external preference
 * takes over from a locally moved position.
 */

// Label with the selected size title, then a slider framed by a small and a large sample "A".
@Composable
private fun AppTextSizeControl(
    preference: AppTextSizePreference,
    onTextSizeSelect: (AppTextSizePreference) -> Unit,
) {
    // Local slider value, reset whenever the selected preference changes.
    var sliderRawValue by rememberSaveable {
        // This initial value is read only on first composition or state restore; later preference
        // changes reach the slider only through the effect below.
        mutableStateOf(preference.rawValue)
    }
    // Recomputed on every recomposition from the local raw value, so the header title and slider
    // follow the local position rather than the caller's preference until the effect syncs them.
    val sliderPreference = AppTextSizePreference.fromRawValue(sliderRawValue)
    // Restarts only when preference differs from the previous composition's value, so passing the
    // same preference again does not undo a locally moved slider.
    LaunchedEffect(preference) {
        sliderRawValue = preference.rawValue
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "字体大小",
                color = appearanceMcpOnSurface,
                fontSize = 15.sp,
                fontWeight = SettingsRowTitleWeight,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            // The weighted spacer takes the free width and pushes the size title to the row's end.
            Spacer(modifier = Modifier.weight(1f))
            // widthIn(min = 34.dp) guarantees the title slot at least 34dp even for short titles.
            Text(
                text = sliderPreference.title,
                color = appearanceMcpOnSurfaceVariant,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.widthIn(min = 34.dp),
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "A",
                color = appearanceMcpOnSurfaceVariant,
                fontSize = 14.sp,
                fontWeight = SettingsRowTitleWeight,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.width(16.dp))
            // The local value is set before notifying the caller, so the header title updates at
            // once. weight(1f) gives the slider whatever width remains after both letters and the
            // two 16dp spacers, and the test tag lets UI tests find it.
            AppTextSizeSlider(
                preference = sliderPreference,
                onTextSizeSelect = { value ->
                    sliderRawValue = value.rawValue
                    onTextSizeSelect(value)
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("chatSettingsAppTextSizeSlider"),
            )
            Spacer(modifier = Modifier.width(16.dp))
            // This 18sp sample, against the 14sp one before the slider, frames the slider between
            // a small and a large letter.
            Text(
                text = "A",
                color = appearanceMcpOnSurfaceVariant,
                fontSize = 18.sp,
                fontWeight = SettingsRowTitleWeight,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun FormNavigationRow(
    title: String,
    icon: DeviceIconKind? = null,
    detail: String = "",
    titleColor: Color = PrimaryText,
    titleWeight: FontWeight = SettingsRowTitleWeight,
    showChevron: Boolean = true,
    height: Dp = SettingsRowHeight,
    outerHorizontalInset: Dp = 0.dp,
    horizontalPadding: Dp = SettingsRowHorizontalPadding,
    iconTextGap: Dp = SettingsRowIconTextGap,
    iconFrameSize: Dp = SettingsRowIconFrameSize,
    iconSize: Dp = SettingsRowIconSize,
    testTag: String = "",
    onClick: () -> Unit = {},
) {
    // Modifier order matters here. outerHorizontalInset comes before clickable, so the inset lies
    // outside the touch and ripple area. horizontalPadding comes after clickable, so that padding
    // stays inside the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = outerHorizontalInset)
            .height(height)
            .clickable(onClick = onClick)
            .padding(horizontal = horizontalPadding)
            .then(if (testTag.isNotEmpty()) Modifier.testTag(testTag) else Modifier)
            .semantics {
                // The description joins the two parts with a full-width colon. A detail made only
                // of spaces is left out here, yet the check further down still draws it.
                contentDescription = if (detail.isNotBlank()) "$title：$detail" else title
                role = Role.Button
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon, the frame box and its gap are both skipped, so the title starts right at
        // the padding edge.
        if (icon != null) {
            Box(
                modifier = Modifier.size(scaledSettingsIconSize(baseSize = iconFrameSize)),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The icon only takes the destructive color when the title uses it.
                DeviceIcon(
                    kind = icon,
                    tint = if (titleColor == destructiveColor) destructiveColor else settingsMenuIconColor,
                    size = scaledSettingsIconSize(baseSize = iconSize),
                    strokeWidth = 2.dp,
                )
            }
            Spacer(modifier = Modifier.width(iconTextGap))
        }
        // Weight 1f lets the title take the free width. The fitted text shrinks from 16sp down to
        // no less than 10sp.
        SingleLineFittedText(
            text = title,
            fontSize = SettingsRowTitleSize,
            color = titleColor,
            modifier = Modifier.weight(1f),
            fontWeight = titleWeight,
            minFontSize = SettingsFittedDenseTextMinSize,
        )
        if (detail.isNotEmpty()) {
            Spacer(modifier = Modifier.width(SettingsNavigationDetailSpacing))
            // Only the detail passes allowEllipsis = true, so a long detail can be cut off with an
            // ellipsis at the minimum size.
            SingleLineFittedText(
                text = detail,
                fontSize = SettingsRowDetailSize,
                color = secondaryText,
                modifier = Modifier.weight(SettingsNavigationDetailWeight),
                textAlign = TextAlign.End,
                minFontSize = SettingsFittedDenseTextMinSize,
            )
        }
        if (showChevron) {
            // This gap uses the fixed SettingsRowIconTextGap constant, not the iconTextGap
            // parameter. Changing iconTextGap moves only the leading icon.
            Spacer(modifier = Modifier.width(SettingsRowIconTextGap))
            DeviceIcon(
                kind = DeviceIconKind.FaChevronRight,
                tint = settingsChevronColor,
                size = scaledSettingsIconSize(baseSize = SettingsRowChevronIconSize),
                strokeWidth = 2.1.dp,
            )
        }
    }
}

