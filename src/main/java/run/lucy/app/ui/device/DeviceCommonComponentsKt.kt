/*
 * Draws a labelled, single-line text input for the device screens, with a caption above a rounded,
 * bordered box. The caller owns the text: it passes the current value in and gets every edit back
 * through the callback. The colours and sizes come from the shared device theme helpers, and they
 * switch between an enabled and a disabled look.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CustomModelField(
  title: String,
  placeholder: String,
  value: String,
  onValueChange: (String) -> Unit,
  isSecure: Boolean = false,
  enabled: Boolean = true,
) {
  // This may be null when no software keyboard controller is present, so the Done action uses a
  // safe call and then does nothing.
  val keyboard = LocalSoftwareKeyboardController.current
  Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
    Text(
      text = title,
      color = deviceSecondaryText(),
      fontSize = deviceTokens.listCaption2Size,
      fontWeight = FontWeight.SemiBold,
    )
    // The text turns grey when the field is disabled, and the background below switches to the
    // disabled fill at the same time.
    val textColor = if (enabled) devicePrimaryText() else deviceSecondaryText()
    // The field keeps no text of its own, so if the caller does not feed the new value back,
    // typing shows no change. With isSecure set, only the display is masked; onValueChange still
    // gets the plain text.
    BasicTextField(
      value = value,
      onValueChange = onValueChange,
      enabled = enabled,
      singleLine = true,
      textStyle = TextStyle(
        color = textColor,
        fontSize = deviceTokens.listCaptionSize,
        lineHeight = 18.sp,
        fontWeight = FontWeight.Normal,
      ),
      visualTransformation = if (isSecure) PasswordVisualTransformation() else VisualTransformation.None,
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
      keyboardActions = KeyboardActions(onDone = { keyboard?.hide() }),
      cursorBrush = SolidColor(deviceAccent()),
      modifier = Modifier
        .fillMaxWidth()
        .height(scaledDeviceLayoutSize(deviceTokens.modelFieldHeight, minimum = 44.dp, maximum = 50.dp)),
      decorationBox = { inner ->
        Box(
          modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) deviceGroupedBackground() else deviceDisabledFill())
            .border(1.dp, deviceTokens.colors().cardStroke, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
          contentAlignment = Alignment.CenterStart,
        ) {
          // Placeholder shown only while the field is empty
          if (value.isEmpty()) {
            // The placeholder is drawn in the same Box as the editable text, underneath it. The
            // check reads the value parameter, so the placeholder disappears as soon as the
            // caller's value holds any text.
            Text(
              text = placeholder,
              color = deviceSecondaryText().copy(alpha = 0.45f),
              fontSize = deviceTokens.listCaptionSize,
              lineHeight = 18.sp,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              softWrap = false,
            )
          }
          // inner() draws the real editable text. It sits in a full-width Box so it stays aligned
          // to the start and overlaps the placeholder.
          Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            inner()
          }
        }
      },
    )
  }
}
