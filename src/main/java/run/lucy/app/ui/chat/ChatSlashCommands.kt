/*
 * Turns chat drafts that start with a slash into command suggestions while the user types, and
 * into a resolved command with arguments once the text is sent. Suggestions come from prefix
 * matches on aliases, keys and descriptions, ranked by how closely the command's primary alias
 * matches. Each lookup takes an explicit command list and has an overload that uses the built-in
 * catalog. The catalog is rebuilt on each call through slashCommand, which puts the primary alias
 * first in aliases. An overload folds extra commands into that catalog by key and alias.
 */
package run.lucy.app.ui.chat

internal fun chatSlashCommandSuggestionsForDraft(text: String): List<ChatSlashCommandSuggestion> =
    chatSlashCommandSuggestionsForDraft(text, chatSlashCommandCatalog())

/**
 * Gives an empty list when the draft is not a single slash token, so suggestions disappear as soon
 * as the user types a space after the command.
 */
internal fun chatSlashCommandSuggestionsForDraft(
    text: String,
    commands: List<ChatSlashCommand>,
): List<ChatSlashCommandSuggestion> {
    val query = activeChatSlashCommandQuery(text) ?: return emptyList()
    // A bare "/" lists every command in catalog order with its primary alias and skips the ranking
    // below.
    if (query.isEmpty()) {
        return commands.map { command -> ChatSlashCommandSuggestion(command, command.primaryAlias) }
    }

    // The query is lowercased once here, and every alias and term it is compared with is
    // lowercased too, so matching ignores case.
    val normalizedQuery = query.lowercase()
    // Matches are sorted by prefixRank, then by primary alias text. For "re", /reasoning,
    // /reload-mcp, /restart, /resume and /retry get rank 2 and sort alphabetically. /new follows
    // at rank 3 through /reset, and /undo comes last at rank 4 because only its description
    // "Remove…" matches.
    return commands
        .mapNotNull { command ->
            val aliasMatch = command.aliases.firstOrNull { alias ->
                alias.drop(1).lowercase().startsWith(normalizedQuery)
            }
            // Also matches the key and the start of either description, so "start" finds /new
            // through "Start a new session" even though no alias begins with it.
            val termMatch = command.searchableTerms().any { term ->
                term.startsWith(normalizedQuery)
            }
            // The first matching alias is kept for display. Because the primary alias is first in
            // the list, it wins whenever it matches. A command found only through other terms
            // falls back to its primary alias.
            if (aliasMatch != null || termMatch) {
                ChatSlashCommandSuggestion(
                    command = command,
                    matchedAlias = aliasMatch ?: command.primaryAlias,
                )
            } else {
                null
            }
        }
        .sortedWith(
            compareBy<ChatSlashCommandSuggestion>(
                { suggestion -> suggestion.prefixRank(normalizedQuery) },
                { suggestion -> suggestion.command.primaryAlias },
            ),
        )
}

/**
 * Returns the text after the slash, which may be empty, only when the trimmed draft is one
 * slash-prefixed token. "  /mo " gives "mo", "/" gives "", and "hi" or "/model x" give null.
 */
internal fun activeChatSlashCommandQuery(text: String): String? {
    val trimmed = text.trim()
    if (!trimmed.startsWith("/")) {
        return null
    }
    if (trimmed.any(Char::isWhitespace)) {
        return null
    }
    return trimmed.drop(1)
}

internal fun chatSlashCommandInvocation(text: String): ChatSlashCommandInvocation? =
    chatSlashCommandInvocation(text, chatSlashCommandCatalog())

internal fun chatSlashCommandInvocation(
    text: String,
    commands: List<ChatSlashCommand>,
): ChatSlashCommandInvocation? {
    val trimmed = text.trim()
    // A lone "/" is never an invocation, although it still counts as an empty suggestion query.
    if (!trimmed.startsWith("/") || trimmed.length <= 1) {
        return null
    }
    // Splits on the first run of whitespace only, so "/title  My  chat" gives the command token
    // "/title" and the argument "My  chat", with its inner spacing kept.
    val parts = trimmed.split(Regex("\\s+"), limit = 2)
    val rawCommand = parts.firstOrNull() ?: ""
    // Compares the token with every alias of each command, ignoring case. The first command in
    // list order wins, and an unknown token gives null.
    val command = commands.firstOrNull { candidate ->
        candidate.aliases.any { alias -> alias.equals(rawCommand, ignoreCase = true) }
    } ?: return null
    // Arguments are trimmed and become "" when absent. acceptsArguments is not consulted here, so
    // "/deny now" still resolves, with the argument "now".
    val rawArguments = parts.getOrNull(1)?.trim() ?: ""
    // alias keeps the user's own casing and spelling, for example "/BG" for background.
    return ChatSlashCommandInvocation(
        command = command,
        alias = rawCommand,
        arguments = rawArguments,
    )
}

