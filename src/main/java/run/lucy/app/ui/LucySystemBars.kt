/*
 * Sets the activity window's status and navigation bar colors and icon appearance from Compose,
 * then restores the earlier values when the effect leaves composition. The composable finds the
 * hosting activity by unwrapping the view's context. A keyed DisposableEffect then saves the
 * window's prior state before writing the new one, so each dispose undoes exactly its own writes.
 */
package run.lucy.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun LucySystemBarsEffect(
    statusBarColor: Color,
    navigationBarColor: Color = statusBarColor,
    useDarkStatusBarIcons: Boolean = statusBarColor.luminance() > 0.5f,
    useDarkNavigationBarIcons: Boolean = navigationBarColor.luminance() > 0.5f,
) {
    val view = LocalView.current
    val activity = remember(view) { view.context.findActivity() }

    // Because every input is a key, any change disposes the old effect, which restores the saved
    // values, before the new ones are applied.
    DisposableEffect(
        activity,
        statusBarColor,
        navigationBarColor,
        useDarkStatusBarIcons,
        useDarkNavigationBarIcons,
    ) {
        val window = activity?.window
        // Without an activity there is no window to change, so disposal does nothing.
        if (window == null) {
            onDispose {}
        } else {
            val previousStatusBarColor = window.statusBarColor
            val previousNavigationBarColor = window.navigationBarColor
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            val previousLightStatusBars = insetsController.isAppearanceLightStatusBars
            val previousLightNavigationBars = insetsController.isAppearanceLightNavigationBars
            window.statusBarColor = statusBarColor.toArgb()
            window.navigationBarColor = navigationBarColor.toArgb()
            insetsController.isAppearanceLightStatusBars = useDarkStatusBarIcons
            insetsController.isAppearanceLightNavigationBars = useDarkNavigationBarIcons

            onDispose {
                window.statusBarColor = previousStatusBarColor
                window.navigationBarColor = previousNavigationBarColor
                insetsController.isAppearanceLightStatusBars = previousLightStatusBars
                insetsController.isAppearanceLightNavigationBars = previousLightNavigationBars
            }
        }
    }
}

private fun Context.findActivity(): Activity? {
    var current: Context = this
    // Walks down through wrapper contexts to the first Activity; a context that is not a wrapper
    // ends the walk with null.
    while (true) {
        when (current) {
            is Activity -> return current
            is ContextWrapper -> current = current.baseContext
            else -> return null
        }
    }
}
