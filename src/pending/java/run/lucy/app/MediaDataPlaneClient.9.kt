package run.lucy.app

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class MediaDataPlaneClient {
    /**
     * These messages are shown to the user as written, so they carry no technical detail.
     */
    private fun speedTestUnavailable(): HermesTransportUnavailableException {
        return HermesTransportUnavailableException("设备数据面测速暂时不可用，请稍后重试。")
    }

    private fun mediaLibraryIndexUnavailable(): HermesTransportUnavailableException {
        return HermesTransportUnavailableException("设备媒体索引刷新暂时不可用，请稍后重试。")
    }

    fun logMediaBinaryFailure(
        operation: String,
        assetId: String,
        context: String,
        responseHeader: JSONObject,
    ) {
        // The literal "none" stands in for a missing or null field so the log line always has the
        // same shape.
        val errorCode = responseHeader.optStringOrNull("error_code") ?: "none"
        val errorMessage = responseHeader.optStringOrNull("error_message") ?: "none"
        Log.w(
            "LucyDeviceMedia",
            "Media binary request failed operation=$operation asset=$assetId $context " +
                "code=$errorCode message=$errorMessage",
        )
    }

    private fun uploadedAssetFromJson(
        asset: JSONObject,
        fallbackDisplayName: String,
        fallbackKind: String,
        fallbackMimeType: String,
        fallbackSizeBytes: Long,
        absolutePath: String,
    ): UploadedMediaAsset {
        return UploadedMediaAsset(
            assetId = asset.requiredNonBlankString("asset_id"),
            displayName = displayAttachmentName(asset.optionalNonBlankString("display_name") ?: fallbackDisplayName),
            kind = asset.optionalNonBlankString("kind") ?: fallbackKind,
            mimeType = asset.optionalNonBlankString("mime_type") ?: fallbackMimeType,
            sizeBytes = asset.optionalNonNegativeLong("size_bytes", fallbackSizeBytes),
            absolutePath = absolutePath,
        )
    }

    private fun mediaAssetFromJson(asset: JSONObject): EdgeMediaAsset {
        return EdgeMediaAsset(
            assetId = asset.requiredNonBlankString("asset_id"),
            deviceId = asset.optionalNonBlankString("device_id"),
            displayName = displayAttachmentName(asset.optionalNonBlankString("display_name") ?: "附件"),
            kind = asset.optionalNonBlankString("kind")
                ?: asset.optionalNonBlankString("media_kind")
                ?: asset.optionalNonBlankString("asset_kind")
                ?: asset.optionalNonBlankString("content_kind")
                ?: "file",
            mimeType = asset.optionalNonBlankString("mime_type")
                ?: asset.optionalNonBlankString("content_type"),
            sizeBytes = asset.requiredNonNegativeLong("size_bytes"),
            storageMode = asset.requiredNonBlankString("storage_mode"),
            createdAtMs = asset.requiredNonNegativeLong("created_at_ms"),
            durationMs = asset.optionalNonNegativeLong("duration_ms", 0L).takeIf { it > 0L },
            previewUrl = asset.optionalNonBlankString("preview_url"),
            playbackUrl = asset.optionalNonBlankString("playback_url"),
            originalUrl = asset.optionalNonBlankString("original_url"),
        )
    }

    fun mediaAssetPageFromJson(payload: JSONObject): EdgeMediaAssetPage {
        val assetsArray = payload.getJSONArray("assets")
        // Both snake_case and camelCase are accepted; snake_case wins when both are present, and a
        // blank cursor counts as no further page.
        val nextCursor = payload.optionalNonBlankString("next_cursor")
            ?: payload.optionalNonBlankString("nextCursor")
        return EdgeMediaAssetPage(
            assets = List(assetsArray.length()) { index ->
                mediaAssetFromJson(assetsArray.getJSONObject(index))
            },
            nextCursor = nextCursor,
        )
    }

    fun managedMediaFolderPathsFromPayload(payload: JSONObject): List<ManagedMediaFolderPath> {
        val rootsArray = payload.optJSONArrayStrictOrNull("roots", "media library roots response")
            ?: throw JSONException("media library roots response missing roots")
        // One root that is not an object fails the whole list instead of being skipped, so callers
        // never get a partial set of roots.
        return List(rootsArray.length()) { index ->
            rootsArray.optJSONObject(index)
                ?.let(::managedMediaFolderPathFromJson)
                ?: throw JSONException("media library roots response has invalid root")
        }
    }

    private fun managedMediaFolderPathFromJson(payload: JSONObject): ManagedMediaFolderPath {
        return ManagedMediaFolderPath(
            path = payload.requiredNonBlankString("path"),
            relativePath = payload.optionalNonBlankString("relative_path")
                ?: payload.optionalNonBlankString("relativePath")
                ?: payload.requiredNonBlankString("path"),
            isDefault = payload.optionalBoolean("is_default")
                ?: payload.optionalBoolean("isDefault")
                ?: false,
            canRemove = payload.optionalBoolean("can_remove")
                ?: payload.optionalBoolean("canRemove")
                ?: false,
        )
    }

    fun JSONObject.requiredNonBlankString(name: String): String {
        if (!has(name) || isNull(name)) {
            throw JSONException("media upload response missing $name")
        }
        // A number or boolean in a required string field is rejected instead of being coerced, so
        // a wrong type fails the parse rather than producing text like "42".
        if (opt(name) !is String) {
            throw JSONException("media upload response field $name is not a string")
        }
        // Trimming happens before the blank check, so "  " is rejected as missing, and the value
        // returned never carries surrounding whitespace.
        return getString(name).trim().ifBlank {
            throw JSONException("media upload response missing $name")
        }
    }

    fun JSONObject.requireMatchingString(
        name: String,
        expected: String,
    ) {
        // The received value is trimmed before comparison but the expected one is not, so an
        // expected string with surrounding spaces never matches.
        if (requiredNonBlankString(name) != expected) {
            throw JSONException("media upload response has mismatched $name")
        }
    }

    fun JSONObject.requiredNonNegativeLong(name: String): Long {
        val value = optLongOrNull(name, "media upload response")
            ?: throw JSONException("media upload response missing $name")
        // Zero is accepted, so an empty file with size 0 passes; only values below zero are
        // invalid.
        if (value < 0L) {
            throw JSONException("media upload response has invalid $name")
        }
        return value
    }

    fun JSONObject.requiredBoolean(name: String): Boolean {
        if (!has(name) || isNull(name)) {
            throw JSONException("media upload response missing $name")
        }
        val value = opt(name)
        if (value !is Boolean) {
            throw JSONException("media upload response field $name is not a boolean")
        }
        return value
    }

    fun JSONObject.optionalNonBlankString(name: String): String? {
        val value = optStringOrNull(name)?.trim()
        return value.takeIf { !it.isNullOrBlank() }
    }

    fun JSONObject.optionalNonNegativeLong(
        name: String,
        fallback: Long,
    ): Long {
        // A present field that is negative or not a number throws instead of falling back; the
        // fallback covers only an absent or JSON null field.
        return if (has(name) && !isNull(name)) {
            requiredNonNegativeLong(name)
        } else {
            fallback
        }
    }

    private fun JSONObject.optionalLong(name: String): Long? {
        return optLongOrNull(name, "device data plane response")
    }

    private fun JSONObject.optionalInt(name: String): Int? {
        // The long is narrowed without a range check, so a value beyond Int range wraps instead of
        // failing.
        return optionalLong(name)?.toInt()
    }

    private fun JSONObject.optionalDouble(name: String): Double? {
        return if (has(name) && !isNull(name)) {
            // Any JSON number is accepted, integers included, and converted to Double; a string
            // such as "1.5" throws instead of being parsed.
            when (val value = opt(name)) {
                is Number -> value.toDouble()
                else -> throw JSONException("device data plane response field $name is not a number")
            }
        } else {
            null
        }
    }

    private fun JSONObject.optionalBoolean(name: String): Boolean? {
        return if (has(name) && !isNull(name)) {
            when (val value = opt(name)) {
                is Boolean -> value
                else -> throw JSONException("device data plane response field $name is not a boolean")
            }
        } else {
            null
        }
    }

    private fun JSONObject.optionalObject(name: String): JSONObject? {
        return if (has(name) && !isNull(name)) {
            when (val value = opt(name)) {
                is JSONObject -> value
                else -> throw JSONException("device data plane response field $name is not an object")
            }
        } else {
            null
        }
    }

    private fun JSONObject.optionalArray(name: String): JSONArray? {
        return if (has(name) && !isNull(name)) {
            when (val value = opt(name)) {
                is JSONArray -> value
                else -> throw JSONException("device data plane response field $name is not an array")
            }
        } else {
            null
        }
    }

    private fun deviceInfoFromJson(payload: JSONObject): DeviceInfoSnapshot {
        return DeviceInfoSnapshot(
            softwareVersion = payload.optionalNonBlankString("software_version")
                ?: payload.optionalNonBlankString("softwareVersion"),
            softwareBuildNumber = payload.optionalNonBlankString("software_build_number")
                ?: payload.optionalNonBlankString("softwareBuildNumber"),
            releasePath = payload.optionalNonBlankString("release_path")
                ?: payload.optionalNonBlankString("releasePath"),
            versionFormat = payload.optionalNonBlankString("version_format")
                ?: payload.optionalNonBlankString("versionFormat"),
            runtime = payload.optionalObject("runtime")?.let(::deviceRuntimeFromJson),
            refreshedAtMs = payload.optionalLong("refreshed_at_ms")
                ?: payload.optionalLong("refreshedAtMilliseconds")
                ?: System.currentTimeMillis(),
        )
    }

    private fun deviceRuntimeFromJson(payload: JSONObject): DeviceRuntimeSnapshot {
        val distribution = payload.optionalObject("distribution")
        val updateStrategy = distribution?.optionalNonBlankString("update_strategy")
        return DeviceRuntimeSnapshot(
            system = payload.optionalObject("system")?.let(::deviceSystemFromJson),
            hardware = payload.optionalObject("hardware")?.let(::deviceHardwareFromJson),
            resources = payload.optionalObject("resources")?.let(::deviceResourcesFromJson),
            thermal = payload.optionalObject("thermal")?.let(::deviceThermalFromJson),
            network = payload.optionalObject("network")?.let(::deviceNetworkFromJson),
            updater = payload.optionalObject("updater")?.let(::deviceUpdaterFromJson),
            distributionName = distribution?.optionalNonBlankString("name")
                ?: distribution?.optionalNonBlankString("distribution_name")
                ?: payload.optionalNonBlankString("distribution_name"),
            distributionImageManaged = distribution?.optionalBoolean("image_managed")
                ?: payload.optionalBoolean("image_managed")
                ?: updateStrategy?.equals("image", ignoreCase = true),
            distributionImage = distribution?.optionalNonBlankString("image"),
            distributionImageTag = distribution?.optionalNonBlankString("image_tag")
                ?: distribution?.optionalNonBlankString("imageTag"),
            distributionPlatform = distribution?.optionalNonBlankString("platform"),
        )
    }

    private fun deviceSystemFromJson(payload: JSONObject): DeviceSystemSnapshot {
        return DeviceSystemSnapshot(
            displayVersion = payload.optionalNonBlankString("display_version")
                ?: payload.optionalNonBlankString("displayVersion"),
            osName = payload.optionalNonBlankString("os_name")
                ?: payload.optionalNonBlankString("osName")
                ?: payload.optionalNonBlankString("os")
                ?: payload.optionalNonBlankString("name"),
            osVersion = payload.optionalNonBlankString("os_version")
                ?: payload.optionalNonBlankString("osVersion")
                ?: payload.optionalNonBlankString("version"),
            kernelName = payload.optionalNonBlankString("kernel_name")
                ?: payload.optionalNonBlankString("kernelName"),
            kernelRelease = payload.optionalNonBlankString("kernel_release")
                ?: payload.optionalNonBlankString("kernelRelease"),
            kernelVersion = payload.optionalNonBlankString("kernel_version")
                ?: payload.optionalNonBlankString("kernelVersion")
                ?: payload.optionalNonBlankString("kernel_release")
                ?: payload.optionalNonBlankString("kernelRelease"),
            hostName = payload.optionalNonBlankString("host_name")
                ?: payload.optionalNonBlankString("hostname")
                ?: payload.optionalNonBlankString("hostName"),
            architecture = payload.optionalNonBlankString("architecture")
                ?: payload.optionalNonBlankString("arch"),
        )
    }

    private fun deviceHardwareFromJson(payload: JSONObject): DeviceHardwareSnapshot {
        return DeviceHardwareSnapshot(
            modelName = payload.optionalNonBlankString("model_name")
                ?: payload.optionalNonBlankString("modelName")
                ?: payload.optionalNonBlankString("model"),
            cpuBrand = payload.optionalNonBlankString("cpu_brand")
                ?: payload.optionalNonBlankString("cpuBrand")
                ?: payload.optionalNonBlankString("cpu_model")
                ?: payload.optionalNonBlankString("cpuModel")
                ?: payload.optionalNonBlankString("processor"),
            cpuCores = payload.optionalInt("cpu_cores") ?: payload.optionalInt("cpuCores"),
            totalMemoryBytes = payload.optionalLong("total_memory_bytes")
                ?: payload.optionalLong("totalMemoryBytes"),
        )
    }

    private fun JSONObject.responseErrorMessage(): String? {
        // The error field may be an object or a plain string; only if neither yields text are the
        // top-level message keys tried, in this order.
        return when (val error = opt("error")) {
            is JSONObject -> error.optionalNonBlankString("message")
                ?: error.optionalNonBlankString("msg")
                ?: error.optionalNonBlankString("detail")
                ?: error.optionalNonBlankString("error")
            is String -> error.trim().takeIf(String::isNotEmpty)
            else -> null
        } ?: optionalNonBlankString("error_message")
            ?: optionalNonBlankString("message")
            ?: optionalNonBlankString("msg")
            ?: optionalNonBlankString("detail")
    }

    private fun JSONArray.toStringList(context: String): List<String> {
        return List(length()) { index ->
            when (val value = opt(index)) {
                is String -> value
                else -> throw JSONException("$context[$index] is not a string")
            }
        }
    }

    // Scalar values (strings, numbers, booleans) are converted to their string form.
    private fun JSONObject.toStringMap(context: String): Map<String, String> {
        // Iteration follows the object's key order, and nested objects, arrays and JSON null all
        // reject the whole map.
        return keys().asSequence().associateWith { key ->
            when (val value = opt(key)) {
                is String -> value
                is Number -> value.toString()
                is Boolean -> value.toString()
                else -> throw JSONException("$context.$key is not a scalar")
            }
        }
    }
}
