/*
 * Draws the settings appearance page's 56dp top bar: a back chevron on the left and a single-line
 * centered title. A tap on the chevron calls the caller's onBack; the bar keeps no state of its
 * own.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.device.DeviceIcon
import run.lucy.app.ui.device.DeviceIconKind

/**
 * onBack runs only when the chevron's 44dp touch box is tapped, not the title.
 */
@Composable
private fun AppearanceTopBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(appearanceMcpBackground)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The offset shifts the box 8dp left when drawn, but its layout slot stays 44dp wide. Its
        // visible right edge therefore sits 16 + 44 − 8 = 52dp from the bar's left edge.
        Box(
            modifier = Modifier
                .size(44.dp)
                .offset(x = (-8).dp)
                .clickable(onClick = onBack)
                .testTag("chatSettingsAppearanceBackButton")
                .semantics {
                    // The box holds only an icon, so these semantics give screen readers a label
                    // and announce it as a button.
                    contentDescription = "返回外观"
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            DeviceIcon(
                DeviceIconKind.ChevronLeft,
                appearanceMcpOnSurface,
                22.dp,
                2.4.dp,
            )
        }
        // The weight fills the rest of the row. The 36dp end padding plus the row's 16dp padding
        // equals the 52dp taken on the left, so the text centers across the whole bar.
        Text(
            text = "外观",
            modifier = Modifier
                .weight(1f)
                .padding(end = 36.dp),
            color = appearanceMcpOnSurface,
            fontSize = 18.sp,
            fontWeight = SettingsTopBarTitleWeight,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
            maxLines = 1,
        )
    }
}
