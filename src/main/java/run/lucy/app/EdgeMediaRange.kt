/*
 * Carries one slice of an asset's bytes together with the asset's name, MIME type and total size.
 * It also records where the slice sits (offset and length) and whether it reaches the end.
 * Equality and hashing are overridden so two ranges holding the same bytes match.
 */
package run.lucy.app

data class EdgeMediaRange(
    val assetId: String,
    val displayName: String?,
    val mimeType: String?,
    val sizeBytes: Long,
    val offset: Long,
    val length: Long,
    val eof: Boolean,
    val bytes: ByteArray,
) {
    // Compares the byte payload by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EdgeMediaRange) return false
        return assetId == other.assetId &&
            displayName == other.displayName &&
            mimeType == other.mimeType &&
            sizeBytes == other.sizeBytes &&
            offset == other.offset &&
            length == other.length &&
            eof == other.eof &&
            bytes.contentEquals(other.bytes)
    }

    /**
     * Folds every field in with a factor of 31, and null names or MIME types add 0. The bytes are
     * hashed by content, so ranges that equals treats as equal also hash alike.
     */
    override fun hashCode(): Int {
        var result = assetId.hashCode()
        result = 31 * result + (displayName?.hashCode() ?: 0)
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + sizeBytes.hashCode()
        result = 31 * result + offset.hashCode()
        result = 31 * result + length.hashCode()
        result = 31 * result + eof.hashCode()
        result = 31 * result + bytes.contentHashCode()
        return result
    }
}
