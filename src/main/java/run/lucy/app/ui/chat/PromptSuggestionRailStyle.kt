/*
 * Public enum with two styles, EmptyState and FollowUp.
 */
package run.lucy.app.ui.chat

enum class PromptSuggestionRailStyle {
    EmptyState,
    FollowUp,
}
