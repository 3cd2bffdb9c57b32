/*
 * Builds the archived-threads settings page in Compose as a full-screen column with a top bar and
 * a scrollable body. The caller owns the thread list and all actions. The page holds only its
 * scroll state, and each row's restore or delete callback passes that row's id back to the caller.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.blockPointerPassThrough

// Archived threads page: lists archived chat threads with restore and delete actions.
@Composable
private fun ArchivedThreadsPage(
    archivedThreads: List<SettingsArchivedThreadItem>,
    onClose: () -> Unit,
    onRestore: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Modifier order matters here: the background is drawn before systemBarsPadding, so it fills
    // the area behind the system bars while the content below is inset from them.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .blockPointerPassThrough()
                .background(getPageBackground())
                .systemBarsPadding(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The back button carries a test tag, and tapping it just calls onClose.
        SettingsDetailTopBar(
            title = "已归档",
            tag = "chatSettingsArchivedBackButton",
            onBack = onClose,
        )
        // weight(1f) gives the body whatever height the top bar leaves, so a long list scrolls
        // inside that space rather than running off the screen.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // An empty list shows a one-line placeholder in an untitled section instead of an
            // empty titled section.
            if (archivedThreads.isEmpty()) {
                FormSection(
                    content = {
                        Box(modifier = Modifier.testTag("chatArchivedEmptyState")) {
                            // The placeholder uses a fixed grey color rather than a theme color,
                            // and maxLines = 1 keeps it to a single line.
                            AppText(
                                text = "暂无归档",
                                style =
                                    AppTheme.typography.body.copy(
                                        fontSize = 16.sp,
                                        lineHeight = 24.sp,
                                        fontWeight = FontWeight.W400,
                                        color = Color(0xFFADAEB0),
                                    ),
                                maxLines = 1,
                            )
                        }
                    },
                )
            } else {
                // Each row's callbacks are remembered, keyed on the parent callback and the item,
                // so the lambdas stay the same across recompositions until either one changes;
                // each lambda passes item.id.
                FormSection(
                    title = "会话",
                    content = {
                        archivedThreads.forEachIndexed { index, item ->
                            ArchivedThreadRow(
                                item = item,
                                onRestore = remember(onRestore, item) { { onRestore(item.id) } },
                                onDelete = remember(onDelete, item) { { onDelete(item.id) } },
                            )
                            // Dividers go only between rows: with 3 items lastIndex is 2, so
                            // dividers follow indices 0 and 1, giving 2 dividers.
                            if (index != archivedThreads.lastIndex) {
                                FormDivider(16.dp)
                            }
                        }
                    },
                )
            }
        }
    }
}
