/*
 * Holds a media asset's bytes with its name, type and size, and overrides equality so that two
 * instances with equal fields and equal byte contents compare equal.
 */
package run.lucy.app

data class EdgeMediaAssetContent(
    val assetId: String,
    val displayName: String?,
    val mimeType: String?,
    val sizeBytes: Long,
    val bytes: ByteArray,
) {
    // Compares the byte content rather than the array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EdgeMediaAssetContent) return false
        return assetId == other.assetId &&
            displayName == other.displayName &&
            mimeType == other.mimeType &&
            sizeBytes == other.sizeBytes &&
            bytes.contentEquals(other.bytes)
    }

    /**
     * Mirrors equals field by field and uses contentHashCode for the bytes, so equal instances
     * hash alike, and a null name or type adds 0.
     */
    override fun hashCode(): Int {
        var result = assetId.hashCode()
        result = 31 * result + (displayName?.hashCode() ?: 0)
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + sizeBytes.hashCode()
        result = 31 * result + bytes.contentHashCode()
        return result
    }
}
