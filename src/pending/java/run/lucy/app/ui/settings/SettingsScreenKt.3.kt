/*
 * Draws two rows of the account-closure flow in settings: a tappable row that requests a
 * verification code, and a single-line field where the code is typed. Both rows use
 * SettingsRowHeight and the same 16/13 dp padding, so they line up with each other. The caller
 * owns all the state. It passes in the busy, sending and send-allowed flags and the current code,
 * and it gets taps and edits back through callbacks, so neither row keeps input between
 * recompositions.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tapping works only when isBusy is false and canSend is true. For example, isBusy=false with
 * canSend=true enables the row, and turning either flag the other way disables it.
 */
@Composable
private fun ClosureSendCodeRow(
    isBusy: Boolean,
    isSending: Boolean,
    canSend: Boolean,
    onClick: () -> Unit
) {
    // The dimmed colour uses the same condition as the clickable enabled flag, so the row looks
    // disabled exactly when taps are ignored. isSending on its own does not dim the text.
    val textColor = if (isBusy || !canSend) getSecondaryText().copy(alpha = 0.55f) else getAccentBlue()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = SettingsRowHeight)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = !isBusy && canSend, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp)
            .testTag("chatSettingsSendAccountClosureCodeButton")
            .semantics(mergeDescendants = false) {
                // The accessibility label stays on the idle wording even while the visible text
                // switches to the sending label.
                contentDescription = "发送注销验证码"
                role = Role.Button
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label the space left over beside the spinner, which keeps the
        // spinner at the end of the row.
        SingleLineFittedText(
            text = if (isSending) "发送中" else "发送注销验证码",
            maxFontSize = SettingsRowTitleSize,
            color = textColor,
            modifier = Modifier.weight(1f),
            fontWeight = SettingsRowTitleWeight,
            lineHeight = 22.sp,
            minFontSize = SettingsFittedDenseTextMinSize
        )
        // The spinner depends only on isSending, not on isBusy or canSend.
        if (isSending) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 1.8.dp,
                color = getAccentBlue()
            )
        }
    }
}

/**
 * The field is fully controlled and shows only `code`. onCodeChange must write the new text back,
 * or typed characters will not appear.
 */
@Composable
private fun ClosureCodeInputRow(
    code: String,
    enabled: Boolean,
    onCodeChange: (String) -> Unit
) {
    BasicTextField(
        value = code,
        onValueChange = onCodeChange,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(color = getPrimaryText(), fontSize = SettingsRowTitleSize, lineHeight = 22.sp),
        cursorBrush = SolidColor(getAccentBlue()),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = SettingsRowHeight)
            .padding(horizontal = 16.dp, vertical = 13.dp)
            .testTag("chatSettingsAccountClosureCodeField"),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                // Placeholder shown while no code has been typed
                if (code.isEmpty()) {
                    // The placeholder uses the field's font size and line height, so the hint
                    // lines up with typed text.
                    Text(
                        text = "6 位验证码",
                        color = getSecondaryText().copy(alpha = 0.45f),
                        fontSize = SettingsRowTitleSize,
                        lineHeight = 22.sp
                    )
                }
                // innerTextField is drawn after the placeholder, so it sits on top inside the Box.
                innerTextField()
            }
        }
    )
}