/**
 * Strips every leading slash from aliases and lowercases all terms, so they compare directly with
 * the lowercased query.
 */
private fun ChatSlashCommand.searchableTerms(): List<String> =
    aliases.map { alias -> alias.trimStart('/').lowercase() } + listOf(
        key.lowercase(),
        chineseDescription.lowercase(),
        englishDescription.lowercase(),
    )

/**
 * Gives 0 when the query equals the primary name and 1 when it equals another alias ("q" for
 * /queue). It gives 2 when the primary name starts with the query and 3 when another alias does
 * ("re" for /new through /reset). Anything else, which can only be a key or description match,
 * gets 4.
 */
private fun ChatSlashCommandSuggestion.prefixRank(query: String): Int {
    val primaryName = command.primaryAlias.drop(1).lowercase()
    return when {
        primaryName == query -> 0
        command.aliases.any { alias -> alias.drop(1).lowercase() == query } -> 1
        primaryName.startsWith(query) -> 2
        command.aliases.any { alias -> alias.drop(1).lowercase().startsWith(query) } -> 3
        else -> 4
    }
}

/**
 * Each entry runs through slashCommand, so the policy defaults to ForwardToHermes. Only /new and
 * /stop set InterruptCurrentRun. Keys are distinct, which the merge below relies on when it
 * indexes commands by key.
 */
