/*
 * Renders one saved account as a row that can be swiped left to reveal a fixed-width logout action
 * underneath it. The foreground row is shifted by a remembered pixel offset that stays between
 * -actionWidthPx and 0. A hand-written pointer loop moves that offset during horizontal drags and
 * snaps it fully open or fully closed on release. The action's fill opacity follows the same
 * offset, so the action grows more opaque as the row opens. Tapping the row asks to switch
 * accounts when that callback is given, and tapping the revealed action closes the row and then
 * logs the saved account out.
 */
package run.lucy.app.ui.settings

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.R
import run.lucy.app.SavedCephalonAccount
import run.lucy.app.ui.device.DeviceIconKind
import run.lucy.app.ui.device.DeviceIcon
import kotlin.math.roundToInt

/**
 * When onRequestSwitchAccount is null the row gets no click handler, so only the swipe and the
 * logout action respond.
 */
@Composable
private fun SavedAccountSwipeRow(
    account: SavedCephalonAccount,
    onRequestSwitchAccount: (() -> Unit)?,
    onLogoutSavedAccount: () -> Unit,
) {
    val density = LocalDensity.current
    val rowHeight = scaledSettingsTextRowHeight(SavedAccountRowBaseHeight)
    val actionWidth = 86.dp
    // Pointer positions and the offset are in pixels, so the dp width drives layout while this
    // pixel value drives clamping and snapping.
    val actionWidthPx = with(density) { actionWidth.toPx() }
    val swipeIntentThresholdPx = with(density) { SavedAccountSwipeIntentThreshold.toPx() }
    // 0 means closed and -actionWidthPx means fully open; the clamps below keep the offset inside
    // that range.
    var swipeOffset by remember { mutableStateOf(0f) }
    // For example, with actionWidthPx at 258 (86dp at density 3), an offset of -129 gives a
    // progress of 0.5.
    val swipeProgress = ((-swipeOffset) / actionWidthPx).coerceIn(0f, 1f)
    // Progress 0..1 maps to alpha 0.14..1.0, so 0.5 gives 0.57 and the action stays faintly
    // visible when closed; the animation smooths jumps such as the snap on release.
    val actionColor = animateColorAsState(
        destructiveColor.copy(alpha = swipeProgress * 0.86f + 0.14f),
        label = "savedAccountActionFill",
    )
    Box(
        Modifier
            .fillMaxWidth()
            .height(rowHeight),
    ) {
        // The action is drawn first, at the end edge, so the foreground row covers it until the
        // row slides left.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .width(actionWidth)
                .fillMaxHeight()
                .background(actionColor.value)
                .clickable {
                    // The row closes before the callback runs.
                    swipeOffset = 0f
                    onLogoutSavedAccount()
                }
                .testTag("chatSettingsLogoutSavedAccountButton"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "退出",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = SettingsActionTextWeight,
            )
        }
        // The offset lambda reads swipeOffset during placement, so dragging moves the row without
        // recomposing its contents.
        Row(
            Modifier
                .offset { IntOffset(swipeOffset.roundToInt(), 0) }
                .fillMaxWidth()
                .height(rowHeight)
                .background(cardBackground)
                .pointerInput(account.id, swipeIntentThresholdPx) {
                    // A horizontal drag reveals the logout action; on release the row snaps open or closed.
                    awaitEachGesture {
                        // Passing requireUnconsumed = false lets a gesture begin even if its down
                        // event was already consumed.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val pointerId = down.id
                        var totalDrag = Offset.Zero
                        var horizontalActive = false
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the first pointer is followed; if it drops out of the event,
                            // the gesture ends without snapping.
                            val change = event.changes.firstOrNull { it.id == pointerId } ?: break
                            if (!change.pressed) {
                                if (horizontalActive) {
                                    change.consume()
                                    // The row opens if it is past 38% of the action width. With
                                    // actionWidthPx at 258 the boundary is about -98, so a release
                                    // at -100 opens fully and a release at -90 closes.
                                    val opening = swipeOffset <= -actionWidthPx * 0.38f
                                    swipeOffset = if (opening) -actionWidthPx else 0f
                                }
                                break
                            }
                            // Movement that another handler already consumed counts as no
                            // movement.
                            val pan = if (change.isConsumed) Offset.Zero else change.positionChange()
                            totalDrag += pan
                            if (!horizontalActive) {
                                // A drag becomes horizontal once its total x distance reaches the
                                // threshold and its vertical travel is at most 1.35 times that.
                                // For example, x 20 with y 25 qualifies (25 ≤ 27), but y 30 does
                                // not. Until then changes are left unconsumed for other handlers.
                                if (kotlin.math.abs(totalDrag.x) >= swipeIntentThresholdPx &&
                                    kotlin.math.abs(totalDrag.y) <= kotlin.math.abs(totalDrag.x) * 1.35f
                                ) {
                                    horizontalActive = true
                                    change.consume()
                                    // Only this event's pan is applied, not the accumulated drag,
                                    // so the row does not jump by the threshold distance when the
                                    // swipe is recognized.
                                    swipeOffset = (swipeOffset + pan.x).coerceIn(-actionWidthPx, 0f)
                                }
                            } else {
                                // From here on, every change is consumed so that handlers which
                                // check consumption ignore this drag.
                                change.consume()
                                // Dragging right beyond closed, or left beyond fully open, is
                                // clamped away.
                                swipeOffset = (swipeOffset + pan.x).coerceIn(-actionWidthPx, 0f)
                            }
                        }
                    }
                }
                .let { modifier ->
                    if (onRequestSwitchAccount != null) {
                        modifier.clickable(onClick = onRequestSwitchAccount)
                    } else {
                        modifier
                    }
                }
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .testTag(
                    if (account.isCurrent) "chatSettingsSavedAccountRow"
                    else "chatSettingsSwitchAccountRow",
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.lucy_logo_preview_default),
                contentDescription = null,
                modifier = Modifier
                    .size(SettingsAccountAvatarSize)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                SingleLineFittedText(
                    text = account.primaryIdentifier,
                    baseFontSize = 15.sp,
                    minFontSize = SettingsFittedDenseTextMinSize,
                    color = primaryText,
                    fontWeight = SettingsRowTitleWeight,
                )
                Spacer(Modifier.height(2.dp))
                // The current account shows a fixed label here instead of its secondary
                // identifier.
                SingleLineFittedText(
                    text = if (account.isCurrent) "当前账号" else account.secondaryIdentifier,
                    baseFontSize = 13.sp,
                    minFontSize = SettingsFittedDenseTextMinSize,
                    color = secondaryText,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The current account gets a tinted pill, and other accounts get a switch icon that
            // hints a tap will switch to them.
            if (account.isCurrent) {
                Text(
                    text = "当前",
                    modifier = Modifier
                        .clip(RoundedCornerShape(SettingsPillButtonCorner))
                        .background(primaryActionFill.copy(alpha = 0.12f))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = primaryActionFill,
                    fontSize = 12.sp,
                    fontWeight = SettingsActionTextWeight,
                )
            } else {
                DeviceIcon(
                    DeviceIconKind.FaRightLeft,
                    secondaryText,
                    scaledSettingsIconSize(SavedAccountSwitchIconSize),
                    2.dp,
                )
            }
        }
    }
}
