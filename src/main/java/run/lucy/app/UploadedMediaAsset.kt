/*
 * Holds the metadata of an uploaded media asset and turns it into a chat attachment.
 */
package run.lucy.app

data class UploadedMediaAsset(
  val assetId: String,
  val displayName: String,
  val kind: String,
  val mimeType: String?,
  val sizeBytes: Long,
  val absolutePath: String? = null
) {
  fun attachment(id: String): HermesChatAttachment {
    return HermesChatAttachment(
      id = id,
      name = displayName,
      kind = kind,
      mimeType = mimeType,
      sizeBytes = sizeBytes,
      locator = MediaLocator(
        kind = "edge_media",
        assetId = assetId,
        url = "lucy://media/$assetId"
      ),
      edgeMediaAssetId = assetId,
      absolutePath = absolutePath
    )
  }
}
