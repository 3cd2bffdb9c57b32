/*
 * Holds one media reference and checks it by its kind. fromJson builds a locator from a JSON
 * object and rejects legacy transfer fields, but it does not check the fields for the kind, so
 * callers must call validateForHermesAttachment next. That method dispatches on kind and throws
 * IllegalArgumentException when a field needed by that kind is missing or malformed. Fields the
 * chosen kind does not use are ignored.
 */
package run.lucy.app

import java.net.URI
import java.util.Base64
import org.json.JSONObject

data class MediaLocator(
    val kind: String,
    val assetId: String? = null,
    val url: String? = null,
    val sha256: String? = null,
    val inlineBase64: String? = null,
    val mimeType: String? = null,
    val path: String? = null,
    val sizeBytes: Long? = null,
    val previewUrl: String? = null,
    val playbackUrl: String? = null,
    val originalUrl: String? = null,
) {
    fun validateForHermesAttachment() {
        when (kind) {
            "edge_media" -> {
                // A blank or null assetId falls back to an id taken from url; orEmpty turns a null
                // result into "" so that the require below fails with its message.
                val resolvedAssetId = assetId.orEmpty().trim().ifBlank {
                    edgeMediaAssetIdFromLocatorUrl(url)
                }.orEmpty()
                require(resolvedAssetId.isNotBlank()) {
                    "edge_media locator requires asset_id or lucy://media/<asset_id> url"
                }
            }
            "local_file" -> {
                val localPath = path.orEmpty().trim().ifBlank { url.orEmpty().trim() }
                require(localPath.isNotBlank()) { "local_file locator requires path or file:// url" }
                if (localPath.startsWith("file://")) {
                    val uri = URI(localPath)
                    require(uri.scheme == "file") { "local_file locator url must use file://" }
                    require(uri.host.isNullOrBlank()) { "local_file locator file:// url must not include a host" }
                    require(!uri.path.isNullOrBlank()) { "local_file locator file:// url must include a path" }
                    require(uri.path.startsWith("/")) { "local_file locator file:// url must resolve to a local absolute path" }
                } else {
                    require(localPath.startsWith("/")) { "local_file locator path must be absolute" }
                }
            }
            "inline" -> {
                val encoded = inlineBase64.orEmpty().trim()
                require(encoded.isNotBlank()) { "inline locator requires inline_base64" }
                // The basic decoder rejects any character outside the Base64 alphabet, including
                // line breaks, and the failure becomes an IllegalArgumentException.
                val bytes = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
                    ?: throw IllegalArgumentException("inline locator inline_base64 is not valid base64")
                require(bytes.isNotEmpty()) { "inline locator inline_base64 must not be empty" }
                // The limit applies to decoded bytes, not encoded length: a 350000-character
                // string decodes to about 262500 bytes and is rejected.
                require(bytes.size <= 262144) {
                    "inline locator exceeds 262144 byte limit; use edge_media"
                }
                require(!mimeType.isNullOrBlank()) { "inline locator requires mime_type" }
            }
            "external_url", "signed_url" -> {
                // A null url becomes "", whose URI has a null scheme, so both comparisons fail and
                // the require throws.
                val external = URI(url?.trim().orEmpty())
                require(external.scheme.equals("http", ignoreCase = true) || external.scheme.equals("https", ignoreCase = true)) {
                    "$kind locator url must use one of: http, https"
                }
            }
            else -> throw IllegalArgumentException("unsupported media locator kind `$kind`; use edge_media, local_file, inline, external_url, or signed_url")
        }
    }

    companion object {
        /**
         * Rejects legacy fields first, so a payload with any of them fails before kind is read.
         */
        fun fromJson(payload: JSONObject): MediaLocator {
            require(!payload.hasAnyLegacyTransferField()) {
                "media locator uses legacy transfer fields; use edge_media, local_file, inline, external_url, or signed_url"
            }
            val scope = "media locator"
            // url falls back to signed_url and inlineBase64 to data_base64 only when the first key
            // yields null.
            return MediaLocator(
                kind = payload.optStringStrictOrNull("kind", scope) ?: throw IllegalArgumentException("media locator.kind is required"),
                assetId = payload.optStringStrictOrNull("asset_id", scope),
                url = payload.optStringStrictOrNull("url", scope)
                    ?: payload.optStringStrictOrNull("signed_url", scope),
                sha256 = payload.optStringStrictOrNull("sha256", scope),
                inlineBase64 = payload.optStringStrictOrNull("inline_base64", scope)
                    ?: payload.optStringStrictOrNull("data_base64", scope),
                mimeType = payload.optStringStrictOrNull("mime_type", scope),
                path = payload.optStringStrictOrNull("path", scope),
                sizeBytes = payload.optNonNegativeLongOrNull("size_bytes", scope),
                previewUrl = payload.optStringStrictOrNull("preview_url", scope),
                playbackUrl = payload.optStringStrictOrNull("playback_url", scope),
                originalUrl = payload.optStringStrictOrNull("original_url", scope),
            )
        }
    }
}
