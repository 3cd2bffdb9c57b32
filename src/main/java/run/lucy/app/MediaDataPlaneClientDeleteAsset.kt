package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

/**
 * Deletes a media asset through the Hermes data-plane relay.
 *
 * @param assetId Media asset identifier.
 * @param intent Connect intent used for the request.
 * @param relayUrls Relay URLs used for the request.
 * @param accountId Account that owns the asset.
 * @return The trimmed identifier of the deleted asset.
 */
internal suspend fun MediaDataPlaneClient.deleteAsset(
    assetId: String,
    intent: ConnectIntent,
    relayUrls: List<String>,
    accountId: String,
): String =
    try {
        val cleanAssetId = assetId.trim()
        // A blank or whitespace-only id fails here before any request is sent, and the catch below
        // turns it into the unavailable error.
        require(cleanAssetId.isNotEmpty()) { "missing media asset to delete" }
        val request = JSONObject()
            .put("account_id", accountId)
            .put("asset_id", cleanAssetId)
        sendJsonRequest(
            intent,
            relayUrls,
            "media.delete_asset.v2",
            request,
        )
        // Returns the trimmed id, which may differ from the caller's input.
        cleanAssetId
    } catch (error: HermesTransportUnavailableException) {
        // Transport loss is rethrown as is, not folded into the data-plane error.
        throw error
    } catch (_: JSONException) {
        throw mediaDataPlaneUnavailable()
    } catch (_: IllegalArgumentException) {
        throw mediaDataPlaneUnavailable()
    }
