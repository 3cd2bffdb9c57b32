/*
 * Renders the appearance settings page as one full-screen composable that the caller drives
 * through current values and callbacks. Display mode and text size are shown straight from the
 * passed values. The reply style is mirrored in a saveable local copy, so a tap shows at once and
 * survives recreation. A logo change runs through a callback that later reports a message back,
 * and the card shows an applying state meanwhile.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.AppAppearancePreference
import run.lucy.app.AppLogoChoice
import run.lucy.app.AppTextSizePreference
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.ui.blockPointerPassThrough

// Appearance settings screen: display mode, app logo, reply style, text size and preview.
@Composable
private fun AppearancePage(
    preference: AppAppearancePreference,
    appLogoChoice: AppLogoChoice,
    appTextSizePreference: AppTextSizePreference,
    appRenderStyle: ChatMarkdownRenderStyle,
    onClose: () -> Unit,
    onSelect: (AppAppearancePreference) -> Unit,
    onAppLogoSelect: (AppLogoChoice, (String?, Boolean) -> Unit) -> Unit,
    onAppTextSizeSelect: (AppTextSizePreference) -> Unit,
    onRenderStyleSelect: (ChatMarkdownRenderStyle) -> Unit,
) {
    // Holds the message the logo callback reports back; it is cleared on each new tap so an old
    // result is not shown while a new apply runs.
    var iconMessage by remember { mutableStateOf<String?>(null) }
    // True from the tap until the logo callback calls its completion; because it uses plain
    // remember, it resets to false if the page is recreated mid-apply.
    var iconApplying by remember { mutableStateOf(false) }
    // Keeps the style's storage value rather than the enum so rememberSaveable can restore it; it
    // is seeded from appRenderStyle only on first composition.
    var activeRenderStyleValue by rememberSaveable { mutableStateOf(appRenderStyle.storageValue) }
    val activeRenderStyle = ChatMarkdownRenderStyle.fromStorageValue(activeRenderStyleValue)

    // Keep the locally shown style in sync when the selected style changes from outside.
    LaunchedEffect(appRenderStyle) {
        activeRenderStyleValue = appRenderStyle.storageValue
    }

    // The background is applied before systemBarsPadding, so the page colour fills behind the
    // system bars while the content stays inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .blockPointerPassThrough()
            .background(appearanceMcpBackground)
            .systemBarsPadding()
    ) {
        AppearanceTopBar(onClose)
        // weight(1f) gives the scrolling area all the height left below the top bar, so the bar
        // stays fixed while the sections scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                AppearanceSection("显示模式") {
                    AppearanceModeSegmentedControl(preference, onSelect)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = appearancePreferenceSubtitle(preference),
                        color = appearanceMcpOnSurfaceVariant,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                AppearanceSection("App Logo", appLogoChoice.title) {
                    AppLogoOptionCard(
                        choice = appLogoChoice,
                        applying = iconApplying,
                        message = iconMessage,
                        onClick = {
                            iconMessage = null
                            iconApplying = true
                            onAppLogoSelect(appLogoChoice) { message, _ ->
                                iconMessage = message
                                // This runs whenever the caller invokes the completion, and it is
                                // the only place the card leaves its applying state.
                                iconApplying = false
                            }
                        },
                    )
                }
                AppearanceSection("回答样式") {
                    // Writes the local copy before notifying the caller, so the choice shows
                    // before appRenderStyle changes; when it does change, the effect above writes
                    // the same value again.
                    AppRenderStyleControl(
                        preference = activeRenderStyle,
                        onSelect = { selected ->
                            activeRenderStyleValue = selected.storageValue
                            onRenderStyleSelect(selected)
                        },
                    )
                }
                AppearanceSection("字体大小") {
                    AppTextSizeControl(appTextSizePreference, onAppTextSizeSelect)
                }
                AppearanceSection("预览") {
                    // The preview reads the same local style as the control above, and it also
                    // receives onAppTextSizeSelect.
                    AppTextSizePreview(appTextSizePreference, activeRenderStyle, onAppTextSizeSelect)
                }
            }
        }
    }
}
