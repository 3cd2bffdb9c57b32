/*
 * Enumerates the chat markdown render styles, each pairing a persisted storage key with a
 * user-facing title and subtitle; fromStorageValue turns a stored key back into a style.
 */
package run.lucy.app

enum class ChatMarkdownRenderStyle(
    val storageValue: String,
) {
    LucyChat("lucyChat"),
    Compact("compact"),
    Document("document"),
    ;

    val title: String
        get() = when (this) {
            LucyChat -> "舒适"
            Compact -> "紧凑"
            Document -> "文档"
        }

    val subtitle: String
        get() = when (this) {
            LucyChat -> "适合日常聊天的轻量阅读样式"
            Compact -> "减少段落和标题间距，适合长回答快速扫读"
            Document -> "保留 GitHub 风格，适合代码、表格和技术文档"
        }

    companion object {
        /**
         * Matching is exact and case-sensitive, and null or unknown keys fall back to LucyChat, so
         * "Compact" with a capital C yields LucyChat.
         */
        fun fromStorageValue(rawValue: String?): ChatMarkdownRenderStyle =
            entries.firstOrNull { it.storageValue == rawValue } ?: LucyChat
    }
}
