/*
 * Describes a pending inbox sync that can absorb newer requests.
 */
package run.lucy.app

data class AndroidDurableInboxSyncRequest(
    val reason: String,
    val preferredConversationId: String? = null,
    val selectsRecoveredThread: Boolean = false,
) {
    /**
     * The newer reason wins, and a null newer conversation id keeps the older one. The
     * recovered-thread flag stays set once either request sets it.
     */
    fun merging(newer: AndroidDurableInboxSyncRequest): AndroidDurableInboxSyncRequest =
        AndroidDurableInboxSyncRequest(
            reason = newer.reason,
            preferredConversationId = newer.preferredConversationId ?: preferredConversationId,
            selectsRecoveredThread = selectsRecoveredThread || newer.selectsRecoveredThread,
        )
}
