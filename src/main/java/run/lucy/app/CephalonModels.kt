/*
 * Supplies default model settings and helpers for choosing a conversation model and showing
 * account and pricing data. Expiry timestamps are normalized to milliseconds, and auxiliary routes
 * are folded into a signature string that does not depend on their order. The picker list always
 * puts the default model first. A saved choice that the server did not list still appears, at the
 * very top. Pricing lines come from the first row that ConversationModelPricingRow.parse returns,
 * and cost text gets its unit suffix only once.
 */
package run.lucy.app

@Suppress("UtilityClassWithPublicConstant")
internal const val DEFAULT_CEPHALON_MODEL_ID: String = "kimi-k2.5"

@Suppress("UtilityClassWithPublicConstant")
internal const val DEFAULT_CUSTOM_MODEL_PROVIDER_ID: String = "deepseek"

@Suppress("UtilityClassWithPublicConstant")
internal const val DEFAULT_CUSTOM_MODEL_BASE_URL: String = "https://api.deepseek.com/v1"

@Suppress("UtilityClassWithPublicConstant")
internal const val DEFAULT_CUSTOM_MODEL_ID: String = "deepseek-chat"

@Suppress("UtilityClassWithPublicConstant")
internal const val DEFAULT_CUSTOM_MODEL_API_KEY_ENV: String = "LUCY_DEEPSEEK_API_KEY"

@Suppress("UtilityClassWithPublicConstant")
internal const val DEFAULT_AUXILIARY_MODEL_PROVIDER_ID: String = "deepseek"

@Suppress("UtilityClassWithPublicConstant")
internal const val DEFAULT_AUXILIARY_MODEL_BASE_URL: String = "https://api.deepseek.com/v1"

@Suppress("UtilityClassWithPublicConstant")
internal const val DEFAULT_AUXILIARY_MODEL_ID: String = "deepseek-chat"

@Suppress("UtilityClassWithPublicConstant")
internal const val DEFAULT_AUXILIARY_MODEL_API_KEY_ENV: String = "LUCY_DEEPSEEK_API_KEY"

@Suppress("UtilityClassWithPublicConstant")
internal const val LEGACY_DEEPSEEK_CONVERSATION_MODEL_ID: String = "deepseek/deepseek-v4-flash"

/**
 * Positive values from this bound up to the millisecond bound are read as Unix seconds by
 * normalizeCephalonExpiryMilliseconds.
 */
internal const val UNIX_TIMESTAMP_SECONDS_THRESHOLD = 1_000_000_000L

internal const val UNIX_TIMESTAMP_MILLISECONDS_THRESHOLD = 1_000_000_000_000L

fun CephalonUserStatus.isAccountClosingOrClosed(): Boolean =
    this == CephalonUserStatus.ToClose || this == CephalonUserStatus.Closed

fun accountCoolingOffPrompt(): String =
    "账号正在注销冷静期内，可取消注销后继续使用相关功能。"

internal fun displayAccountFieldOrNull(value: String): String? =
    displayUserVisibleLeafNameOrNull(value, maxLength = 80)

/**
 * A null from displayAccountFieldOrNull is replaced by a fixed placeholder, so callers always get
 * text.
 */
fun displayAccountField(value: String): String =
    displayAccountFieldOrNull(value) ?: "账号信息未公开"

/**
 * Non-positive values mean no expiry; values that look like Unix seconds are scaled to milliseconds.
 */
internal fun normalizeCephalonExpiryMilliseconds(expiresAtMilliseconds: Long?): Long? {
    val value = expiresAtMilliseconds ?: return null
    return when {
        // Zero and negative values both mean no expiry, so both return null.
        value <= 0L -> null
        // For example, 1_700_000_000 lies between the thresholds and becomes 1_700_000_000_000. A
        // value already at or above the millisecond bound, or a positive value below the seconds
        // bound, passes through unchanged.
        value < UNIX_TIMESTAMP_MILLISECONDS_THRESHOLD &&
            value >= UNIX_TIMESTAMP_SECONDS_THRESHOLD -> value * 1_000L
        else -> value
    }
}

