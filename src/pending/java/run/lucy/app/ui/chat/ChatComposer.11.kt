package run.lucy.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import run.lucy.app.ui.isLucyDarkTheme

@Composable
private fun ComposerMaterialIcon(
    type: ComposerIconType,
    canvasSize: Dp,
    symbolSize: Dp,
    strokeWidth: Dp,
    tint: Color,
) {
    // The icon is centered in a canvas that can be larger than the symbol, so callers can set hit
    // or layout size apart from glyph size.
    Box(
        modifier = Modifier.size(canvasSize),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null, so screen readers skip this icon; the enclosing control has
        // to supply any label.
        Icon(
            imageVector = composerMaterialIconVector(type),
            contentDescription = null,
            modifier = Modifier.size(symbolSize),
            tint = tint,
        )
    }
}

/**
 * The when is exhaustive with no else, so adding a ComposerIconType value fails to compile until
 * it is mapped here.
 */
private fun composerMaterialIconVector(type: ComposerIconType): ImageVector = when (type) {
    ComposerIconType.Plus -> Icons.Outlined.Add
    ComposerIconType.ArrowUp -> Icons.Outlined.ArrowUpward
    ComposerIconType.Expand -> Icons.Outlined.OpenInFull
    ComposerIconType.Close -> Icons.Outlined.Close
    ComposerIconType.Retry -> Icons.Outlined.Refresh
    ComposerIconType.Document -> Icons.Outlined.Description
    ComposerIconType.Image -> Icons.Outlined.Image
    ComposerIconType.Video -> Icons.Outlined.Videocam
    ComposerIconType.Waveform -> Icons.Outlined.GraphicEq
    ComposerIconType.Camera -> Icons.Outlined.CameraAlt
    ComposerIconType.Mic -> Icons.Outlined.Mic
    ComposerIconType.Stop -> Icons.Outlined.Stop
}

@Composable
private fun composerMainSurfaceFill(emptyState: Boolean = false): Color {
    // Dark theme is checked first, so emptyState changes the fill only in light theme; dark theme
    // always gets black.
    return when {
        isLucyDarkTheme() -> Color.Black
        // 0xFFFFFFFF is opaque white, the same color as the else branch, so in light theme
        // emptyState leaves this fill unchanged.
        emptyState -> Color(0xFFFFFFFF)
        else -> Color.White
    }
}

@Composable
private fun composerFullscreenBackground(): Color = if (isLucyDarkTheme()) Color(0xFF111113) else Color(0xFFF2F2F7)

@Composable
private fun composerCardFill(emptyState: Boolean = false): Color = when {
    // Dark card fills are translucent white over the surface behind them: 0.10 alpha when empty,
    // 0.18 otherwise.
    isLucyDarkTheme() -> if (emptyState) Color.White.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.18f)
    // In light theme the empty-state card is fully opaque, while the normal card is 0.34 white and
    // shows what is behind it.
    emptyState -> Color.White
    else -> Color.White.copy(alpha = 0.34f)
}

@Composable
private fun composerFocusedInputFill(emptyState: Boolean = false): Color = when {
    isLucyDarkTheme() -> Color.White.copy(alpha = 0.12f)
    emptyState -> Color.White
    else -> Color.White.copy(alpha = 0.20f)
}

@Composable
private fun composerCardStroke(emptyState: Boolean = false): Color = when {
    // In dark theme the stroke alpha differs only slightly, 0.14 when empty versus 0.16 otherwise.
    isLucyDarkTheme() -> Color.White.copy(alpha = if (emptyState) 0.14f else 0.16f)
    emptyState -> Color(0xFFC4C5D9).copy(alpha = 0.5f)
    else -> Color.Black.copy(alpha = 0.1f)
}

@Composable
private fun composerCardShadow(emptyState: Boolean = false): Color = when {
    isLucyDarkTheme() -> Color.Black.copy(alpha = if (emptyState) 0.10f else 0.22f)
    emptyState -> Color.Black.copy(alpha = 0.06f)
    else -> Color.Black.copy(alpha = 0.10f)
}

/**
 * The prominent fill and prominent foreground swap black and white by theme, so foreground always
 * contrasts with fill.
 */
@Composable
private fun composerProminentFill(): Color = if (isLucyDarkTheme()) Color.White else Color.Black

@Composable
private fun composerProminentForeground(): Color = if (isLucyDarkTheme()) Color.Black else Color.White

@Composable
private fun composerFusedIconForeground(emptyState: Boolean = false): Color = when {
    isLucyDarkTheme() -> Color.White.copy(alpha = 0.92f)
    emptyState -> Color(0xFF434656)
    else -> Color.Black.copy(alpha = 0.86f)
}

@Composable
private fun composerMediaIconForeground(emptyState: Boolean = false): Color = when {
    isLucyDarkTheme() -> Color(0xFFCFCFD2)
    emptyState -> Color(0xFF434656)
    else -> Color.Black
}

/**
 * The recording fill ignores the theme and is the same red in light and dark.
 */
@Composable
private fun composerRecordingFill(): Color = Color(0xFFFF3B30)

@Composable
private fun composerPrimaryText(): Color = if (isLucyDarkTheme()) Color.White.copy(alpha = 0.96f) else Color(0xFF191C1E)

@Composable
private fun composerSecondaryText(): Color = if (isLucyDarkTheme()) Color.White.copy(alpha = 0.62f) else Color.Black.copy(alpha = 0.5f)
