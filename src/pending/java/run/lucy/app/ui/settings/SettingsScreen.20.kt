/*
 * Draws parts of a settings screen that lists model usage records. The first part shows a day
 * heading above a card that holds one row per record, with thin dividers between the rows. The
 * second part is a message block with a title, a body text and an optional retry button. The
 * shadow, card background and outline colours come from getter functions that are called during
 * composition. The two text colours are fixed private constants.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.CephalonModelUsageRecord

/**
 * Internal, so other settings code in this package can share it; the message state's title also
 * uses it.
 */
internal val SettingsRowTitleWeight = FontWeight.SemiBold
private val ModelUsageOnSurface = Color(0xFF191C1E)
private val ModelUsageOnSurfaceVariant = Color(0xFF434656)

/**
 * The caller sets topPadding, so each date section can have its own gap above it, for example a
 * smaller gap for the first section.
 */
@Composable
private fun ModelUsageDateSection(day: String, records: List<CephalonModelUsageRecord>, topPadding: Dp) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = topPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = day,
            modifier = Modifier.padding(bottom = 12.dp),
            color = ModelUsageOnSurfaceVariant,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(elevation = 1.dp, shape = RoundedCornerShape(12.dp), ambientColor = getModelUsageShadow(), spotColor = getModelUsageShadow())
                .clip(RoundedCornerShape(12.dp))
                .background(getModelUsageCardBackground())
                .border(width = 1.dp, color = getModelUsageOutlineVariant().copy(alpha = 0.3f), shape = RoundedCornerShape(12.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            records.forEachIndexed { index, record ->
                ModelUsageRecordRow(record)
                // Dividers go only between rows. With three records, dividers follow indexes 0 and
                // 1 but not 2. An empty list gives an empty bordered card.
                if (index != records.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        thickness = 0.7.dp,
                        color = getModelUsageOutlineVariant().copy(alpha = 0.3f)
                    )
                }
            }
        }
    }
}

/**
 * Leaving action as null hides the button, so the block shows only text.
 */
@Composable
private fun ModelUsageMessageState(title: String, message: String, action: (() -> Unit)? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = ModelUsageOnSurface,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            fontWeight = SettingsRowTitleWeight
        )
        Text(
            text = message,
            color = ModelUsageOnSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        if (action != null) {
            // The label is fixed, and tapping the button calls the action passed in.
            SettingsPillButton(
                text = "重试",
                onClick = action
            )
        }
    }
}
