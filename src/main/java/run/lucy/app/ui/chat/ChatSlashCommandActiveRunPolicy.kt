/*
 * Two choices for handling a slash command while a run is active.
 */
package run.lucy.app.ui.chat

enum class ChatSlashCommandActiveRunPolicy {
    InterruptCurrentRun,
    ForwardToHermes,
}
