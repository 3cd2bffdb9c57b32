/*
 * Builds the shared frame for the device screens: a dimmed full-screen overlay holding a bottom
 * drawer panel, a page scaffold with an optional grab handle, a navigation bar and a scrolling
 * body, and small section title helpers. DevicePageScaffold places DeviceNavigationBar at the top.
 * It then runs the caller's builder lambda against a DeviceLazyContent receiver and draws each
 * collected item, in order, inside a vertically scrolling column. Sizes come from deviceTokens,
 * often passed through scaledDeviceLayoutSize. The navigation bar keeps one piece of state, the
 * measured back-button width, which feeds into the title's side padding on the next composition.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Draws a full-screen scrim that calls onClose when tapped anywhere outside the panel. The panel
 * is pinned to the bottom, takes a fraction of the screen height, and rounds only its top corners
 * because its bottom edge meets the screen edge.
 */
@Composable
fun DeviceBottomDrawerShell(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition; with indication set to
    // null the scrim shows no ripple when tapped.
    val closeInteraction = remember { MutableInteractionSource() }
    // The panel has its own source, so presses on the panel never share press state with the
    // scrim.
    val panelInteraction = remember { MutableInteractionSource() }
    // Background comes before clickable, so the whole dimmed area is the close target; the
    // semantics block gives that target a spoken description for accessibility services.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.38f))
                .clickable(
                    interactionSource = closeInteraction,
                    indication = null,
                    onClick = onClose,
                )
                .semantics { contentDescription = "关闭绑定设备抽屉" },
    ) {
        // The shadow uses the same shape as the clip and is applied before it, so the clip does
        // not cut the shadow away.
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(deviceTokens.bottomDrawerHeightFraction)
                    .shadow(
                        elevation = deviceTokens.prominentPanelShadowElevation,
                        shape = RoundedCornerShape(
                            topStart = deviceTokens.bottomDrawerCorner,
                            topEnd = deviceTokens.bottomDrawerCorner,
                            bottomStart = 0.dp,
                            bottomEnd = 0.dp,
                        ),
                        ambientColor = deviceShadow(),
                        spotColor = deviceShadow(),
                    )
                    .clip(
                        RoundedCornerShape(
                            topStart = deviceTokens.bottomDrawerCorner,
                            topEnd = deviceTokens.bottomDrawerCorner,
                            bottomStart = 0.dp,
                            bottomEnd = 0.dp,
                        ),
                    )
                    .background(deviceGroupedBackground())
                    // Swallow taps on the panel so they don't reach the closing scrim.
                    .clickable(
                        interactionSource = panelInteraction,
                        indication = null,
                        onClick = {},
                    ),
        ) { content() }
    }
}

/**
 * content is a plain builder rather than a composable: it only registers items on
 * DeviceLazyContent, and those items are composed later inside the scroll column. A null onClose
 * hides the close button, the back row needs both onBack and backTitle, and showGrabber adds a
 * drag handle above the bar.
 */
