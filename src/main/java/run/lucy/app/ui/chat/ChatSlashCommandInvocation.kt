/*
 * Links a command to the alias used and its argument text.
 */
package run.lucy.app.ui.chat

data class ChatSlashCommandInvocation(
    val command: ChatSlashCommand,
    val alias: String,
    val arguments: String,
)
