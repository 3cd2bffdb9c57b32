/*
 * Thread kinds with stored strings; parsing accepts stored value or enum name, defaulting to Chat.
 */
package run.lucy.app

enum class ChatThreadKind(val storageValue: String) {
    Chat("chat"),
    Notification("notification");

    companion object {
        fun fromStorageValue(rawValue: String?): ChatThreadKind {
            return entries.firstOrNull { kind ->
                kind.storageValue == rawValue || kind.name == rawValue
            } ?: Chat
        }
    }
}
