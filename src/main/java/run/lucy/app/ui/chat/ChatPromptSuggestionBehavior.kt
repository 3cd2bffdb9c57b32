/*
 * Lists the two behavior values a prompt suggestion item can carry.
 */
package run.lucy.app.ui.chat

enum class ChatPromptSuggestionBehavior {
    Prefill,
    Send,
}
