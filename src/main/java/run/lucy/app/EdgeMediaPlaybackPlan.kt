/*
 * Value describing how one asset plays: its mode, plus an optional playlist path or MIME type.
 */
package run.lucy.app

data class EdgeMediaPlaybackPlan(
    val assetId: String,
    val mode: String,
    val playlistPath: String?,
    val directMimeType: String?,
)