@Composable
fun DevicePageScaffold(
    title: String,
    testTag: String,
    onClose: (() -> Unit)? = null,
    closeIconKind: DeviceIconKind = DeviceIconKind.Close,
    backTitle: String? = null,
    onBack: (() -> Unit)? = null,
    showGrabber: Boolean = false,
    content: DeviceLazyContent.() -> Unit,
) {
    // navigationBarsPadding keeps the bottom of the page above the system navigation bar, and the
    // testTag marks the whole page for UI tests.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(deviceGroupedBackground())
                .navigationBarsPadding()
                .testTag(testTag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The outer box is exactly top padding plus handle height tall, with the handle aligned to
        // its bottom, so the gap above the handle equals bottomDrawerHandleTopPadding.
        if (showGrabber) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(
                            deviceTokens.bottomDrawerHandleTopPadding +
                                deviceTokens.bottomDrawerHandleHeight,
                        ),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Box(
                modifier =
                    Modifier
                        .size(
                            width = deviceTokens.bottomDrawerHandleWidth,
                            height = deviceTokens.bottomDrawerHandleHeight,
                        )
                        .clip(RoundedCornerShape(deviceTokens.bottomDrawerHandleCorner))
                        .background(deviceSeparator()),
                        )
            }
        }
        // Placed outside the scrolling column, so the bar stays fixed while the body scrolls.
        DeviceNavigationBar(
            title = title,
            onClose = onClose,
            closeIconKind = closeIconKind,
            backTitle = backTitle,
            onBack = onBack,
        )
        // A new DeviceLazyContent is built and filled on every composition of the scaffold, so the
        // item list always reflects the current content lambda.
        val lazyContent = DeviceLazyContent().apply(content)
        // weight(1f) gives the body whatever height the grabber and bar leave. verticalScroll
        // comes before padding, so the top and bottom padding belong to the scrolled content and
        // move with it.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(
                        top = scaledDeviceLayoutSize(
                            deviceTokens.contentTopPadding,
                            8.dp,
                            deviceTokens.contentTopPadding,
                        ),
                        bottom = scaledDeviceLayoutSize(
                            deviceTokens.contentBottomPadding,
                            22.dp,
                            deviceTokens.contentBottomPadding,
                        ),
                    ),
            verticalArrangement = Arrangement.spacedBy(
                scaledDeviceLayoutSize(DeviceSectionSpacing, 12.dp, DeviceSectionSpacing),
            ),
            horizontalAlignment = Alignment.Start,
        ) {
            // Items are drawn in the order the content lambda added them, with the spacedBy gap
            // between neighbours.
            lazyContent.items.forEach { item -> item() }
        }
    }
}

/**
 * Overlays up to four children in one Box: a back row at the start, a centered title, a close
 * button at the end, and a bottom divider when onBack is set. The title's side padding is computed
 * so it does not run under either button.
 */
