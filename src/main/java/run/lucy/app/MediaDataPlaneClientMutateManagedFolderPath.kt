/*
 * Sends a managed folder path change under the caller's request kind and returns the folder path
 * list parsed from the reply payload. Transport-unavailable errors pass through, and other
 * failures become mediaLibraryRootsUnavailable.
 */
package run.lucy.app

import org.json.JSONException
import org.json.JSONObject

internal suspend fun MediaDataPlaneClient.mutateManagedFolderPathInternal(
    path: String,
    intent: ConnectIntent,
    relayUrls: List<String>,
    kind: String,
    accountId: String,
): List<ManagedMediaFolderPath> {
    try {
        val normalizedPath = path.trim()
        // An empty or whitespace-only path is rejected before any request; the
        // IllegalArgumentException is caught below and becomes mediaLibraryRootsUnavailable.
        if (normalizedPath.isEmpty()) {
            throw IllegalArgumentException("missing managed folder path")
        }

        val envelope = sendJsonRequest(
            intent = intent,
            relayUrls = relayUrls,
            kind = kind,
            payload = JSONObject()
                .put("account_id", accountId)
                .put("path", normalizedPath),
            failureMessage = "设备文件夹路径管理暂时不可用，请稍后重试。",
        )
        return managedMediaFolderPathsFromPayload(envelope.getJSONObject("payload"))
    } catch (e: HermesTransportUnavailableException) {
        throw e
    } catch (e: JSONException) {
        throw mediaLibraryRootsUnavailable()
    } catch (e: IllegalArgumentException) {
        throw mediaLibraryRootsUnavailable()
    }
}
