/*
 * Builds a fixed-height settings row that shows a title and a value, choosing a side-by-side or
 * stacked layout from the width it is given. Both layouts share the same text styling, with the
 * value in a monospace face, and the whole row reports one combined accessibility description.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Form row that puts the title beside the value, or stacks them when the row is narrow.
@Composable
private fun FormLabelRow(
    title: String,
    value: String,
    testTag: String? = null,
) {
    // BoxWithConstraints measures the width left after the horizontal padding, so the breakpoint
    // test uses the content area. The height is the same in both layouts, and the test tag is
    // attached only when one is given.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(SettingsRowHeight)
                .padding(horizontal = SettingsRowHorizontalPadding)
                .let { modifier ->
                    if (testTag == null) modifier else modifier.testTag(testTag)
                }.semantics(mergeDescendants = false) {
                    // The description joins title and value with a full-width colon, so title Port
                    // and value 8080 give Port：8080. mergeDescendants = false leaves the child
                    // texts as their own semantics nodes.
                    contentDescription = "$title：$value"
                },
    ) {
        // The comparison is strict, so a width exactly equal to the breakpoint still takes the
        // side-by-side Row.
        if (maxWidth < SettingsValueStackBreakpoint) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                SingleLineFittedText(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    size = SettingsRowTitleSize,
                    weight = SettingsRowTitleWeight,
                    color = primaryText,
                    minSize = SettingsFittedDenseTextMinSize,
                    singleLine = true,
                )
                // A 3 dp gap separates the stacked title from the value, and both span the full
                // width, aligned to the start.
                Spacer(modifier = Modifier.height(3.dp))
                SingleLineFittedText(
                    text = value,
                    modifier = Modifier.fillMaxWidth(),
                    size = SettingsRowDetailSize,
                    family = FontFamily.Monospace,
                    color = secondaryText.copy(alpha = 0.75f),
                    lineHeight = 16.sp,
                    minSize = SettingsFittedDenseTextMinSize,
                    singleLine = true,
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The space left after the 12 dp spacer is split 0.8 : 1.8. With 272 dp of content
                // width, the title gets 80 dp and the value gets 180 dp.
                SingleLineFittedText(
                    text = title,
                    modifier = Modifier.weight(0.8f),
                    size = SettingsRowTitleSize,
                    weight = SettingsRowTitleWeight,
                    color = primaryText,
                    minSize = SettingsFittedDenseTextMinSize,
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The value is end-aligned, so it sits against the trailing edge of its weighted
                // slot.
                SingleLineFittedText(
                    text = value,
                    modifier = Modifier.weight(1.8f),
                    size = SettingsRowDetailSize,
                    family = FontFamily.Monospace,
                    color = secondaryText.copy(alpha = 0.75f),
                    textAlign = TextAlign.End,
                    lineHeight = 16.sp,
                    minSize = SettingsFittedDenseTextMinSize,
                    singleLine = true,
                )
            }
        }
    }
}
