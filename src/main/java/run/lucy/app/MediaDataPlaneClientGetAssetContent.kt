/*
 * Fetches one rendition of an asset in a single binary request. It sends a version 2 JSON header
 * with an empty body through sendBinaryRequest. Before building EdgeMediaAssetContent from the
 * header fields, it checks the reply's ok flag, its asset id and the body's size. Transport
 * exceptions pass through unchanged, while JSON and argument errors become
 * mediaDataPlaneUnavailable.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

internal suspend fun MediaDataPlaneClient.getAssetContent(
    assetId: String,
    rendition: String,
    maxBytes: Long,
    accountId: String,
    deviceId: String,
    intent: ConnectIntent,
    relayUrls: List<String>,
): EdgeMediaAssetContent {
    try {
        require(assetId.isNotBlank()) { "invalid media content request" }
        require(rendition.isNotBlank()) { "invalid media content request" }
        require(maxBytes > 0) { "invalid media content request" }
        // The maxBytes limit sent here is enforced again on the reply body below.
        val envelope = JSONObject()
            .put("version", 2)
            .put("kind", "media.get_asset_content.v2")
            .put("request_id", requestId("content"))
            .put("account_id", accountId)
            .put("asset_id", assetId)
            .put("device_id", deviceId)
            .put("rendition", rendition)
            .put("max_bytes", maxBytes)
            .put("chunk_len", 0)
        val (header, body) = sendBinaryRequest(
            intent = intent,
            relayUrls = relayUrls,
            header = envelope,
            body = byteArrayOf(),
        )
        // A failed reply is logged with its rendition and limit before it is reported as
        // unavailable.
        if (header.requiredBoolean("ok").not()) {
            logMediaBinaryFailure(
                operation = "get_asset_content",
                assetId = assetId,
                context = "rendition=$rendition maxBytes=$maxBytes",
                responseHeader = header,
            )
            throw mediaDataPlaneUnavailable()
        }
        // The reply's asset_id is checked against the requested id before the body is used.
        header.requireMatchingString("asset_id", assetId)
        // An empty body is rejected, and so is one over the limit; with maxBytes 1000, a 1001-byte
        // body fails.
        if (body.isEmpty() || body.size.toLong() > maxBytes) {
            throw mediaDataPlaneUnavailable()
        }
        // The body's length is passed as the default for size_bytes, so a 512-byte body with no
        // size_bytes in the header gives the value passed for that default.
        return EdgeMediaAssetContent(
            assetId = header.requiredNonBlankString("asset_id"),
            displayName = header.optionalNonBlankString("display_name"),
            mimeType = header.optionalNonBlankString("mime_type"),
            sizeBytes = header.optionalNonNegativeLong("size_bytes", body.size.toLong()),
            bytes = body,
        )
    } catch (e: HermesTransportUnavailableException) {
        throw e
    } catch (e: JSONException) {
        // Malformed responses and invalid requests are reported as an unavailable media data plane.
        throw mediaDataPlaneUnavailable()
    } catch (e: IllegalArgumentException) {
        throw mediaDataPlaneUnavailable()
    }
}
