/*
 * Names the thread to sync and the reason for syncing it.
 */
package run.lucy.app

data class AndroidDurableMessageSyncRequest(
    val threadId: String,
    val reason: String,
)
