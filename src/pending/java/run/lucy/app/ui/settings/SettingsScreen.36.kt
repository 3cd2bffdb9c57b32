/*
 * Builds parts of the settings screen in Compose: the saved-account list with an add-account row,
 * a row for one archived thread with restore and delete buttons, and a table of preview sizes for
 * each markdown render style. The composables keep no state of their own. Every action goes out
 * through callbacks from the caller, so switching, logging out, restoring and deleting are all
 * carried out there.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ChatMarkdownRenderStyle
import run.lucy.app.SavedCephalonAccount
import run.lucy.app.ui.device.DeviceIconKind

@Composable
private fun SavedAccountRows(
    savedAccounts: List<SavedCephalonAccount>,
    onRequestSwitchAccount: (SavedCephalonAccount) -> Unit,
    onLogoutSavedAccount: (String) -> Unit,
    onRequestCurrentAccountLogout: () -> Unit,
    onAddAccount: () -> Unit,
) {
    // The add row's minimum height is scaled from a base constant by scaledSettingsTextRowHeight,
    // and is worked out once before the column is laid out.
    val addRowHeight = scaledSettingsTextRowHeight(SavedAccountAddRowBaseHeight)

    Column {
        // An empty list shows only placeholder text, but the add-account row below is drawn in
        // both cases, so an account can always be added.
        if (savedAccounts.isEmpty()) {
            Text(
                text = "暂无已保存账号",
                color = getSecondaryText(),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        } else {
            savedAccounts.forEach { account ->
                SavedAccountSwipeRow(
                    account = account,
                    onSwitch = if (account.isCurrent) null else ({
                        onRequestSwitchAccount(account)
                    }),
                    onLogout = if (account.isCurrent) onRequestCurrentAccountLogout else ({
                        onLogoutSavedAccount(account.id)
                    }),
                )
                // A divider follows every account, including the last one, so there is always one
                // between the list and the add row.
                FormDivider(startIndent = 16.dp, endIndent = 16.dp, thickness = 1.dp)
            }
        }

        FormNavigationRow(
            title = "添加账号",
            titleFontWeight = SettingsRowTitleWeight,
            minHeight = addRowHeight,
            verticalPadding = 0.dp,
            iconFrameSize = AccountActionIconFrameSize,
            iconSize = AccountActionIconSize,
            horizontalPadding = SettingsRowHorizontalPadding,
            iconTextGap = SettingsRowIconTextGap,
            testTag = "chatSettingsAddAccountButton",
            icon = DeviceIconKind.FaUserPlus,
            onClick = onAddAccount,
        )
    }
}

@Composable
private fun ArchivedThreadRow(
    item: SettingsArchivedThreadItem,
    onRestore: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // The title may wrap to two lines before it is cut off with an ellipsis, while the line
        // below is kept to one.
        Text(
            text = item.title,
            color = getPrimaryText(),
            fontSize = 17.sp,
            fontWeight = SettingsRowTitleWeight,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(3.dp))
        // Subtitle and detail are joined with a middle dot, for example "a · b", and cut off if
        // they do not fit.
        Text(
            text = "${item.subtitle} · ${item.detail}",
            color = getSecondaryText(),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SettingsPillButton(
                text = "恢复",
                onClick = onRestore,
            )
            SettingsPillButton(
                text = "删除",
                tone = SettingsButtonTone.Destructive,
                onClick = onDelete,
            )
        }
    }
}

/**
 * Each style maps to four fixed floats that grow from Compact (14, 19, 6, 8) to Document (16, 24,
 * 12, 16). The when has no else branch, so any new style needs its own branch here.
 */
private fun previewRenderStyleSpec(style: ChatMarkdownRenderStyle): PreviewRenderStyleSpec =
    when (style) {
        ChatMarkdownRenderStyle.Compact -> PreviewRenderStyleSpec(14f, 19f, 6f, 8f)

        ChatMarkdownRenderStyle.LucyChat -> PreviewRenderStyleSpec(15f, 22f, 10f, 12f)

        ChatMarkdownRenderStyle.Document -> PreviewRenderStyleSpec(16f, 24f, 12f, 16f)
    }
