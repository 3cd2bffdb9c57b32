/*
 * Reads one byte range of a media asset by sending a binary request with an empty body and a JSON
 * header that carries the range. The reply header must report success, echo the asset id and
 * offset, and state a length equal to the number of bytes returned; only then is an EdgeMediaRange
 * built. Malformed JSON and failed argument checks become a media-unavailable error, while
 * transport-unavailable errors pass through unchanged.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

internal suspend fun MediaDataPlaneClient.readAssetRangeInternal(
    assetId: String,
    offset: Long,
    length: Long,
    deviceId: String,
    accountId: String,
    intent: ConnectIntent,
    relayUrls: List<String>,
): EdgeMediaRange {
    return try {
        // Offset may be zero, but length must be at least one byte; a failure here is converted
        // into the unavailable error below.
        require(offset >= 0 && length > 0) { "invalid media range" }
        val requestPayload = JSONObject()
            .put("version", 2)
            .put("kind", "media.read_asset_range.v2")
            .put("request_id", requestId("range"))
            .put("account_id", accountId)
            .put("asset_id", assetId)
            .put("device_id", deviceId)
            .put("offset", offset)
            .put("length", length)
            .put("chunk_len", 0)
        val response = sendBinaryRequest(
            intent = intent,
            relayUrls = relayUrls,
            header = requestPayload,
            body = ByteArray(0),
        )
        val payload = response.first
        val chunk = response.second
        if (!payload.requiredBoolean("ok")) {
            logMediaBinaryFailure("read_asset_range", assetId, "offset=$offset length=$length", payload)
            throw mediaDataPlaneUnavailable()
        }
        payload.requireMatchingString("asset_id", assetId)
        val responseOffset = payload.requiredNonNegativeLong("offset")
        val responseLength = payload.requiredNonNegativeLong("length")
        val fileSize = payload.requiredNonNegativeLong("size_bytes")
        val eof = payload.requiredBoolean("eof")
        // A reply for offset 0 that states length 100 but carries 99 bytes fails here, so the
        // returned bytes always match the header's length and the requested offset.
        if (responseOffset != offset || responseLength != chunk.size.toLong()) {
            throw mediaDataPlaneUnavailable()
        }
        EdgeMediaRange(
            assetId = payload.requiredNonBlankString("asset_id"),
            displayName = payload.optionalNonBlankString("display_name"),
            mimeType = payload.optionalNonBlankString("mime_type"),
            sizeBytes = fileSize,
            offset = responseOffset,
            length = responseLength,
            eof = eof,
            bytes = chunk,
        )
    } catch (e: HermesTransportUnavailableException) {
        // Rethrown first so transport failures are not reported as data-plane errors.
        throw e
    } catch (e: JSONException) {
        throw mediaDataPlaneUnavailable()
    } catch (_: IllegalArgumentException) {
        throw mediaDataPlaneUnavailable()
    }
}
