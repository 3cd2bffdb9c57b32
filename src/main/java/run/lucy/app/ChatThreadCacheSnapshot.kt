/*
 * Cached thread list with deletion tombstones and the selected thread id, if any.
 */
package run.lucy.app

internal data class ChatThreadCacheSnapshot(
    val threads: List<AndroidChatThread>,
    val deletedThreadTombstones: List<AndroidChatThreadDeletionTombstone>,
    val selectedThreadId: String?,
)
