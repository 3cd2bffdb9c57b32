/*
 * Groups a title and a note string with an optional preview that may be null.
 */
package run.lucy.app.ui.chat

internal data class ExecutionStepDisplay(
    val title: String,
    val note: String,
    val preview: String?,
)
