/*
 * Defines eleven constants, one per icon kind, for callers to select by value.
 */
package run.lucy.app.ui.chat

/**
 * Chat chrome icons.
 */
internal enum class ChromeIcon {
    Menu,
    Add,
    Search,
    ClearCircle,
    Gear,
    NewThread,
    Device,
    Display,
    Person,
    Sparkles,
    Paperclip
}
