/*
 * Requests the playback plan for one asset with sendJsonRequest and turns the reply payload into
 * an EdgeMediaPlaybackPlan. Transport-unavailable errors pass through unchanged, while JSON and
 * argument errors become mediaDataPlaneUnavailable.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

internal suspend fun MediaDataPlaneClient.getPlaybackPlanInternal(
    accountId: String,
    assetId: String,
    preferredMode: String?,
    intent: ConnectIntent,
    relayUrls: List<String>,
): EdgeMediaPlaybackPlan {
    try {
        val payload = JSONObject()
            .put("account_id", accountId)
            .put("asset_id", assetId)
        // A null or blank preferred mode is left out of the request rather than sent empty.
        if (preferredMode != null && preferredMode.isNotBlank()) {
            payload.put("preferred_mode", preferredMode)
        }
        val envelope = sendJsonRequest(
            intent = intent,
            relayUrls = relayUrls,
            kind = "media.get_playback_plan.v2",
            payload = payload,
        )
        val planPayload = envelope.getJSONObject("payload")
        // The plan takes the asset id from the reply, not the requested one; asset id and mode are
        // required, while playlist path and MIME type may be absent.
        val returnedAssetId = planPayload.requiredNonBlankString("asset_id")
        val mode = planPayload.requiredNonBlankString("mode")
        return EdgeMediaPlaybackPlan(
            assetId = returnedAssetId,
            mode = mode,
            playlistPath = planPayload.optionalNonBlankString("playlist_path"),
            directMimeType = planPayload.optionalNonBlankString("direct_mime_type"),
        )
    } catch (e: HermesTransportUnavailableException) {
        throw e
    } catch (e: JSONException) {
        throw mediaDataPlaneUnavailable()
    } catch (e: IllegalArgumentException) {
        throw mediaDataPlaneUnavailable()
    }
}
