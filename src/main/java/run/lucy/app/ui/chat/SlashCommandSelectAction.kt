package run.lucy.app.ui.chat

/** Remembered select handler for one slash command suggestion. */
internal class SlashCommandSelectAction(
    private val onSelect: (ChatSlashCommand) -> Unit,
    private val suggestion: ChatSlashCommandSuggestion,
) : () -> Unit {
    /**
     * Passes only the command, not the suggestion, to the select callback.
     */
    override fun invoke() {
        onSelect(suggestion.command)
    }
}
