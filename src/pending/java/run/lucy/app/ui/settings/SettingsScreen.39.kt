/*
 * Builds an inline logout confirmation prompt with two buttons that forward to caller callbacks,
 * and masks a phone number for display.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own, so hiding the prompt after either choice is left to the onCancel and
 * onConfirm callbacks.
 */
@Composable
private fun InlineLogoutConfirmation(
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(
            text = "退出当前账号？",
            color = primaryText,
            fontSize = 15.sp,
            fontWeight = SettingsRowTitleWeight,
        )
        Spacer(Modifier.height(14.dp))
        // Both buttons take weight 1f, so they split the row evenly after the 10dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Test tags let UI tests find each button.
            SettingsDialogActionButton(
                label = "取消",
                tone = SettingsButtonTone.Neutral,
                onClick = onCancel,
                modifier = Modifier
                    .weight(1f)
                    .testTag("chatProfileCancelLogoutButton"),
            )
            SettingsDialogActionButton(
                label = "确认退出",
                tone = SettingsButtonTone.Destructive,
                onClick = onConfirm,
                modifier = Modifier
                    .weight(1f)
                    .testTag("chatProfileConfirmLogoutButton"),
            )
        }
    }
}

// Keeps the first three and last two of the last 11 digits and masks the rest.
private fun maskPhone(phone: String): String {
    // Spaces, plus signs and dashes are dropped before digits are counted, so a country code in
    // front of 11 digits is cut off.
    val digits = phone.filter { it.isDigit() }.takeLast(11)
    if (digits.isEmpty()) return ""
    // With five or fewer digits nothing would be left between prefix and suffix, so every digit is
    // masked.
    if (digits.length <= 5) return "*".repeat(digits.length)
    val prefix = digits.take(3)
    val suffix = digits.takeLast(2)
    // Example: "13812345678" has 6 hidden digits and becomes "138******78". Length here is always
    // 6 to 11, so the clamp never changes the count.
    val hiddenCount = (digits.length - prefix.length - suffix.length).coerceIn(1, 6)
    return prefix + "*".repeat(hiddenCount) + suffix
}
