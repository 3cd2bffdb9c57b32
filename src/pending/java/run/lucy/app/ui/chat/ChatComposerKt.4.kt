/*
 * Shows ChatComposer in the IDE preview inside LucyTheme, with sample agent actions from
 * previewAgentActions, the canvas panel hidden and the empty state on.
 */
package run.lucy.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import java.util.Locale
import run.lucy.app.ui.LucyTheme
import run.lucy.app.ui.isLucyDarkTheme

@Preview(showBackground = true, backgroundColor = 0xFF050605)
@Composable
private fun ChatComposerPreview() {
    LucyTheme {
        // The empty lambdas mean create, edit and delete taps do nothing in the preview.
        ChatComposer(
            actions = previewAgentActions(),
            onCreateAction = {},
            onEditAction = {},
            onDeleteAction = {},
            canvasPanelVisible = false,
            emptyState = true,
        )
    }
}
