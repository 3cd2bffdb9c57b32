/*
 * Renders the settings picker that chooses system, dark or light appearance. One composable lays
 * out three equal-width segments in a fixed order and styles each by whether it equals the current
 * preference. Private helpers map each preference to its label, subtitle and test tag. The control
 * keeps no state: a tap only reports the option through onSelect, so the caller must pass the new
 * preference back in before the highlight moves.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.AppAppearancePreference

// Segmented control that picks the app appearance; the selected option is raised and highlighted.
@Composable
private fun AppearanceModeSegmentedControl(
    preference: AppAppearancePreference,
    onSelect: (AppAppearancePreference) -> Unit,
) {
    // Clipping before the background and then padding 4dp inside gives a rounded track with the
    // segments inset from its edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(appearanceMcpSurfaceContainerLow)
            .padding(4.dp)
            .testTag("chatSettingsAppearanceModePicker"),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This list fixes the left-to-right order on screen; the order of the when branches below
        // has no effect on layout.
        listOf(
            AppAppearancePreference.System,
            AppAppearancePreference.Dark,
            AppAppearancePreference.Light,
        ).forEach { option ->
            val selected = option == preference
            // weight(1f) gives each segment an equal third of the width. Only the selected segment
            // gets 1dp elevation and a fill, and clickable comes before the padding, so the whole
            // padded area responds to taps.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .shadow(
                        elevation = if (selected) 1.dp else 0.dp,
                        shape = RoundedCornerShape(6.dp),
                        ambientColor = appearanceMcpShadow,
                        spotColor = appearanceMcpShadow,
                    )
                    .background(if (selected) appearanceMcpSelectedControl else Color.Transparent)
                    .clickable { onSelect(option) }
                    .padding(vertical = 8.dp)
                    .testTag(appearanceOptionTestTag(option)),
            ) {
                // maxLines = 1 keeps a label on one line in a narrow segment.
                Text(
                    text = appearanceSegmentTitle(option),
                    color = if (selected) appearanceMcpOnSurface else appearanceMcpOnSurfaceVariant,
                    fontSize = 15.sp,
                    fontWeight = if (selected) SettingsSelectedControlWeight else SettingsUnselectedControlWeight,
                    lineHeight = 22.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The when has no else branch, so a new preference value will not compile until it is given a
 * label here.
 */
private fun appearanceSegmentTitle(preference: AppAppearancePreference): String = when (preference) {
    AppAppearancePreference.System -> "系统"
    AppAppearancePreference.Light -> "浅色"
    AppAppearancePreference.Dark -> "深色"
}

private fun appearancePreferenceSubtitle(preference: AppAppearancePreference): String = when (preference) {
    AppAppearancePreference.System -> "自动跟随手机当前的深浅色外观"
    AppAppearancePreference.Light -> "始终使用更明亮的浅色外观"
    AppAppearancePreference.Dark -> "始终使用更沉稳的深色外观"
}

/**
 * UI tests find each segment by these tags, so each tag must stay unique and unchanged.
 */
private fun appearanceOptionTestTag(preference: AppAppearancePreference): String = when (preference) {
    AppAppearancePreference.System -> "chatSettingsAppearanceOptionSystem"
    AppAppearancePreference.Light -> "chatSettingsAppearanceOptionLight"
    AppAppearancePreference.Dark -> "chatSettingsAppearanceOptionDark"
}
