/*
 * Lays out two single-line settings rows that share one shape: a full-width Row at least
 * SettingsRowHeight tall, with 16dp horizontal and 13dp vertical padding and a 12dp gap between
 * two equal halves. ClosureInfoRow shows a title and a read-only value, both through
 * SingleLineFittedText, so long text shrinks within set bounds instead of wrapping.
 * ClosureAreaCodeRow keeps the same title half but puts an editable single-line field in the value
 * half. The caller owns that field's text: each edit goes out through onAreaCodeChange and is
 * shown only once it comes back as areaCode.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file holds one part of the settings screen's private settings-row composables:
// a title-and-value row and an area-code row with an editable field.
// Declared elsewhere in this file and used here:
// SettingsRowHeight, SettingsRowTitleSize, SettingsRowDetailSize,
// SettingsFittedDenseTextMinSize, SettingsRowTitleWeight
// @Composable fun getPrimaryText(): Color
// @Composable fun getSecondaryText(): Color
// @Composable fun getAccentBlue(): Color
// @Composable private fun SingleLineFittedText(text: String, size: TextUnit, color: Color, modifier: Modifier, fontWeight: FontWeight?, family: FontFamily?, textAlign: TextAlign?, maxSize: TextUnit, minSize: TextUnit, dense: Boolean)

@Composable
private fun ClosureInfoRow(
    title: String,
    value: String,
) {
    // Both children take weight 1f, so the width left after the 12dp gap is split evenly and a
    // long title cannot push the value out of the row.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = SettingsRowHeight).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title may shrink toward SettingsFittedDenseTextMinSize and never grows past 22sp,
        // which keeps it on one line.
        SingleLineFittedText(
            text = title,
            size = SettingsRowTitleSize,
            color = getPrimaryText(),
            modifier = Modifier.weight(1f),
            fontWeight = SettingsRowTitleWeight,
            maxSize = 22.sp,
            minSize = SettingsFittedDenseTextMinSize,
        )
        // TextAlign.End pins the value to the trailing edge, and dense = true with a lower 20sp
        // cap sets it apart from the title.
        SingleLineFittedText(
            text = value,
            size = SettingsRowDetailSize,
            color = getSecondaryText(),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            maxSize = 20.sp,
            minSize = SettingsFittedDenseTextMinSize,
            dense = true,
        )
    }
}

/**
 * The field is controlled, so a caller that ignores onAreaCodeChange leaves the shown text
 * unchanged, and when enabled is false it takes no input.
 */
@Composable
private fun ClosureAreaCodeRow(
    areaCode: String,
    enabled: Boolean,
    onAreaCodeChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = SettingsRowHeight).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SingleLineFittedText(
            text = "地区区号",
            size = SettingsRowTitleSize,
            color = getPrimaryText(),
            modifier = Modifier.weight(1f),
            fontWeight = SettingsRowTitleWeight,
            maxSize = 22.sp,
            minSize = SettingsFittedDenseTextMinSize,
        )
        // The field uses the same detail size and end alignment as the value in ClosureInfoRow, so
        // both rows line up. Its 20sp lineHeight matches the placeholder, so the row does not move
        // when the placeholder gives way to typed text.
        BasicTextField(
            value = areaCode,
            onValueChange = onAreaCodeChange,
            modifier = Modifier
                .weight(1f)
                .testTag("chatSettingsAccountClosureAreaCodeField"),
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(
                color = getPrimaryText(),
                fontSize = SettingsRowDetailSize,
                textAlign = TextAlign.End,
                lineHeight = 20.sp,
            ),
            cursorBrush = SolidColor(getAccentBlue()),
            decorationBox = { innerTextField ->
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    // Placeholder shown while no area code has been entered
                    if (areaCode.isEmpty()) {
                        // The placeholder is dimmed to 45% of the secondary colour so it reads as
                        // a hint rather than entered text.
                        Text(
                            text = "+86",
                            color = getSecondaryText().copy(alpha = 0.45f),
                            fontSize = SettingsRowDetailSize,
                            textAlign = TextAlign.End,
                            lineHeight = 20.sp,
                        )
                    }
                    // This call must run on every path, or the typed text and cursor are never
                    // drawn; placing it after the placeholder stacks both in the same end-aligned
                    // box.
                    innerTextField()
                }
            },
        )
    }
}
