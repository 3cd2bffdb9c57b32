/*
 * Holds one slash command's aliases, descriptions, argument support and active-run policy.
 */
package run.lucy.app.ui.chat

data class ChatSlashCommand(
    val key: String,
    val primaryAlias: String,
    val aliases: List<String>,
    val chineseDescription: String,
    val englishDescription: String,
    val acceptsArguments: Boolean = false,
    val argumentHint: String? = null,
    val activeRunPolicy: ChatSlashCommandActiveRunPolicy = ChatSlashCommandActiveRunPolicy.ForwardToHermes,
) {
    /**
     * Appends a trailing space only when the command accepts arguments.
     */
    val insertionText: String
        get() = if (acceptsArguments) "$primaryAlias " else primaryAlias
}