@Composable
fun DeviceNavigationBar(
    title: String,
    onClose: (() -> Unit)?,
    closeIconKind: DeviceIconKind,
    backTitle: String?,
    onBack: (() -> Unit)?,
) {
    val density = LocalDensity.current
    // Zero means the back row has not been measured yet. onSizeChanged later writes the real
    // width, which triggers a recomposition that uses it.
    var backButtonWidthPx by remember { mutableIntStateOf(0) }
    // The back case wins over the close case. Note that onBack without backTitle draws no back row
    // but still gets this wider default.
    val defaultSideWidth = when {
        onBack != null -> scaledDeviceLayoutSize(116.dp, 104.dp, 128.dp)
        onClose != null -> scaledDeviceLayoutSize(68.dp, 60.dp, 76.dp)
        else -> deviceTokens.navigationSidePadding
    }
    // Reserve enough horizontal room so the centered title never overlaps the side buttons.
    val titleSideWidth = if (onBack != null && backTitle != null) {
        // On the first composition the width is still 0, so the default stands in until the row
        // reports its size.
        val measuredBackWidth =
            if (backButtonWidthPx > 0) {
                // Converts pixels with the current density; for example, 300 px at density 3
                // becomes 100 dp.
                with(density) { backButtonWidthPx.toDp() }
            } else {
                defaultSideWidth
            }
        // The close box is inset by the side padding and then sized to the hit size, so this is
        // the width it occupies from the right edge.
        val reservedOtherSide = if (onClose != null) {
            deviceTokens.navigationSidePadding + deviceTokens.navigationButtonHitSize
        } else {
            deviceTokens.navigationSidePadding
        }
        // The same padding is applied to both sides, so taking the larger side keeps the title
        // centered on screen. For example, a 100 dp back row and a 60 dp close side give 100 dp
        // plus the small gap on each side.
        maxOf(measuredBackWidth, reservedOtherSide) +
            scaledDeviceLayoutSize(4.dp, 2.dp, 6.dp)
    } else {
        defaultSideWidth
    }
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(
                    scaledDeviceLayoutSize(
                        deviceTokens.navigationHeight,
                        50.dp,
                        deviceTokens.navigationHeight,
                    ),
                )
                .background(deviceGroupedBackground()),
        contentAlignment = Alignment.TopStart,
    ) {
        // The back row exists only when both a handler and a label are given.
        if (onBack != null && backTitle != null) {
            val backTouchPadding = scaledDeviceLayoutSize(10.dp, 8.dp, 10.dp)
            // onSizeChanged comes before padding in the chain, so the reported width includes the
            // padding, which is the full touch area the title must avoid.
            Row(
                modifier =
                    Modifier
                        .align(Alignment.CenterStart)
                        .onSizeChanged { backButtonWidthPx = it.width }
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = onBack)
                        .padding(
                            start = deviceTokens.navigationSidePadding,
                            top = backTouchPadding,
                            end = backTouchPadding,
                            bottom = backTouchPadding,
                        )
                        .semantics {
                            // The spoken label combines a fixed prefix with backTitle, so each
                            // back button announces its own destination.
                            contentDescription = "返回$backTitle"
                            role = Role.Button
                        },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DeviceIcon(
                    DeviceIconKind.ChevronLeft,
                    devicePrimaryText(),
                    scaledDeviceIconSize(
                        deviceTokens.navigationBackIconSize,
                        deviceTokens.navigationBackIconSize,
                        26.dp,
                    ),
                    2.4.dp,
                )
                // Limited to one line and clipped rather than ellipsized, and its width is fed
                // back into the title padding through the measured row.
                Text(
                    backTitle,
                    color = devicePrimaryText(),
                    fontSize = deviceTokens.navigationActionTextSize,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                )
            }
        }
        // The title fills the full width and is then padded equally on both sides, which keeps it
        // centered whatever buttons exist; overlong titles end in an ellipsis.
        Text(
            text = title,
            modifier =
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = titleSideWidth),
            color = devicePrimaryText(),
            fontSize = deviceTokens.navigationTitleTextSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (onClose != null) {
            // The end padding applies before size, which insets the circular hit box from the
            // edge. Clipping before clickable keeps the ripple circular. The test tag is fixed
            // regardless of page.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = deviceTokens.navigationSidePadding)
                        .size(deviceTokens.navigationButtonHitSize)
                        .clip(CircleShape)
                        .clickable(onClick = onClose)
                        .testTag("chatSettingsDeviceCloseButton")
                        .semantics {
                            contentDescription = "关闭设备页面"
                            role = Role.Button
                        },
                contentAlignment = Alignment.Center,
            ) {
                DeviceIcon(
                    closeIconKind,
                    devicePrimaryText(),
                    scaledDeviceIconSize(
                        deviceTokens.navigationIconSize,
                        deviceTokens.navigationIconSize,
                        22.dp,
                    ),
                    2.4.dp,
                )
            }
        }
        // Depends only on onBack, so a page with a back handler but no backTitle still shows the
        // divider.
        if (onBack != null) {
            HorizontalDivider(
                modifier = Modifier.align(Alignment.BottomCenter),
                color = deviceSeparator(),
            )
        }
    }
}

/**
 * The title takes all remaining width through weight, which pushes trailing to the end of the row.
 */
@Composable
fun SectionTitleRow(title: String, trailing: @Composable () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(
                start = scaledDeviceLayoutSize(8.dp, 7.dp, 8.dp),
                end = 0.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SectionTitle(title, Modifier.weight(1f))
        trailing()
    }
}

/**
 * Horizontal padding is appended after the caller's modifier, so a weight or other modifier passed
 * in applies first.
 */
@Composable
fun SectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        modifier =
            modifier.padding(
                horizontal = scaledDeviceLayoutSize(4.dp, 3.dp, 4.dp),
            ),
        color = deviceSecondaryText(),
        fontSize = deviceTokens.sectionTitleTextSize,
        fontWeight = FontWeight.Medium,
    )
}
