/*
 * Gathers an account's assets by requesting media.list_assets pages of up to 100 and following
 * each page's next cursor until a page returns none. Assets are appended in page order.
 * Transport-unavailable errors pass through, and any other JSON or argument failure becomes
 * mediaDataPlaneUnavailable.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

internal suspend fun MediaDataPlaneClient.listAssets(
    accountId: String,
    deviceId: String?,
    intent: ConnectIntent,
    relayUrls: List<String>,
): List<EdgeMediaAsset> {
    try {
        val assets = mutableListOf<EdgeMediaAsset>()
        val seenCursors = mutableSetOf<String>()
        var cursor: String? = null
        do {
            val payload = JSONObject()
                .put("account_id", accountId)
                .put("device_id", deviceId)
                .put("limit", 100)
            // Only the first request goes without a cursor; each later one sends the cursor
            // returned by the page before it.
            if (cursor != null) {
                payload.put("cursor", cursor)
            }

            val envelope = sendJsonRequest(
                intent = intent,
                relayUrls = relayUrls,
                kind = "media.list_assets",
                payload = payload,
            )
            val page = mediaAssetPageFromJson(envelope.getJSONObject("payload"))
            assets += page.assets
            val nextCursor = page.nextCursor
            cursor = nextCursor
            // A cursor seen before would make the paging loop forever.
            if (nextCursor != null && !seenCursors.add(nextCursor)) {
                throw mediaDataPlaneUnavailable()
            }
        } while (cursor != null)
        return assets
    } catch (e: HermesTransportUnavailableException) {
        throw e
    } catch (e: JSONException) {
        // A bad page ends the whole listing, and assets already collected from earlier pages are
        // not returned.
        throw mediaDataPlaneUnavailable()
    } catch (e: IllegalArgumentException) {
        throw mediaDataPlaneUnavailable()
    }
}
