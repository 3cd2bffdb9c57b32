/*
 * Renders a full-screen about page as nested columns. A top bar calls onClose from its back
 * control, and the body below it is split in two: a scrollable card of link and version rows, and
 * a compliance footer pinned beneath it. Every link opens through the platform URI handler read
 * once at the top, and the page shows the app version passed in by the caller.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import run.lucy.app.ui.blockPointerPassThrough
import run.lucy.app.ui.device.DeviceIconKind

// App information page: the top bar, links to the legal documents, the version
// label and the compliance footer.
@Composable
private fun AppInfoPage(
    appVersion: String,
    onClose: () -> Unit,
) {
    // Read from the composition once, so every click lambda below reuses the same handler to pass
    // its address to the platform.
    val uriHandler = LocalUriHandler.current

    // The background comes before systemBarsPadding in the chain, so the colour fills the area
    // behind the system bars while the content stays inset from them.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .blockPointerPassThrough()
                .background(getPageBackground())
                .systemBarsPadding()
                .testTag("chatSettingsAppInfoPage"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsDetailTopBar(
            title = "关于脑花",
            tag = "chatSettingsAppInfoBackButton",
            onBack = onClose,
        )
        // weight(1f) gives the body all the height left below the top bar, and its 14dp horizontal
        // padding applies to both the card and the footer.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The second weight(1f) plus verticalScroll makes only this region scroll when content
            // is tall, leaving the footer fixed. Its padding comes after the scroll modifier, so
            // it scrolls with the content.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(top = 10.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SettingsCard(contentPadding = 12.dp) {
                    SettingsServerNavigationRow(
                        title = "用户协议",
                        kind = DeviceIconKind.Document,
                        tag = "chatSettingsAppUserAgreementRow",
                        onClick = {
                            uriHandler.openUri("https://app.example/service.html")
                        },
                    )
                    // Separates the two link rows and is inset 16dp on each side.
                    FormDivider(startIndent = 16.dp, endIndent = 16.dp, thickness = 1.dp)
                    SettingsServerNavigationRow(
                        title = "隐私政策",
                        kind = DeviceIconKind.Shield,
                        tag = "chatSettingsAppPrivacyPolicyRow",
                        onClick = {
                            uriHandler.openUri("https://app.example/privacy_android.html")
                        },
                    )
                    FormDivider(startIndent = 16.dp, endIndent = 16.dp, thickness = 1.dp)
                    // ifBlank makes an empty or whitespace-only version string show a placeholder
                    // label instead of an empty value.
                    FormLabelRow(
                        label = "APP 版本",
                        value = appVersion.ifBlank { "未设置" },
                        tag = "chatSettingsAppVersionRow",
                    )
                }
            }
            // Placed outside the scrolling column, so it stays visible at the bottom with 28dp
            // clearance whatever the card's scroll position.
            AppInfoComplianceFooter(
                modifier = Modifier.padding(bottom = 28.dp),
                onClick = {
                    uriHandler.openUri("https://beian.miit.gov.cn/#/home")
                },
            )
        }
    }
}
