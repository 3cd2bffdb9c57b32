/*
 * Holds one page of media assets together with an optional nextCursor string.
 */
package run.lucy.app

internal data class EdgeMediaAssetPage(
    val assets: List<EdgeMediaAsset>,
    val nextCursor: String?,
)