internal fun chatSlashCommandCatalog(): List<ChatSlashCommand> = listOf(
    slashCommand(
        key = "new",
        primaryAlias = "/new",
        aliases = listOf("/reset"),
        zh = "开启新的 Hermes 会话",
        en = "Start a new session (fresh session ID + history).",
        activeRunPolicy = ChatSlashCommandActiveRunPolicy.InterruptCurrentRun,
    ),
    slashCommand(
        key = "retry",
        primaryAlias = "/retry",
        zh = "重试上一条消息",
        en = "Retry the last message (resend to agent).",
    ),
    slashCommand(
        key = "undo",
        primaryAlias = "/undo",
        zh = "移除上一轮用户和助手消息",
        en = "Remove the last user/assistant exchange.",
    ),
    slashCommand(
        key = "title",
        primaryAlias = "/title",
        zh = "设置当前会话标题",
        en = "Set a title for the current session.",
        acceptsArguments = true,
        argumentHint = "[name]",
    ),
    slashCommand(
        key = "branch",
        primaryAlias = "/branch",
        aliases = listOf("/fork"),
        zh = "从当前会话创建分支",
        en = "Branch the current session (explore a different path).",
        acceptsArguments = true,
        argumentHint = "[name]",
    ),
    slashCommand(
        key = "compress",
        primaryAlias = "/compress",
        zh = "手动压缩会话上下文",
        en = "Manually compress conversation context.",
    ),
    slashCommand(
        key = "rollback",
        primaryAlias = "/rollback",
        zh = "查看或恢复文件系统检查点",
        en = "List or restore filesystem checkpoints.",
        acceptsArguments = true,
        argumentHint = "[number]",
    ),
    slashCommand(
        key = "stop",
        primaryAlias = "/stop",
        zh = "停止正在运行的后台进程",
        en = "Kill all running background processes.",
        activeRunPolicy = ChatSlashCommandActiveRunPolicy.InterruptCurrentRun,
    ),
    slashCommand(
        key = "approve",
        primaryAlias = "/approve",
        zh = "批准待执行的危险命令",
        en = "Approve a pending dangerous command.",
        acceptsArguments = true,
        argumentHint = "[session|always]",
    ),
    slashCommand(
        key = "deny",
        primaryAlias = "/deny",
        zh = "拒绝待执行的危险命令",
        en = "Deny a pending dangerous command.",
    ),
    slashCommand(
        key = "background",
        primaryAlias = "/background",
        aliases = listOf("/bg"),
        zh = "在后台运行一个提示",
        en = "Run a prompt in the background.",
        acceptsArguments = true,
        argumentHint = "<prompt>",
    ),
    slashCommand(
        key = "btw",
        primaryAlias = "/btw",
        zh = "基于当前上下文提一个临时问题",
        en = "Ephemeral side question using session context (no tools, not persisted).",
        acceptsArguments = true,
        argumentHint = "<question>",
    ),
    slashCommand(
        key = "queue",
        primaryAlias = "/queue",
        aliases = listOf("/q"),
        zh = "把提示排到下一轮",
        en = "Queue a prompt for the next turn (doesn't interrupt).",
        acceptsArguments = true,
        argumentHint = "<prompt>",
    ),
    slashCommand(
        key = "status",
        primaryAlias = "/status",
        zh = "查看会话信息",
        en = "Show session info.",
    ),
    slashCommand(
        key = "profile",
        primaryAlias = "/profile",
        zh = "查看当前 Hermes profile 和 home 目录",
        en = "Show active profile name and home directory.",
    ),
    slashCommand(
        key = "sethome",
        primaryAlias = "/sethome",
        aliases = listOf("/set-home"),
        zh = "将当前聊天设为 home channel",
        en = "Set this chat as the home channel.",
    ),
    slashCommand(
        key = "resume",
        primaryAlias = "/resume",
        zh = "恢复之前命名的会话",
        en = "Resume a previously-named session.",
        acceptsArguments = true,
        argumentHint = "[name]",
    ),
    slashCommand(
        key = "model",
        primaryAlias = "/model",
        zh = "切换当前会话模型",
        en = "Switch model for this session.",
        acceptsArguments = true,
        argumentHint = "[model] [--global]",
    ),
    slashCommand(
        key = "provider",
        primaryAlias = "/provider",
        zh = "查看 provider 可用性和当前 provider",
        en = "Show available providers and current provider.",
    ),
    slashCommand(
        key = "personality",
        primaryAlias = "/personality",
        zh = "设置预定义人格",
        en = "Set a predefined personality.",
        acceptsArguments = true,
        argumentHint = "[name]",
    ),
    slashCommand(
        key = "yolo",
        primaryAlias = "/yolo",
        zh = "切换 YOLO 模式",
        en = "Toggle YOLO mode (skip all dangerous command approvals).",
    ),
    slashCommand(
        key = "reasoning",
        primaryAlias = "/reasoning",
        zh = "管理推理强度和显示方式",
        en = "Manage reasoning effort and display.",
        acceptsArguments = true,
        argumentHint = "[level|show|hide]",
    ),
    slashCommand(
        key = "fast",
        primaryAlias = "/fast",
        zh = "切换快速模式",
        en = "Toggle fast mode.",
        acceptsArguments = true,
        argumentHint = "[normal|fast|status]",
    ),
    slashCommand(
        key = "voice",
        primaryAlias = "/voice",
        zh = "切换语音模式",
        en = "Toggle voice mode.",
        acceptsArguments = true,
        argumentHint = "[on|off|tts|status]",
    ),
    slashCommand(
        key = "reload-mcp",
        primaryAlias = "/reload-mcp",
        aliases = listOf("/reload_mcp"),
        zh = "从配置重载 MCP 服务器",
        en = "Reload MCP servers from config.",
    ),
    slashCommand(
        key = "commands",
        primaryAlias = "/commands",
        zh = "分页浏览全部命令和技能",
        en = "Browse all commands and skills (paginated).",
        acceptsArguments = true,
        argumentHint = "[page]",
    ),
    slashCommand(
        key = "help",
        primaryAlias = "/help",
        zh = "查看可用命令",
        en = "Show available commands.",
    ),
    slashCommand(
        key = "restart",
        primaryAlias = "/restart",
        zh = "等待当前任务结束后优雅重启 gateway",
        en = "Gracefully restart the gateway after draining active runs.",
    ),
    slashCommand(
        key = "usage",
        primaryAlias = "/usage",
        zh = "查看当前会话 token 用量和限额",
        en = "Show token usage and rate limits for the current session.",
    ),
    slashCommand(
        key = "insights",
        primaryAlias = "/insights",
        zh = "查看用量分析",
        en = "Show usage insights and analytics.",
        acceptsArguments = true,
        argumentHint = "[days]",
    ),
    slashCommand(
        key = "update",
        primaryAlias = "/update",
        zh = "更新 Hermes Agent 到最新版本",
        en = "Update Hermes Agent to the latest version.",
    ),
)

