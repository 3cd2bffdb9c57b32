/*
 * Holds the chat draft, the selected skill, and a status line with an error flag.
 */
package run.lucy.app

data class ChatComposerUiState(
    val draftText: String = "",
    val selectedSkillTitle: String? = null,
    val selectedSkillTemplate: String? = null,
    val statusText: String? = null,
    val statusIsError: Boolean = false,
    val busyThreadId: String? = null,
) {
    /**
     * True whenever a busy thread id is set.
     */
    val isBusy: Boolean
        get() = busyThreadId != null
}
