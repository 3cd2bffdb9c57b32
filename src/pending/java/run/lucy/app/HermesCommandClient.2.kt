package run.lucy.app

import org.json.JSONArray
import org.json.JSONObject
import run.lucy.app.ui.chat.ChatSlashCommand
import run.lucy.app.ui.chat.ChatSlashCommandActiveRunPolicy

private const val HERMES_COMMAND_CATALOG_KIND = "hermes.command_catalog"
private const val HERMES_COMMAND_INVOKE_KIND = "hermes.command.invoke"

/**
 * Treats null as false, so a missing flag reads the same as an explicit false.
 */
internal fun Boolean?.orFalse(): Boolean = this == true

internal fun JSONArray?.toHermesSlashCommands(): List<ChatSlashCommand> {
    if (this == null) return emptyList()
    val commands = mutableListOf<ChatSlashCommand>()
    for (index in 0 until length()) {
        // Entries that are not objects, or that fail to parse, are skipped so one bad entry does
        // not drop the whole catalog.
        val command = optJSONObject(index)?.toHermesSlashCommand() ?: continue
        commands += command
    }
    return commands
}

private fun JSONObject.toHermesSlashCommand(): ChatSlashCommand? {
    // An entry needs a non-blank key and a usable primary alias, or it is dropped.
    val key = optStringStrictOrNull("key", "Hermes 命令目录条目")?.trim()
        ?.takeIf { it.isNotBlank() } ?: return null
    val primaryAlias = normalizedHermesSlashAlias(
        optStringStrictOrNull("primary_alias", "Hermes 命令目录条目"),
    ) ?: return null
    // The primary alias always comes first, so after deduplication it wins over a differently
    // cased copy in "aliases".
    val aliases = listOf(primaryAlias) + optJSONArrayStrictOrNull("aliases", "Hermes 命令目录条目")
        .toNormalizedHermesSlashAliases()
    // Aliases are deduplicated case-insensitively, keeping the first spelling.
    val uniqueAliases = aliases
        .distinctBy { it.lowercase() }
    val englishDescription = optStringStrictOrNull("description", "Hermes 命令目录条目")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
    // Without description_zh, the plain description is reused only if it holds CJK characters,
    // else the field is empty.
    val chineseDescription = optStringStrictOrNull("description_zh", "Hermes 命令目录条目")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: englishDescription?.takeIf(::containsChinese)
        ?: ""
    // Without description_en, the plain description is reused only if it holds no CJK characters,
    // so one text never fills both fields.
    val multiLanguageDescription = optStringStrictOrNull("description_en", "Hermes 命令目录条目")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: englishDescription?.takeUnless(::containsChinese)
        ?: ""
    return ChatSlashCommand(
        key = key,
        primaryAlias = primaryAlias,
        aliases = uniqueAliases,
        chineseDescription = chineseDescription,
        multiLanguageDescription = multiLanguageDescription,
        acceptsArguments = optBooleanOrNull("accepts_arguments", "Hermes 命令目录条目")
            ?: false,
        argumentHint = optStringStrictOrNull("argument_hint", "Hermes 命令目录条目")
            ?.trim()
            ?.takeIf { it.isNotBlank() },
        activeRunPolicy = if (
            optStringStrictOrNull("active_run_policy", "Hermes 命令目录条目") == "forward_to_hermes"
        ) {
            ChatSlashCommandActiveRunPolicy.ForwardToHermes
        } else {
            ChatSlashCommandActiveRunPolicy.InterruptCurrentRun
        },
    )
}

private fun JSONArray?.toNormalizedHermesSlashAliases(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { index ->
        normalizedHermesSlashAlias(optString(index, null))
    }
}

private fun normalizedHermesSlashAlias(value: String?): String? {
    // Blank or null entries become null and are dropped by mapNotNull; "help" and "/help" both
    // normalize to "/help".
    val alias = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return if (alias.startsWith("/")) alias else "/$alias"
}

/**
 * Checks only the CJK Unified Ideographs block U+4E00 to U+9FFF; kana, Hangul and extension blocks
 * do not count.
 */
private fun containsChinese(value: String): Boolean = value.any { character ->
    character.code in 0x4E00..0x9FFF
}