// Dynamic commands with a known key are merged into the built-in entry; new ones are
// appended only if none of their aliases collide with an alias already in the catalog.
internal fun chatSlashCommandCatalog(dynamicCommands: List<ChatSlashCommand>): List<ChatSlashCommand> {
    // With nothing to merge, the plain built-in catalog is returned.
    if (dynamicCommands.isEmpty()) return chatSlashCommandCatalog()
    val mergedCommands = chatSlashCommandCatalog().toMutableList()
    // Maps each key to its position so that a dynamic entry with the same key replaces that slot
    // in place.
    val commandIndexByKey = mergedCommands.mapIndexed { index, command -> command.key to index }.toMap().toMutableMap()
    // Holds every alias claimed so far, lowercased, and decides whether a new command may be
    // appended.
    val seenAliases = mergedCommands
        .flatMap { command -> command.aliases }
        .map { alias -> alias.lowercase() }
        .toMutableSet()

    dynamicCommands.forEach { dynamicCommand ->
        val existingIndex = commandIndexByKey[dynamicCommand.key]
        if (existingIndex != null) {
            val existing = mergedCommands[existingIndex]
            val existingAliases = existing.aliases.map { alias -> alias.lowercase() }.toMutableSet()
            // add returns false for an alias the command already has, ignoring case. That drops
            // duplicates against the existing aliases and within the dynamic list itself, while
            // keeping their order.
            val mergedAliases = existing.aliases +
                dynamicCommand.aliases.filter { alias -> existingAliases.add(alias.lowercase()) }
            // Accepting arguments is true if either side accepts them, and the built-in hint wins
            // when present. A dynamic ForwardToHermes policy overrides the built-in one, so a
            // dynamic "new" entry with the default policy switches /new from InterruptCurrentRun
            // to ForwardToHermes.
            mergedCommands[existingIndex] = existing.copy(
                aliases = mergedAliases,
                acceptsArguments = existing.acceptsArguments || dynamicCommand.acceptsArguments,
                argumentHint = existing.argumentHint ?: dynamicCommand.argumentHint,
                activeRunPolicy = if (dynamicCommand.activeRunPolicy == ChatSlashCommandActiveRunPolicy.ForwardToHermes) {
                    ChatSlashCommandActiveRunPolicy.ForwardToHermes
                } else {
                    existing.activeRunPolicy
                },
            )
            // All of the dynamic entry's aliases are recorded, so later new commands cannot claim
            // them.
            seenAliases += dynamicCommand.aliases.map { alias -> alias.lowercase() }
            return@forEach
        }

        val dynamicAliases = dynamicCommand.aliases.map { alias -> alias.lowercase() }
        // One colliding alias drops the whole command. A new key with aliases "/quit" and "/Q" is
        // skipped because "/q" already belongs to /queue.
        if (dynamicAliases.any(seenAliases::contains)) return@forEach

        // Registering the key means a later dynamic entry with the same key merges into this
        // appended command instead of being appended again.
        commandIndexByKey[dynamicCommand.key] = mergedCommands.size
        seenAliases += dynamicAliases
        mergedCommands += dynamicCommand
    }

    return mergedCommands
}

/**
 * Builds a catalog entry with the primary alias prepended to the extra aliases, so aliases.first()
 * is always primaryAlias. Commands default to taking no arguments, having no hint and using the
 * ForwardToHermes policy.
 */
private fun slashCommand(
    key: String,
    primaryAlias: String,
    aliases: List<String> = emptyList(),
    zh: String,
    en: String,
    acceptsArguments: Boolean = false,
    argumentHint: String? = null,
    activeRunPolicy: ChatSlashCommandActiveRunPolicy = ChatSlashCommandActiveRunPolicy.ForwardToHermes,
): ChatSlashCommand = ChatSlashCommand(
    key = key,
    primaryAlias = primaryAlias,
    aliases = listOf(primaryAlias) + aliases,
    chineseDescription = zh,
    englishDescription = en,
    acceptsArguments = acceptsArguments,
    argumentHint = argumentHint,
    activeRunPolicy = activeRunPolicy,
)
