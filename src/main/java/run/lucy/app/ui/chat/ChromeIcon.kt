package run.lucy.app.ui.chat

/**
 * Chat chrome icons; private to this file.
 */
private enum class ChromeIcon {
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
