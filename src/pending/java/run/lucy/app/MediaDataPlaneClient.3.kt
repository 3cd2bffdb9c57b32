package run.lucy.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// This file shows part 3 of 10 of the class MediaDataPlaneClient. This part holds the asset listing,
// asset content, waiting-for-asset, asset deletion and managed folder path operations.
// Members used here and declared in other parts:
//   private suspend fun mutateManagedFolderPath(intent: ConnectIntent, relayUrls: List<String>, accountId: String, path: String, kind: String): List<ManagedMediaFolderPath>
//   suspend fun sendJsonRequest(intent: ConnectIntent, relayUrls: List<String>, method: String, payload: JSONObject, unavailableMessage: String, flag: Boolean, handler: ((JSONObject) -> Unit)?): JSONObject
//   fun mediaLibraryRootsUnavailable(): HermesTransportUnavailableException
//   fun managedMediaFolderPathsFromPayload(payload: JSONObject): List<ManagedMediaFolderPath>
internal class MediaDataPlaneClient {
    suspend fun listAssets(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String?
    ): List<EdgeMediaAsset> = withContext(Dispatchers.IO) {
        val body = JSONObject().put("account_id", accountId.trim())
        // device_id is sent only when non-blank after trimming; otherwise the listing is not
        // narrowed to one device.
        deviceId?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("device_id", it) }
        val response = sendJsonRequest(
            intent,
            relayUrls,
            "media.assets.list.v1",
            body,
            unavailableMessage = "媒体列表暂时不可用，请稍后重试。",
            disallowResponseFallback = true
        )
        // getJSONObject throws JSONException when the reply has no payload object, while a missing
        // items array just yields an empty list.
        val payload = response.getJSONObject("payload")
        val items = payload.optJSONArray("items") ?: JSONArray()
        (0 until items.length()).mapNotNull { index ->
            items.optJSONObject(index)?.toEdgeMediaAssetOrNull()
        }
    }

    suspend fun getAssetContent(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String?,
        assetId: String,
        rendition: String = "grid",
        maxBytes: Long = 256L * 1024L
    ): EdgeMediaAssetContent = withContext(Dispatchers.IO) {
        // A blank id throws before any request is sent.
        val trimmedAssetId = assetId.trim().ifEmpty {
            throw IllegalArgumentException("asset_id required")
        }
        val body = JSONObject()
            .put("account_id", accountId.trim())
            .put("asset_id", trimmedAssetId)
            .put("rendition", rendition.ifBlank { "grid" })
            .put("max_bytes", maxBytes.coerceIn(16L * 1024L, 2L * 1024L * 1024L))
        deviceId?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("device_id", it) }
        val response = sendJsonRequest(
            intent,
            relayUrls,
            "media.asset.get_content.v1",
            body,
            unavailableMessage = "媒体预览暂时不可用，请稍后重试。",
            disallowResponseFallback = true
        )
        val payload = response.getJSONObject("payload")
        // A missing or blank mime falls back to image/jpeg.
        val mime = payload.optString("mime").trim().ifEmpty { "image/jpeg" }
        val dataUri = payload.optString("data_uri").trim()
        // A reply without data_uri is treated as an unavailable transport rather than returning
        // empty content.
        if (dataUri.isEmpty()) throw HermesTransportUnavailableException(AutomatorPhotoActionFallbackMessage)
        EdgeMediaAssetContent(
            assetId = payload.optString("asset_id").trim().ifEmpty { trimmedAssetId },
            mime = mime,
            byteSize = payload.optLong("byte_size").coerceAtLeast(0L),
            width = payload.optLong("width").coerceAtLeast(0L),
            height = payload.optLong("height").coerceAtLeast(0L),
            truncated = payload.optBoolean("truncated", false),
            dataUri = dataUri
        )
    }

    suspend fun awaitListedAsset(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        deviceId: String?,
        assetId: String,
        attempts: Int = 6,
        retryDelayMillis: Long = 250L
    ): EdgeMediaAsset {
        val expectedAssetId = assetId.trim()
        // A blank id can never match a listed asset, so it fails at once with the same message as
        // an exhausted wait instead of polling.
        if (expectedAssetId.isEmpty()) throw HermesTransportUnavailableException("媒体上传成功，但设备文件列表尚未返回该项目。")
        val expectedDeviceId = deviceId?.trim()?.takeIf { it.isNotEmpty() }
        // Runs at least once even when attempts is zero or negative; each round first lists the
        // expected device, then (if one was given) all devices, so an asset the relay files under
        // another device still matches. Ids compare case-insensitively.
        repeat(attempts.coerceAtLeast(1)) { attempt ->
            val matched = listAssets(intent, relayUrls, accountId, expectedDeviceId)
                .firstOrNull { it.assetId.equals(expectedAssetId, ignoreCase = true) }
            if (matched != null) return matched
            if (expectedDeviceId != null) {
                listAssets(intent, relayUrls, accountId, null)
                    .firstOrNull { it.assetId.equals(expectedAssetId, ignoreCase = true) }
                    ?.let { return it }
            }
            // No delay after the last round, so the default 6 attempts wait at most 5 × 250 ms =
            // 1.25 s in total before the failure is thrown.
            if (attempt < attempts.coerceAtLeast(1) - 1) delay(retryDelayMillis.coerceAtLeast(0L))
        }
        throw HermesTransportUnavailableException("媒体上传成功，但设备文件列表尚未返回该项目。")
    }

    suspend fun deleteAsset(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        assetId: String
    ): String = withContext(Dispatchers.IO) {
        val trimmedAssetId = assetId.trim().ifEmpty {
            throw IllegalArgumentException("asset_id required")
        }
        val response = sendJsonRequest(
            intent,
            relayUrls,
            "media.asset.delete.v1",
            JSONObject()
                .put("account_id", accountId.trim())
                .put("asset_id", trimmedAssetId),
            unavailableMessage = "媒体删除暂时不可用，请稍后重试。",
            disallowResponseFallback = true
        )
        val payload = response.getJSONObject("payload")
        // Returns the id the reply confirms, or the requested id when the reply leaves it blank.
        payload.optString("asset_id").trim().ifEmpty { trimmedAssetId }
    }

    suspend fun listManagedFolderPaths(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String
    ): List<ManagedMediaFolderPath> = withContext(Dispatchers.IO) {
        try {
            val response = sendJsonRequest(
                intent,
                relayUrls,
                "media.library_roots.list.v1",
                JSONObject().put("account_id", accountId),
                unavailableMessage = "设备文件夹路径管理暂时不可用，请稍后重试。"
            )
            managedMediaFolderPathsFromPayload(response.getJSONObject("payload"))
        } catch (error: HermesTransportUnavailableException) {
            throw error
        } catch (error: JSONException) {
            throw mediaLibraryRootsUnavailable()
        } catch (error: IllegalArgumentException) {
            throw mediaLibraryRootsUnavailable()
        }
    }

    suspend fun addManagedFolderPath(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        path: String
    ): List<ManagedMediaFolderPath> {
        return mutateManagedFolderPath(intent, relayUrls, accountId, path, "media.library_roots.add.v1")
    }

    suspend fun removeManagedFolderPath(
        intent: ConnectIntent,
        relayUrls: List<String>,
        accountId: String,
        path: String
    ): List<ManagedMediaFolderPath> {
        return mutateManagedFolderPath(intent, relayUrls, accountId, path, "media.library_roots.remove.v1")
    }

}
