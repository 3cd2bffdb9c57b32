/*
 * Lists the three roles a drawer search source or match can carry.
 */
package run.lucy.app.ui.chat

enum class ChatDrawerSearchSourceRole {
    User,
    Assistant,
    Attachment,
}
