/*
 * Clears the composer's preview status after 1.6 seconds.
 */
package run.lucy.app

import kotlinx.coroutines.delay

internal suspend fun MainActivity.clearChatDocumentOpenStatusAfterDelay(
    key: String,
    documentTitle: String
) {
    delay(1600)
    val current = chatDocumentOpenStates[key]
    // Keeps it if loading restarted or another message replaced it.
    if (current?.loading != true && chatUiState.composer.statusText == "已打开预览：$documentTitle") {
        setComposerStatus(null)
    }
}
