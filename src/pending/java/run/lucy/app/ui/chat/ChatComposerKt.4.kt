package run.lucy.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import java.util.Locale
import run.lucy.app.ui.LucyTheme
import run.lucy.app.ui.isLucyDarkTheme

// Theme-aware colour helpers for the chat composer's fills, strokes and placeholder text,
// and the composer preview.

@Suppress("UnusedPrivateMember")
@Composable
private fun composerTertiaryText(): Color = if (isLucyDarkTheme()) {
    Color.White.copy(alpha = 0.42f)
} else {
    Color.Black.copy(alpha = 0.28f)
}

@Composable
private fun composerPlaceholderText(): Color = if (isLucyDarkTheme()) {
    Color.White.copy(alpha = 0.42f)
} else {
    Color.Black.copy(alpha = 0.34f)
}

// In light mode the empty state uses a slate-tinted placeholder instead of the default one
@Composable
private fun composerPlaceholderText(emptyState: Boolean): Color = if (emptyState && !isLucyDarkTheme()) {
    // This empty-state tint applies only in light mode; in dark mode the empty and non-empty
    // placeholders share the same colour.
    Color(0xFF747688).copy(alpha = 0.70f)
} else {
    composerPlaceholderText()
}

@Composable
private fun composerSecondaryControlFill(): Color = if (isLucyDarkTheme()) {
    Color.White.copy(alpha = 0.08f)
} else {
    Color.Black.copy(alpha = 0.045f)
}

@Composable
private fun composerTertiaryControlFill(): Color = if (isLucyDarkTheme()) {
    Color.White.copy(alpha = 0.10f)
} else {
    Color.Black.copy(alpha = 0.06f)
}

@Composable
private fun composerSlashMenuFill(): Color = if (isLucyDarkTheme()) Color(0xE51D1D1F) else Color(0xF4F4F4F5)

@Composable
private fun composerSoftStroke(): Color = if (isLucyDarkTheme()) {
    Color.White.copy(alpha = 0.14f)
} else {
    Color.Black.copy(alpha = 0.07f)
}

@Composable
private fun composerAttachmentRemoveFill(): Color = Color.Black.copy(alpha = if (isLucyDarkTheme()) 0.62f else 0.54f)

@Composable
private fun composerAttachmentRemoveStroke(): Color = Color.White.copy(alpha = 0.82f)

@Composable
private fun composerAttachmentTileFill(kind: String): Color {
    val dark = isLucyDarkTheme()
    // Matching ignores case and uses Locale.ROOT, so "IMAGE" and "Image" both map to the image
    // fill whatever the device locale is; any unknown kind, including an empty string, falls
    // through to the neutral fill.
    return when (kind.lowercase(Locale.ROOT)) {
        "image" -> if (dark) Color(0xFF14342E) else Color(0xFFE9F8F1)
        "video" -> if (dark) Color(0xFF332238) else Color(0xFFF8ECFF)
        "audio" -> if (dark) Color(0xFF342C16) else Color(0xFFFFF6DB)
        else -> if (dark) Color.White.copy(alpha = 0.08f) else Color(0xFFF2F3F5)
    }
}

/**
 * The dark preview background makes the white-on-dark theme colours visible while the preview is
 * open.
 */
@Preview(showBackground = true, backgroundColor = 0xFF050605)
@Composable
private fun ChatComposerPreview() {
    LucyTheme {
        ChatComposer(
            actions = previewAgentActions(),
            onCreateAction = {},
            onEditAction = {},
            onDeleteAction = {},
            canvasPanelVisible = false,
            emptyState = true,
        )
    }
}
