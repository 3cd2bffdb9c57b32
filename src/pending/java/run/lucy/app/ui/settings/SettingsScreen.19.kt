/*
 * Shows a page of model usage records whose loading, empty, loaded and failed states come entirely
 * from SettingsScreenState, with no state of its own. Loading is requested through the onRefresh
 * callback, both when the page first opens and from the retry action. Loaded records are grouped
 * into dated sections.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import run.lucy.app.ui.blockPointerPassThrough

// The model usage records page: a top bar and a scrolling body that shows the loading, empty,
// loaded or failed state of the records.
@Composable
private fun ModelUsageRecordsPage(
    state: SettingsScreenState,
    onClose: () -> Unit,
    onRefresh: () -> Unit
) {
    // Loads the records once when the page opens and nothing has been requested yet.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs only on the page's first composition, so this check uses the
        // state from that moment; a page reopened after a load has finished does not fetch again.
        if (state.modelUsageRecordsState == ModelUsageRecordsState.Idle) {
            onRefresh()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .blockPointerPassThrough()
            .background(ModelUsageBackground)
            .systemBarsPadding()
            .testTag("chatProfileModelUsageRecordsPage"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ModelUsageTopBar(onClose = onClose)
        // weight(1f) gives this body all the height left under the top bar, so only the records
        // scroll while the top bar stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            when (state.modelUsageRecordsState) {
                // Idle shares the spinner with Loading, so the frames before the first onRefresh
                // takes effect show progress instead of an empty body.
                ModelUsageRecordsState.Idle,
                ModelUsageRecordsState.Loading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = ModelUsagePrimary,
                            strokeWidth = 2.2.dp
                        )
                    }
                }

                ModelUsageRecordsState.Loaded -> {
                    if (state.modelUsageRecords.isEmpty()) {
                        ModelUsageMessageState(
                            title = "暂无记录",
                            message = "还没有模型调用消耗。"
                        )
                    } else {
                        // groupBy keeps the order in which each day key first appears and the list
                        // order within each group; records on days A, B, A give section A with two
                        // records, then section B.
                        state.modelUsageRecords
                            .groupBy { modelUsageRecordDay(it.createdAtText) }
                            .entries
                            .forEachIndexed { index, (day, records) ->
                                ModelUsageDateSection(
                                    day = day,
                                    records = records,
                                    topPadding = if (index == 0) 16.dp else 24.dp
                                )
                            }
                    }
                }

                ModelUsageRecordsState.Failed -> {
                    ModelUsageMessageState(
                        title = "获取失败",
                        message = state.modelUsageRecordsError ?: "请稍后重试。",
                        onRetry = onRefresh
                    )
                }
            }
        }
    }
}

/**
 * These colours are used only in this file, for the page background and the spinner.
 */
private val ModelUsageBackground = Color(0xFFF7F9FB)
private val ModelUsagePrimary = Color(0xFF0040E0)