/**
 * Each route's eight fields are joined with the ASCII unit separator, and the route strings are
 * sorted before being joined with the record separator. Equal routes in any order therefore give
 * equal signatures. Null fields become empty strings, so null and empty compare equal.
 */
internal fun List<HermesAuxiliaryModelProvisioningRoute>.auxiliarySignature(): String =
    map { route ->
        listOf(
            route.slot.storageValue,
            route.mode.storageValue,
            route.providerID.orEmpty(),
            route.providerName.orEmpty(),
            route.baseURL.orEmpty(),
            route.modelID.orEmpty(),
            route.apiMode.orEmpty(),
            route.keyEnv.orEmpty()
        ).joinToString("\u001F")
    }
        .sorted()
        .joinToString("\u001E")

/**
 * Uses the trimmed id when the trimmed display name is empty.
 */
fun CephalonModelOption.conversationPickerDisplayName(): String =
    displayName.trim().ifEmpty { null } ?: id.trim()

fun defaultCephalonModelOption(): CephalonModelOption =
    CephalonModelOption(
        id = DEFAULT_CEPHALON_MODEL_ID,
        displayName = "Kimi K2.5",
        author = "端脑",
        pricingSummary = "端脑 OpenAI 兼容接口",
        pricingDetails = "等待刷新端脑计价"
    )

internal fun cephalonModelPickerOptions(
    selectedModelId: String,
    fetchedOptions: List<CephalonModelOption>,
    defaultOption: CephalonModelOption = defaultCephalonModelOption()
): List<CephalonModelOption> {
    // Trims ids, drops blank ones and keeps only the first option seen for each id.
    val normalizedFetchedOptions = fetchedOptions
        .map { option -> option.copy(id = option.id.trim()) }
        .filter { option -> option.id.isNotBlank() }
        .distinctBy { option -> option.id }
    // Prefers the server's copy of the default model so its fetched pricing is used.
    val defaultFromServer = normalizedFetchedOptions.firstOrNull { option ->
        option.id == defaultOption.id
    }
    // The default comes first whether or not the server listed it, and it is never duplicated.
    val orderedOptions = listOf(defaultFromServer ?: defaultOption) +
        normalizedFetchedOptions.filterNot { option -> option.id == defaultOption.id }
    val normalizedSelectedModelId = selectedModelId.trim()
    if (normalizedSelectedModelId.isBlank()) return orderedOptions
    // A saved id missing from the list is prepended as a placeholder so the selection stays
    // visible. For example, selected " x " with options [default, y] yields [x, default, y].
    if (orderedOptions.any { option -> option.id == normalizedSelectedModelId }) return orderedOptions
    return listOf(
        CephalonModelOption(
            id = normalizedSelectedModelId,
            displayName = normalizedSelectedModelId,
            author = null,
            pricingSummary = "端脑模型偏好，等待刷新计价",
            pricingDetails = "端脑模型偏好，等待刷新计价"
        )
    ) + orderedOptions
}

/**
 * Builds the picker's pricing lines from the first parsed pricing row, falling back to the raw
 * pricing text when nothing can be parsed.
 */
internal fun CephalonModelOption.conversationPricingLines(): List<String> {
    val rows = ConversationModelPricingRow.parse(pricingDetails)
    // With no parsed row, shows the raw details, else the summary, else a fixed fallback message.
    val row = rows.firstOrNull() ?: return listOf(
        pricingDetails.ifBlank { pricingSummary.ifBlank { "暂无计价字段" } }
    )
    return buildList {
        add("官方 92 折计价  每 M token")
        // The first two metrics form one line and any others form a second. An empty line is
        // skipped, so the result has one to three lines, header included.
        row.metrics
            .take(2)
            .joinToString(" · ") { metric -> metric.displayText }
            .takeIf(String::isNotBlank)
            ?.let(::add)
        row.metrics
            .drop(2)
            .joinToString(" · ") { metric -> metric.displayText }
            .takeIf(String::isNotBlank)
            ?.let(::add)
    }
}

internal fun String.withBrainValueUnit(): String {
    // Blank input returns an empty string. The unit is appended only when the trimmed text does
    // not already contain it.
    val normalized = trim().ifEmpty { null } ?: return ""
    return if ("脑力值" in normalized) normalized else "$normalized 脑力值"
}
