package run.lucy.app.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import run.lucy.app.ui.isLucyDarkTheme

/**
 * Text and control colours of the chat surface, read from the current Lucy theme so that they
 * follow its light or dark palette.
 */
internal object LucySurfaceColors {
    val PrimaryText: Color
        @Composable get() = MaterialTheme.colorScheme.onSurface

    val TertiaryText: Color
        @Composable get() = if (isLucyDarkTheme()) Color(0xFF9A9A94) else Color(0xFF7A7A73)

    val InputIcon: Color
        @Composable get() = if (isLucyDarkTheme()) Color(0xFFD8D8D2) else Color(0xFF3A3A36)

    val ButtonSoftBackground: Color
        @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
}
