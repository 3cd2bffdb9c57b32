package run.lucy.app.ui.settings

import androidx.compose.runtime.compositionLocalOf

// Scale factor for icons in the settings screens; unscaled by default.
internal val LocalSettingsIconScale = compositionLocalOf { 1f }
