package run.lucy.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MediaDataPlaneClient(
    private val config: MediaDataPlaneConfig? = null,
    private val isPreviewBuild: Boolean = BuildConfig.DEBUG,
) {
    private class RetryableMediaUploadException : Exception()

    @Throws(JSONException::class)
    private fun deviceResourcesFromJson(payload: JSONObject): DeviceResourceSnapshot =
        DeviceResourceSnapshot(
            cpuUsagePercent = payload.optionalDouble("cpu_usage_percent") ?: payload.optionalDouble("cpuUsagePercent"),
            loadAverage1m = payload.optionalDouble("load_average_1m") ?: payload.optionalDouble("loadAverage1m"),
            loadAverage5m = payload.optionalDouble("load_average_5m") ?: payload.optionalDouble("loadAverage5m"),
            memoryTotalBytes = payload.optionalLong("memory_total_bytes") ?: payload.optionalLong("memoryTotalBytes"),
            memoryAvailableBytes = payload.optionalLong("memory_available_bytes") ?: payload.optionalLong("memoryAvailableBytes"),
            diskTotalBytes = payload.optionalLong("disk_total_bytes") ?: payload.optionalLong("diskTotalBytes"),
            diskAvailableBytes = payload.optionalLong("disk_available_bytes") ?: payload.optionalLong("diskAvailableBytes"),
            uptimeSeconds = payload.optionalLong("uptime_seconds") ?: payload.optionalLong("uptimeSeconds"),
        )

    @Throws(JSONException::class)
    private fun deviceThermalFromJson(payload: JSONObject): DeviceThermalSnapshot =
        DeviceThermalSnapshot(
            temperatureCelsius = payload.optionalDouble("temperature_celsius") ?: payload.optionalDouble("temperatureCelsius"),
            source = payload.optionalNonBlankString("source"),
            status = payload.optionalNonBlankString("status"),
            message = payload.optionalNonBlankString("message"),
        )

    @Throws(JSONException::class)
    private fun deviceNetworkFromJson(payload: JSONObject): DeviceNetworkSnapshot =
        DeviceNetworkSnapshot(
            interfaces = payload.optionalArray("interfaces")?.toStrictStringObjectList(
                context = "runtime.network.interfaces",
            )?.map(::deviceNetworkInterfaceFromJson).orEmpty(),
            lanAddresses = payload.optionalArray("lan_addresses")
                .orElseArray(payload.optionalArray("lanAddresses"))
                .toStrictStringList(context = "runtime.network.lan_addresses"),
            defaultInterface = payload.optionalNonBlankString("default_interface") ?: payload.optionalNonBlankString("defaultInterface"),
            message = payload.optionalNonBlankString("message"),
        )

    @Throws(JSONException::class)
    private fun deviceNetworkInterfaceFromJson(payload: JSONObject): DeviceNetworkInterfaceSnapshot =
        DeviceNetworkInterfaceSnapshot(
            name = payload.requiredDataPlaneNonBlankString("name"),
            kind = payload.optionalNonBlankString("kind"),
            ipv4Addresses = payload.optionalArray("ipv4_addresses")
                .orElseArray(payload.optionalArray("ipv4Addresses"))
                .toStrictStringList(context = "runtime.network.interfaces.ipv4_addresses"),
            ipv6Addresses = payload.optionalArray("ipv6_addresses")
                .orElseArray(payload.optionalArray("ipv6Addresses"))
                .toStrictStringList(context = "runtime.network.interfaces.ipv6_addresses"),
            isLoopback = payload.optionalBoolean("is_loopback") ?: payload.optionalBoolean("isLoopback") ?: false,
            isDefaultRoute = payload.optionalBoolean("is_default_route") ?: payload.optionalBoolean("isDefaultRoute") ?: false,
        )

    @Throws(JSONException::class)
    private fun JSONObject.requiredDataPlaneNonBlankString(name: String): String =
        optionalNonBlankString(name) ?: throw JSONException("device data plane response missing $name")

    // JSON nulls and blank entries are skipped; any other non-string entry is rejected.
    @Throws(JSONException::class)
    private fun JSONArray?.toStrictStringList(context: String): List<String> {
        // An absent array yields an empty list instead of an error, so callers can chain the
        // snake_case and camelCase lookups and still get a list.
        val array = this ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.opt(index)
                // JSONObject.NULL is the sentinel org.json returns for a JSON null, not Kotlin
                // null, so it must be compared explicitly.
                if (value == JSONObject.NULL) {
                    continue
                }
                if (value !is String) {
                    throw JSONException("device data plane response field $context[$index] is not a string")
                }
                // Entries are trimmed before being kept, so " eth0 " is stored as "eth0" and "  "
                // is dropped entirely.
                value.trim().takeIf(String::isNotEmpty)?.let(::add)
            }
        }
    }

    @Throws(JSONException::class)
    private fun JSONArray.toStrictStringObjectList(context: String): List<JSONObject> =
        buildList {
            for (index in 0 until length()) {
                val value = opt(index)
                // Nulls are rejected here too, unlike toStrictStringList, because each entry must
                // be parsed as an interface object.
                if (value !is JSONObject) {
                    throw JSONException("device data plane response field $context[$index] is not an object")
                }
                add(value)
            }
        }

    @Throws(JSONException::class)
    private fun deviceUpdaterFromJson(payload: JSONObject): DeviceUpdaterSnapshot =
        DeviceUpdaterSnapshot(
            status = payload.optionalNonBlankString("status"),
            currentVersion = payload.optionalNonBlankString("current_version") ?: payload.optionalNonBlankString("currentVersion"),
            availableVersion = payload.optionalNonBlankString("available_version")
                ?: payload.optionalNonBlankString("availableVersion")
                ?: payload.optionalNonBlankString("target_version"),
            channel = payload.optionalNonBlankString("channel"),
            detail = payload.optionalNonBlankString("detail")
                ?: payload.optionalNonBlankString("message")
                ?: payload.optionalNonBlankString("status_message"),
        )

    @Throws(JSONException::class)
    private fun deviceUpdateCheckFromJson(payload: JSONObject): DeviceUpdateCheckSnapshot {
        val releaseVersion     = payload.optionalNonBlankString("software_version")
            ?: payload.optionalNonBlankString("softwareVersion")
        val buildNumber        = payload.optionalNonBlankString("software_build_number")
            ?: payload.optionalNonBlankString("softwareBuildNumber")
        val releasePath        = payload.optionalNonBlankString("release_path")
            ?: payload.optionalNonBlankString("releasePath")
        val buildNumberFormat  = payload.optionalNonBlankString("version_format")
            ?: payload.optionalNonBlankString("versionFormat")

        val updaterPayload = payload.optionalObject("updater")
        // When the response has no "updater" object, the updater fields are read from the
        // top-level payload itself, so status, channel and version keys may sit beside
        // software_version.
        val updaterSnapshot = if (updaterPayload != null) {
            deviceUpdaterFromJson(updaterPayload)
        } else {
            deviceUpdaterFromJson(payload)
        }

        // A missing timestamp falls back to the local clock at parse time, so the snapshot reads
        // as checked now rather than unknown.
        val checkedAtMs = payload.optionalLong("checked_at_ms")
            ?: payload.optionalLong("checkedAtMilliseconds")
            ?: System.currentTimeMillis()

        return DeviceUpdateCheckSnapshot(
            softwareVersion      = releaseVersion,
            softwareBuildNumber  = buildNumber,
            releasePath     = releasePath,
            versionFormat = buildNumberFormat,
            updater         = updaterSnapshot,
            checkedAtMilliseconds   = checkedAtMs,
        )
    }

    @Throws(JSONException::class)
    private fun deviceAppListFromJson(payload: JSONObject): DeviceAppListSnapshot =
        DeviceAppListSnapshot(
            apps = payload.getJSONArray("apps").let { apps ->
                (0 until apps.length()).map { index -> deviceAppRecordFromJson(apps.getJSONObject(index)) }
            },
            refreshedAtMilliseconds = payload.optionalLong("refreshed_at_ms")
                ?: payload.optionalLong("refreshedAtMilliseconds")
                ?: System.currentTimeMillis(),
        )

    @Throws(JSONException::class)
    fun deviceAppRecordFromJson(payload: JSONObject): DeviceAppRecord {
        // Read first because the source fallback below depends on it; a missing or blank
        // manifest_path throws before any other field is checked.
        val manifestPath = payload.requiredNonBlankString("manifest_path")
        return DeviceAppRecord(
            packageId = payload.requiredNonBlankString("package_id"),
            packageVersion = payload.requiredNonBlankString("package_version"),
            appId = payload.requiredNonBlankString("app_id"),
            displayName = payload.optionalNonBlankString("display_name").orEmpty(),
            state = payload.requiredNonBlankString("state"),
            // Without an explicit source, the manifest path decides whether the app is built in.
            source = payload.optionalNonBlankString("source") ?: if (manifestPath.trim().equals("built-in", ignoreCase = true)) "built_in" else "external_package",
            availableOperations = payload.optionalArray("available_operations")?.let { operations ->
                (0 until operations.length()).map { index -> deviceAppOperationFromJson(operations.getJSONObject(index)) }
            }.orEmpty(),
            health = payload.optionalObject("health")?.let(::deviceAppHealthFromJson),
            grantReview = payload.optionalObject("grant_review")?.let(::deviceAppGrantReviewFromJson) ?: DeviceAppGrantReview.empty,
            manifestPath = manifestPath,
            lastOperation = payload.optionalNonBlankString("last_operation"),
            lastError = payload.optionalObject("last_error")?.let(::deviceAppLifecycleErrorFromJson),
            discoveredAtMilliseconds = payload.optionalLong("discovered_at_ms"),
            updatedAtMilliseconds = payload.optionalLong("updated_at_ms"),
        )
    }

    @Throws(JSONException::class)
    private fun deviceAppGrantReviewFromJson(payload: JSONObject): DeviceAppGrantReview =
        DeviceAppGrantReview(
            approvedGrants = payload.optionalArray("approved_grants")?.toStringList("device app grant_review.approved_grants").orEmpty(),
            requiredGrants = payload.optionalArray("required_grants")?.let { grants ->
                (0 until grants.length()).map { index -> deviceAppGrantRequirementFromJson(grants.getJSONObject(index)) }
            }.orEmpty(),
            deniedGrants = payload.optionalArray("denied_grants")?.toStringList("device app grant_review.denied_grants").orEmpty(),
        )

    @Throws(JSONException::class)
    private fun deviceAppGrantRequirementFromJson(payload: JSONObject): DeviceAppGrantRequirement =
        DeviceAppGrantRequirement(
            grant = payload.requiredNonBlankString("grant"),
            appId = payload.optionalNonBlankString("app_id").orEmpty(),
            capabilityId = payload.optionalNonBlankString("capability_id"),
            reason = payload.optionalNonBlankString("reason").orEmpty(),
        )

    @Throws(JSONException::class)
    private fun deviceAppOperationFromJson(payload: JSONObject): DeviceAppOperationDescriptor =
        payload.requiredNonBlankString("operation").let { operation ->
            DeviceAppOperationDescriptor(
                operation = operation,
                title = payload.optionalNonBlankString("title") ?: deviceAppOperationTitle(operation),
                destructive = payload.optionalBoolean("destructive") ?: deviceAppOperationIsDestructive(operation),
                reason = payload.optionalNonBlankString("reason"),
            )
        }

    @Throws(JSONException::class)
    private fun deviceAppHealthFromJson(payload: JSONObject): DeviceAppHealthSummary =
        DeviceAppHealthSummary(
            status = payload.requiredNonBlankString("status"),
            message = payload.optionalNonBlankString("message").orEmpty(),
            checks = payload.optionalArray("checks")?.let { checks ->
                (0 until checks.length()).map { index ->
                    val check = checks.getJSONObject(index)
                    DeviceAppHealthCheckResult(
                        checkId = check.requiredNonBlankString("check_id"),
                        status = check.requiredNonBlankString("status"),
                        message = check.optionalNonBlankString("message").orEmpty(),
                        metadata = check.optionalObject("metadata")?.toStringMap("device app health metadata").orEmpty(),
                    )
                }
            }.orEmpty(),
            checkedAtMilliseconds = payload.optionalLong("checked_at_ms"),
        )

    @Throws(JSONException::class)
    private fun deviceAppLifecycleErrorFromJson(payload: JSONObject): DeviceAppLifecycleError =
        DeviceAppLifecycleError(
            code = payload.requiredNonBlankString("code"),
            message = payload.optionalNonBlankString("message").orEmpty(),
        )

    @Throws(JSONException::class)
    fun hermesPrivilegeStatusFromJson(payload: JSONObject): HermesPrivilegeStatus =
        HermesPrivilegeStatus(
            enabled = payload.optionalBoolean("enabled") ?: false,
            appId = payload.optionalNonBlankString("app_id") ?: "app.hermes",
            approvedGrants = payload.optionalArray("approved_grants")?.toStringList(context = "Hermes privilege approved_grants").orEmpty(),
            requiredGrants = payload.optionalArray("required_grants")?.toStringList(context = "Hermes privilege required_grants").orEmpty(),
            updatedAtMilliseconds = payload.optionalLong("updated_at_ms") ?: System.currentTimeMillis(),
        )

    /**
     * Known operations get a localized title; any other operation name is shown as it is.
     */
    private fun deviceAppOperationTitle(operation: String): String =
        when (operation) {
            "discover" -> "发现"
            "install" -> "安装"
            "start" -> "启动"
            "stop" -> "停止"
            "upgrade" -> "升级"
            "uninstall" -> "卸载"
            "health_check" -> "健康检查"
            else -> operation
        }

    /**
     * Only stop and uninstall default to destructive; every other operation, including unknown
     * ones, is treated as non-destructive unless the response says otherwise.
     */
    private fun deviceAppOperationIsDestructive(operation: String): Boolean =
        operation == "stop" || operation == "uninstall"

    private fun deviceInfoUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("设备系统信息暂时不可用，请稍后重试。")

    private fun deviceUpdateCheckUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("设备更新检查暂时不可用，请稍后重试。")

    private fun deviceUpdateApplyUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("设备更新暂时不可用，请稍后重试。")

    private fun deviceAppsListUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("设备应用列表暂时不可用，请稍后重试。")

    fun deviceAppsLifecycleUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("设备应用操作暂时不可用，请稍后重试。")

    fun hermesPrivilegesUnavailable(): HermesTransportUnavailableException =
        HermesTransportUnavailableException("Hermes 权限暂时不可用，请稍后重试。")

    /**
     * Converts bytes to bits and then to decimal megabits; 1,250,000 bytes over 2.0 seconds gives
     * 10,000,000 bits, which is 5.0 Mbps. A seconds value of zero yields Infinity or NaN rather
     * than throwing.
     */
    private fun megabitsPerSecond(bytes: Int, seconds: Double): Double =
        bytes * 8.0 / 1_000_000.0 / seconds

    /**
     * Returns the receiver when it is non-null, even if that array is empty, so an empty
     * snake_case array hides a populated camelCase one.
     */
    private fun JSONArray?.orElseArray(fallback: JSONArray?): JSONArray? =
        this ?: fallback
}
