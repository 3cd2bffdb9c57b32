/*
 * Holds one drawer row for a chat thread; searchText defaults to group, title, time label and
 * agent name joined by single spaces.
 */
package run.lucy.app.ui.chat

internal data class ChatDrawerThreadItem(
    val id: String,
    val group: String,
    val title: String,
    val timeLabel: String,
    val agentName: String,
    val selected: Boolean,
    val contentDescription: String,
    val searchText: String = listOf(group, title, timeLabel, agentName).joinToString(" "),
    val messageSearchSources: List<ChatDrawerMessageSearchSource> = emptyList(),
    val isNotification: Boolean = false,
    val hasUnread: Boolean = false,
)
