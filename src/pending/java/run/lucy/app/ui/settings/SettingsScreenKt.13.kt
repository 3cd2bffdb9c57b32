/*
 * Renders a text size setting as a header row and a slider row, where the header pairs a fixed
 * label with the title of the size the slider currently points to. The slider position is kept
 * locally as a saveable raw value, so it survives recreation. Each slider change updates that
 * local value and is also passed on to the caller's onTextSizeSelect. When the caller supplies a
 * different preference, a keyed effect overwrites the local value, so the external preference
 * takes over from a locally moved position.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.AppTextSizePreference

/**
 * One medium weight shared by the row label and both sample letters so they render alike.
 */
private val SettingsRowTitleWeight = FontWeight.Medium

// Label with the selected size title, then a slider framed by a small and a large sample "A".
@Composable
private fun AppTextSizeControl(
    preference: AppTextSizePreference,
    onTextSizeSelect: (AppTextSizePreference) -> Unit,
) {
    // Local slider value, reset whenever the selected preference changes.
    var sliderRawValue by rememberSaveable {
        // This initial value is read only on first composition or state restore; later preference
        // changes reach the slider only through the effect below.
        mutableStateOf(preference.rawValue)
    }
    // Recomputed on every recomposition from the local raw value, so the header title and slider
    // follow the local position rather than the caller's preference until the effect syncs them.
    val sliderPreference = AppTextSizePreference.fromRawValue(sliderRawValue)
    // Restarts only when preference differs from the previous composition's value, so passing the
    // same preference again does not undo a locally moved slider.
    LaunchedEffect(preference) {
        sliderRawValue = preference.rawValue
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "字体大小",
                color = getAppearanceMcpOnSurface(),
                fontSize = 15.sp,
                fontWeight = SettingsRowTitleWeight,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            // The weighted spacer takes the free width and pushes the size title to the row's end.
            Spacer(modifier = Modifier.weight(1f))
            // widthIn(min = 34.dp) guarantees the title slot at least 34dp even for short titles.
            Text(
                text = sliderPreference.title,
                color = getAppearanceMcpOnSurfaceVariant(),
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.widthIn(min = 34.dp),
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "A",
                color = getAppearanceMcpOnSurfaceVariant(),
                fontSize = 14.sp,
                fontWeight = SettingsRowTitleWeight,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.width(16.dp))
            // The local value is set before notifying the caller, so the header title updates at
            // once. weight(1f) gives the slider whatever width remains after both letters and the
            // two 16dp spacers, and the test tag lets UI tests find it.
            AppTextSizeSlider(
                preference = sliderPreference,
                onTextSizeSelect = { value ->
                    sliderRawValue = value.rawValue
                    onTextSizeSelect(value)
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("chatSettingsAppTextSizeSlider"),
            )
            Spacer(modifier = Modifier.width(16.dp))
            // This 18sp sample, against the 14sp one before the slider, frames the slider between
            // a small and a large letter.
            Text(
                text = "A",
                color = getAppearanceMcpOnSurfaceVariant(),
                fontSize = 18.sp,
                fontWeight = SettingsRowTitleWeight,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
