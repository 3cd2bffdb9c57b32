/*
 * Renders the app logo setting: every AppLogoChoice is laid out in rows of four, the one equal to
 * selectedChoice is marked selected, and a tap only reports its choice through onSelect, so the
 * caller must pass the new choice back in for the selection to move.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.AppLogoChoice
import kotlin.collections.chunked

// App logo chooser: a grid of logo choice buttons, four per row, followed by an
// optional status line.
@Composable
private fun AppLogoChooser(
    selectedChoice: AppLogoChoice,
    status: String?,
    statusIsError: Boolean,
    onSelect: (AppLogoChoice) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("chatSettingsAppLogoChooser"),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // With ten choices, chunked(4) gives rows of 4, 4 and 2, in the enum's declaration order.
        AppLogoChoice.entries.chunked(4).forEach { rowChoices ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowChoices.forEach { logoChoice ->
                    AppLogoChoiceButton(
                        choice = logoChoice,
                        selected = logoChoice == selectedChoice,
                        onClick = { onSelect(logoChoice) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pad a short last row so its buttons keep the same width.
                repeat(4 - rowChoices.size) {
                    // Every row always holds four weight-1 slots, so each button takes a quarter
                    // of the width left after the three 8dp gaps.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
    // Shown only for a non-null status; an empty string still adds the 10dp gap.
    if (status != null) {
        Spacer(modifier = Modifier.height(10.dp))
        // Error status uses the destructive color, otherwise the muted on-surface variant.
        Text(
            text = status,
            color = if (statusIsError) getDestructiveColor() else getAppearanceMcpOnSurfaceVariant(),
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}
