/*
 * Repairs chat threads read from cache and derives storage names for per-scope cache directories.
 * Placeholder-origin threads with blank titles get a fresh placeholder title. Assistant replies
 * still flagged as running are then closed out as interrupted, since no stream can still be
 * feeding them. Scope helpers decide when a scope change forces a reload and turn arbitrary scope
 * ids into directory-safe names.
 */
package run.lucy.app

internal fun normalizeCachedThreads(threads: List<AndroidChatThread>): List<AndroidChatThread> {
    return markCachedRunningExecutionsInterrupted(
        threads.map { thread ->
            val normalizedTitle = thread.title.trim()
            if (thread.titleOrigin == ThreadTitleOrigin.Placeholder && normalizedTitle.isBlank()) {
                thread.copy(title = placeholderThreadTitle())
            } else {
                thread
            }
        },
    )
}

internal fun markCachedRunningExecutionsInterrupted(
    threads: List<AndroidChatThread>,
): List<AndroidChatThread> {
    // A reply kept its text or got an interruption note; it is marked as an error when blank or
    // already an error. Its trace is stopped with errors, and missing timestamps are filled from
    // the start time or now. Threads without running replies are returned as the same instance.
    return threads.map { thread ->
        var changed = false
        val messages = thread.messages.map { message ->
            val assistant = message as? AndroidChatMessage.Assistant ?: return@map message
            if (!assistant.snapshot.executionTrace.isRunning) return@map message
            changed = true
            val assistantText = assistant.snapshot.assistantText.ifBlank { "上次执行已中断。" }
            val shouldMarkError = assistant.snapshot.assistantText.isBlank() ||
                assistant.snapshot.assistantTextIsError
            assistant.copy(
                snapshot = assistant.snapshot.copy(
                    assistantText,
                    true,
                    "error",
                    assistantTextIsError = shouldMarkError,
                    executionTrace = assistant.snapshot.executionTrace.copy(
                        isRunning = false,
                        hasErrors = true,
                        subtitle = "上次应用关闭前的流式回复未收到结束帧。",
                    ),
                ),
                firstVisibleAtMs = assistant.firstVisibleAtMs ?: assistant.startedAtMs,
                completedAtMs = assistant.completedAtMs ?: System.currentTimeMillis(),
            )
        }
        if (changed) thread.copy(messages = messages) else thread
    }
}

/**
 * A reload is needed when no scope is loaded yet or the scope id differs.
 */
internal fun shouldReloadChatThreadCacheForScope(
    currentScopeIdentifier: String?,
    nextScopeIdentifier: String,
    hasActiveRun: Boolean,
): Boolean {
    if (currentScopeIdentifier == null) return true
    if (currentScopeIdentifier != nextScopeIdentifier) return true
    return false
}

internal fun scopedDirectoryName(prefix: String, scopeIdentifier: String): String {
    return "$prefix-${storageSafeScopeComponent(scopeIdentifier)}"
}

/**
 * Each non-letter, non-digit character becomes '_', runs collapse and ends are stripped, e.g. "a
 * b--c" gives "a_b_c"; empty results become "scope", capped at 96 characters.
 */
internal fun storageSafeScopeComponent(rawValue: String): String {
    val safeComponent = rawValue.map { character ->
        if (character.isLetterOrDigit()) character else '_'
    }.joinToString("")
        .split('_')
        .filter { it.isNotEmpty() }
        .joinToString("_")
        .trim('_')
        .ifEmpty { "scope" }
    return safeComponent.take(96)
}
