/*
 * Pairs a title string with an html string as one immutable value.
 */
package run.lucy.app.ui.chat

internal data class HtmlPreviewContent(
    val title: String,
    val html: String,
)
