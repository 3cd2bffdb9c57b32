/*
 * Describes one platform input field, required and not secret by default.
 */
package run.lucy.app.ui.device

internal data class HermesPlatformFieldSpec(
    val key: String,
    val title: String,
    val placeholder: String,
    val secret: Boolean = false,
    val required: Boolean = true
)
