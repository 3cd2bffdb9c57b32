/*
 * Module-internal value holding a label, an input string, a content description and a test-tag
 * suffix.
 */
package run.lucy.app.ui.device

internal data class RemoteTerminalControlKey(
    val label: String,
    val input: String,
    val contentDescription: String,
    val testTagSuffix: String,
)
