/*
 * Models one chat attachment and converts it to and from JSON. Serialization trims both path
 * fields before writing them. Parsing goes through one private function that reads required and
 * optional fields with strict helpers, builds the attachment, normalizes its edge media locator
 * and then validates the result. The two public entry points differ only in whether the local
 * preview path is kept.
 */
package run.lucy.app

import org.json.JSONObject

data class HermesChatAttachment(
    val id: String,
    val name: String,
    val kind: String,
    val mimeType: String?,
    val sizeBytes: Long?,
    val locator: MediaLocator?,
    val edgeMediaAssetId: String? = null,
    val absolutePath: String? = null,
    val localPreviewPath: String? = null,
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("name", name)
            .put("kind", kind)
            .putNullable("mime_type", mimeType)
            .putNullable("size_bytes", sizeBytes)
            .putNullable("edge_media_asset_id", edgeMediaAssetIdOrNull(this))
            .putNullable("absolute_path", absolutePath?.trim()?.takeIf { it.isNotBlank() })
            .putNullable("local_preview_path", localPreviewPath?.trim()?.takeIf { it.isNotBlank() })
            .putNullable("locator", locator?.toJson())
    }

    companion object {
        /**
         * Used for payloads whose local_preview_path must be ignored; the parsed attachment always
         * has a null preview path.
         */
        fun fromJson(payload: JSONObject): HermesChatAttachment {
            return fromJson(payload, includeLocalPreviewPath = false)
        }

        /**
         * Used for cached payloads, so a previously stored local preview path survives a round
         * trip through toJson.
         */
        fun fromCacheJson(payload: JSONObject): HermesChatAttachment {
            return fromJson(payload, includeLocalPreviewPath = true)
        }

        private fun fromJson(
            payload: JSONObject,
            includeLocalPreviewPath: Boolean,
        ): HermesChatAttachment {
            // Every read passes the same label, "Hermes App attachment", to the strict helpers,
            // presumably for error messages.
            val locatorJson = payload.optJSONObjectStrictOrNull("locator", "Hermes App attachment")
            val locator = locatorJson?.let(MediaLocator::fromJson)
            val edgeMediaAssetId = payload.optStringStrictOrNull("edge_media_asset_id", "Hermes App attachment")
            val absolutePath = payload.optStringStrictOrNull("absolute_path", "Hermes App attachment")
            // Validation runs on the normalized copy, so the checks see the locator and path that
            // are actually returned, not the raw ones.
            return HermesChatAttachment(
                id = payload.requiredNonBlankString("id", "Hermes App attachment"),
                name = payload.requiredNonBlankString("name", "Hermes App attachment"),
                kind = payload.requiredNonBlankString("kind", "Hermes App attachment"),
                mimeType = payload.optStringStrictOrNull("mime_type", "Hermes App attachment"),
                sizeBytes = payload.optNonNegativeLongOrNull("size_bytes", "Hermes App attachment"),
                locator = locator,
                edgeMediaAssetId = edgeMediaAssetId,
                absolutePath = absolutePath,
                localPreviewPath = if (includeLocalPreviewPath) {
                    payload.optStringStrictOrNull("local_preview_path", "Hermes App attachment")
                } else {
                    null
                },
            ).withNormalizedEdgeMediaLocator().also { normalized ->
                normalized.locator?.validateForHermesAttachment()
                normalized.absolutePath?.let(::validateHermesAttachmentAbsolutePath)
            }
        }
    }
}
