/*
 * Pairs a suggested command with the alias that matched it.
 */
package run.lucy.app.ui.chat

data class ChatSlashCommandSuggestion(
    val command: ChatSlashCommand,
    val matchedAlias: String,
)
