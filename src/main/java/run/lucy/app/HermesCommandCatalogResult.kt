/*
 * Pairs an optional profile name with its list of slash commands.
 */
package run.lucy.app

import run.lucy.app.ui.chat.ChatSlashCommand

data class HermesCommandCatalogResult(
    val profile: String?,
    val commands: List<ChatSlashCommand>
)
