/*
 * Shows one adopt button for the Cephalon Hermes target and delegates the work to
 * onAdoptCloudDevice. The callback receives a busy setter, a status setter and a
 * CephalonHermesBindingAction that wraps onFinished. Busy and status live in local state, so the
 * button label, its enabled flag, its progress and the message line below all follow whatever the
 * callback reports.
 */
package run.lucy.app.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Cloud adoption: one action hands the busy and status setters to onAdoptCloudDevice; the adopted
 * device finishes the flow through CephalonHermesBindingAction.
 */
@Composable
fun CephalonHermesBindingPage(
    onBack: () -> Unit,
    onClose: (() -> Unit)? = null,
    claimOnly: Boolean = false,
    onAdoptCloudDevice: ((Boolean) -> Unit, (String, Boolean) -> Unit, suspend () -> Boolean) -> Unit,
    onFinished: () -> Unit,
) {
    var busy by remember { mutableStateOf(false) }
    // Null hides the message line; otherwise it holds the text and whether it is an error, which
    // selects the destructive colour.
    var status by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val target = DeviceClaimTarget.CephalonHermes

    // showGrabber follows claimOnly, and onClose and onBack are passed through as given.
    DevicePageScaffold(
        title = target.title,
        testTag = "chatSettingsCephalonHermesBindPage",
        onClose = onClose,
        backTitle = "返回",
        onBack = onBack,
        showGrabber = claimOnly,
    ) {
        item {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = deviceHorizontalPadding),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(DeviceBindingContentSpacing),
            ) {
                // The artwork size is scaled from a 120 dp base through scaledDeviceArtworkSize.
                DeviceTargetArtwork(target, scaledDeviceArtworkSize(120.dp))
                Text(target.title, color = devicePrimaryText(), fontSize = deviceTokens.listTextSize, fontWeight = FontWeight.Bold)
                Text(target.bindingHeroSubtitle, color = deviceSecondaryText(), fontSize = deviceTokens.listCaptionSize, textAlign = TextAlign.Center)
            }
        }
        item {
            Column(Modifier.padding(horizontal = deviceHorizontalPadding)) {
                // While busy, the button is disabled and shows progress, so a second adoption
                // cannot start until the callback sets busy back to false; each tap first clears
                // the previous status message.
                DeviceBlueButton(
                    title = if (busy) "正在领养" else "领养${target.kindLabel}",
                    icon = DeviceIconKind.FaServer,
                    onClick = {
                        status = null
                        onAdoptCloudDevice(
                            { busy = it },
                            { message, isError -> status = message to isError },
                            CephalonHermesBindingAction(onFinished),
                        )
                    },
                    fillMaxWidth = true,
                    enabled = !busy,
                    showsProgress = busy,
                    testTag = "chatSettingsCephalonHermesAdoptButton",
                )
            }
        }
        // Only the latest status reported through the setter is shown, as its own list item after
        // the button.
        status?.let { (message, isError) ->
            item {
                Text(
                    message,
                    modifier = Modifier.padding(horizontal = deviceHorizontalPadding + 4.dp),
                    color = if (isError) deviceDestructive() else deviceSecondaryText(),
                    fontSize = deviceTokens.listCaptionSize,
                )
            }
        }
    }
}
