package run.lucy.app.ui.auth

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties
import run.lucy.app.ui.LucyDesignTokens

/**
 * Shown at first start until the user accepts. It cannot be dismissed by back or an outside tap:
 * the caller stores the acceptance in onAccept and closes the app in onDecline.
 */
@Composable
fun InitialAppLegalConsentDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    val colors = LucyDesignTokens.Auth.colors()
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        containerColor = colors.legalConsentDialogSurface,
        title = { Text("用户协议与隐私政策", color = colors.primaryText) },
        text = {
            Text(
                "使用前请阅读并同意用户协议和隐私政策。同意后即可开始使用；不同意将退出应用。",
                color = colors.secondaryText,
            )
        },
        confirmButton = {
            TextButton(onClick = onAccept) { Text("同意", color = colors.navigationAccent) }
        },
        dismissButton = {
            TextButton(onClick = onDecline) { Text("不同意并退出", color = colors.secondaryText) }
        },
    )
}
