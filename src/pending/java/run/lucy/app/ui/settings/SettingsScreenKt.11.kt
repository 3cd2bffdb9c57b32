/*
 * Builds two private pieces of the settings screen in Compose: a centered compliance footer and a
 * titled section wrapper. The footer shows a tappable record-number link above a short notice
 * line. It does no navigation itself and only runs the caller's onOpenIcpRecord callback when the
 * link is tapped. The section wrapper lays out a header row with an optional right-aligned
 * trailing label, then passes its content lambda to AppearanceCard. Colors come from theme getter
 * functions that are called during composition.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal, so other files in this module can share this weight; the footer link reuses it here.
 */
internal val SettingsRowTitleWeight = FontWeight.W500

/**
 * Private to this file and used only for the AppearanceSection header title.
 */
private val SettingsSectionTitleWeight = FontWeight.SemiBold

@Composable
private fun AppInfoComplianceFooter(
    modifier: Modifier = Modifier,
    onOpenIcpRecord: () -> Unit
) {
    // The testTag and contentDescription give UI tests and screen readers one handle on the whole
    // footer, and spacedBy puts a 6dp gap between its two lines.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 0.dp)
            .testTag("chatSettingsAppComplianceFooter")
            .semantics { contentDescription = "关于脑花合规信息" },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Modifier order matters here. Clip comes before clickable so the ripple stays inside the
        // 8dp rounded shape. Padding comes after clickable so the 8x4dp padding counts as part of
        // the touch target.
        Text(
            text = "ICP备00000000号-1",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onOpenIcpRecord)
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .testTag("chatSettingsAppIcpRecordLink")
                .semantics {
                    // Together with Role.Button, this description makes accessibility services
                    // announce the underlined text as a button rather than plain text.
                    contentDescription = "打开 ICP 备案信息"
                    role = Role.Button
                },
            color = getSecondaryText(),
            fontSize = 13.sp,
            fontWeight = SettingsRowTitleWeight,
            textDecoration = TextDecoration.Underline,
            lineHeight = 18.sp
        )
        // The notice has no click handler, and centered alignment keeps wrapped lines balanced
        // under the link.
        Text(
            text = "内容由AI生成，请仔细甄别，并合法使用",
            color = getSecondaryText(),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
    }
}

@Composable
private fun AppearanceSection(
    title: String,
    trailing: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title takes only its own width, so when there is no trailing label it stays at
            // the start of the row.
            Text(
                text = title,
                color = getAppearanceMcpOnSurfaceVariant(),
                fontSize = 14.sp,
                fontWeight = SettingsSectionTitleWeight,
                lineHeight = 20.sp
            )
            // The weighted Spacer fills the leftover width only when a trailing label exists,
            // which pushes that label to the end edge.
            if (trailing != null) {
                Spacer(modifier = Modifier.weight(1f))
                // With one line, no soft wrap and ellipsis overflow, a long trailing value is cut
                // short instead of making the header taller.
                Text(
                    text = trailing,
                    color = getAppearanceMcpOnSurfaceVariant(),
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    lineHeight = 18.sp
                )
            }
        }
        // This fixed 8dp gap separates the header row from the card below it.
        Spacer(Modifier.height(8.dp))
        AppearanceCard(content = content)
    }
}
