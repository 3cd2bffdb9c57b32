/*
 * Holds body text size, line height and paragraph and question spacing, in sp and dp.
 */
package run.lucy.app.ui.settings

internal data class PreviewRenderStyleSpec(
    val bodySizeSp: Float,
    val lineHeightSp: Float,
    val paragraphSpacingDp: Float,
    val questionSpacingDp: Float
)
