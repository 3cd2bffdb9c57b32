/*
 * Persists the app's account sessions, settings and per-account records in one private
 * SharedPreferences file, mostly as JSON strings. The active session is stored under one key, and
 * a map of saved sessions is stored under another. Both maps are keyed by cephalonSessionKey.
 * Switching, saving and removing accounts move sessions between those two entries. Most loaders
 * fall back to defaults when a value is corrupt or missing, and several of them write a normalized
 * form back. The top-level JSON helpers enforce field types when parsing, so a field with the
 * wrong type throws instead of being coerced.
 */
package run.lucy.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Base64

/**
 * A missing key and JSON null both give null. A present value that is not a string, such as the
 * number 5, throws a JSONException that names the field.
 */
internal fun JSONObject.optStringOrNull(name: String): String? {
    if (!has(name) || isNull(name)) return null
    val raw = opt(name)
    if (raw !is String) {
        throw JSONException("JSON 响应字段 $name 不是字符串")
    }
    // Blank text such as "  " becomes null, but non-blank text is returned untrimmed.
    return raw.takeIf { it.isNotBlank() }
}

/**
 * Missing or null account_closure gives null, and a value that is not an object throws. Its fields
 * are read with the typed helpers, so they can throw too.
 */
internal fun JSONObject.optCephalonAccountClosure(): CephalonAccountClosure? {
    if (!has("account_closure") || isNull("account_closure")) return null
    val raw = opt("account_closure")
    if (raw !is JSONObject) {
        throw JSONException("账号会话字段 account_closure 不是对象")
    }
    // requested_at is read first, and to_close_since is used only when requested_at is absent or
    // blank.
    return CephalonAccountClosure(
        statusText = raw.optStringOrNull("status_text"),
        requestedAt = raw.optStringOrNull("requested_at") ?: raw.optStringOrNull("to_close_since"),
        scheduledCloseAt = raw.optStringOrNull("scheduled_close_at"),
        remainingDays = raw.optLongOrNull("remaining_days", "账号会话 account_closure")
    )
}

/**
 * Leaves the object unchanged for a null closure. Null fields inside the closure are passed to
 * put, which in org.json removes the key, so they are not written.
 */
internal fun JSONObject.putCephalonAccountClosure(
    closure: CephalonAccountClosure?
): JSONObject {
    if (closure == null) return this
    return put(
        "account_closure",
        JSONObject()
            .put("status_text", closure.statusText)
            .put("requested_at", closure.requestedAt)
            .put("scheduled_close_at", closure.scheduledCloseAt)
            .put("remaining_days", closure.remainingDays)
    )
}

/**
 * Accepts any JSON Number and truncates it with toLong, so 3.9 becomes 3. A missing key or null
 * gives null, and a non-number throws with the context in the message.
 */
internal fun JSONObject.optLongOrNull(
    name: String,
    context: String = "JSON 响应"
): Long? {
    if (!has(name) || isNull(name)) return null
    val raw = opt(name)
    if (raw !is Number) {
        throw JSONException("$context 字段 $name 不是数字")
    }
    return raw.toLong()
}

/**
 * Same as optLongOrNull, except that a negative value such as -1 throws. Null passes through.
 */
internal fun JSONObject.optNonNegativeLongOrNull(
    name: String,
    context: String
): Long? = optLongOrNull(name, context)?.also { value ->
    if (value < 0) {
        throw JSONException("$context 字段 $name 不能为负数")
    }
}

/**
 * Throws when the field is missing or null, and throws through the non-negative check when it is
 * negative.
 */
internal fun JSONObject.requiredNonNegativeLong(name: String, context: String): Long =
    optNonNegativeLongOrNull(name, context)
        ?: throw JSONException("$context 缺少 $name")

/**
 * Builds a one-line summary of appearance, text size and render style, joined by " · ". The
 * defaults apply when the caller gives only the appearance.
 */
internal fun AppAppearancePreference.summary(
    textSize: AppTextSizePreference = AppTextSizePreference.Standard,
    renderStyle: ChatMarkdownRenderStyle = ChatMarkdownRenderStyle.LucyChat
): String {
    val appearanceTitle = when (this) {
        AppAppearancePreference.System -> "跟随系统"
        AppAppearancePreference.Light -> "浅色"
        AppAppearancePreference.Dark -> "深色"
    }
    return "$appearanceTitle · ${textSize.title} · ${renderStyle.title}"
}

/**
 * Null means no override, so the theme follows the system. Light and Dark force false and true.
 */
internal fun AppAppearancePreference.toDarkThemeOverride(): Boolean? {
    return when (this) {
        AppAppearancePreference.System -> null
        AppAppearancePreference.Light -> false
        AppAppearancePreference.Dark -> true
    }
}

/**
 * Each call reads SharedPreferences afresh, and writes use apply(), which commits asynchronously.
 * Methods that read and then modify state, such as save or switchCephalonAccount, are separate
 * read-modify-write steps with no locking across calls.
 */
class SessionStore(context: Context) {
    /**
     * Every key this class uses lives in this single private preferences file.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("lucy.session", Context.MODE_PRIVATE)

    fun loadInitialLegalConsentAccepted(): Boolean {
        return preferences.getBoolean(KEY_INITIAL_LEGAL_CONSENT_ACCEPTED, false)
    }

    fun saveInitialLegalConsentAccepted(accepted: Boolean) {
        preferences.edit().putBoolean(KEY_INITIAL_LEGAL_CONSENT_ACCEPTED, accepted).apply()
    }

    /**
     * Normalizes the stored id and writes it back when it differs. On the first read the null raw
     * value becomes the fixed default, and that default is then persisted.
     */
    fun loadSelectedCephalonModelId(): String {
        val raw = preferences.getString(KEY_SELECTED_CEPHALON_MODEL_ID, null)
        val normalized = normalizeCephalonModelId(raw)
        if (raw != normalized) {
            preferences.edit().putString(KEY_SELECTED_CEPHALON_MODEL_ID, normalized).apply()
        }
        return normalized
    }

    fun saveSelectedCephalonModelId(modelId: String) {
        preferences.edit().putString(KEY_SELECTED_CEPHALON_MODEL_ID, normalizeCephalonModelId(modelId)).apply()
    }

    fun loadAppearancePreference(): AppAppearancePreference {
        return AppAppearancePreference.fromStorageValue(
            preferences.getString(KEY_APPEARANCE_PREFERENCE, null),
        )
    }

    fun saveAppearancePreference(preference: AppAppearancePreference) {
        preferences.edit().putString(KEY_APPEARANCE_PREFERENCE, preference.storageValue).apply()
    }

    fun loadAppLogoChoice(): AppLogoChoice {
        return AppLogoChoice.fromStorageValue(
            preferences.getString(KEY_APP_LOGO_CHOICE, null),
        )
    }

    fun saveAppLogoChoice(choice: AppLogoChoice) {
        preferences.edit().putString(KEY_APP_LOGO_CHOICE, choice.storageValue).apply()
    }

    fun loadForceP2POnly(): Boolean {
        return preferences.getBoolean(KEY_FORCE_P2P_ONLY, false)
    }

    fun saveForceP2POnly(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_FORCE_P2P_ONLY, enabled).apply()
    }

    fun loadAlbumAutoSync(): Boolean {
        return preferences.getBoolean(KEY_ALBUM_AUTO_SYNC, false)
    }

    fun saveAlbumAutoSync(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_ALBUM_AUTO_SYNC, enabled).apply()
    }

    /**
     * Wi-Fi-only and low-power pause default to true when never set, unlike the other album flags.
     */
    fun loadAlbumWifiOnly(): Boolean {
        return preferences.getBoolean(KEY_ALBUM_WIFI_ONLY, true)
    }

    fun saveAlbumWifiOnly(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_ALBUM_WIFI_ONLY, enabled).apply()
    }

    fun loadAlbumLowPowerPause(): Boolean {
        return preferences.getBoolean(KEY_ALBUM_LOW_POWER_PAUSE, true)
    }

    fun saveAlbumLowPowerPause(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_ALBUM_LOW_POWER_PAUSE, enabled).apply()
    }

    /**
     * The scope is trimmed, and a blank scope returns an empty set without touching storage. The
     * storage key comes from a Base64 URL-safe encoding of the scope without padding, so any scope
     * text gives a valid key suffix.
     */
    fun loadAlbumSyncedMediaKeys(scopeKey: String): Set<String> {
        val trimmedScope = scopeKey.trim()
        if (trimmedScope.isEmpty()) {
            return emptySet()
        }
        val raw = preferences.getString(scopedAlbumSyncedMediaKeysKey(trimmedScope), null) ?: return emptySet()
        // Unparsable JSON gives an empty set. Entries are trimmed, and empty ones are dropped.
        return runCatching {
            val array = JSONArray(raw)
            buildSet {
                for (index in 0 until array.length()) {
                    val value = array.optString(index).trim()
                    if (value.isNotEmpty()) {
                        add(value)
                    }
                }
            }
        }.getOrDefault(emptySet())
    }

    /**
     * Does nothing for a blank scope. An empty key set is still written, as "[]", and reads back
     * as empty.
     */
    fun saveAlbumSyncedMediaKeys(scopeKey: String, keys: Set<String>) {
        val trimmedScope = scopeKey.trim()
        if (trimmedScope.isEmpty()) {
            return
        }
        val array = JSONArray()
        // The keys are trimmed, deduplicated by the set semantics of the input, and sorted, so the
        // same set always serializes to the same string.
        keys
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .sorted()
            .forEach(array::put)
        preferences.edit()
            .putString(scopedAlbumSyncedMediaKeysKey(trimmedScope), array.toString())
            .apply()
    }

    /**
     * Reads the same way as loadAlbumSyncedMediaKeys, but under its own Base64-scoped key.
     */
    fun loadDeviceMediaRequiredAssetIds(scopeKey: String): Set<String> {
        val trimmedScope = scopeKey.trim()
        if (trimmedScope.isEmpty()) {
            return emptySet()
        }
        val raw = preferences.getString(scopedDeviceMediaRequiredAssetIdsKey(trimmedScope), null) ?: return emptySet()
        return runCatching {
            val array = JSONArray(raw)
            buildSet {
                for (index in 0 until array.length()) {
                    val value = array.optString(index).trim()
                    if (value.isNotEmpty()) add(value)
                }
            }
        }.getOrDefault(emptySet())
    }

    /**
     * Unlike the album keys, an empty normalized set removes the stored key instead of writing
     * "[]".
     */
    fun saveDeviceMediaRequiredAssetIds(scopeKey: String, assetIds: Set<String>) {
        val trimmedScope = scopeKey.trim()
        if (trimmedScope.isEmpty()) {
            return
        }
        val normalized = assetIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .sorted()
        val editor = preferences.edit()
        if (normalized.isEmpty()) {
            editor.remove(scopedDeviceMediaRequiredAssetIdsKey(trimmedScope))
        } else {
            val array = JSONArray()
            normalized.forEach(array::put)
            editor.putString(scopedDeviceMediaRequiredAssetIdsKey(trimmedScope), array.toString())
        }
        editor.apply()
    }

    /**
     * Reads both the newer string key and the legacy boolean, and lets fromStoredValues pick the
     * mode.
     */
    fun loadAttachmentStorageMode(): AttachmentStorageMode {
        val rawValue = preferences.getString(KEY_ATTACHMENT_STORAGE_MODE, null)
        val legacyValue = preferences.getBoolean(KEY_CHAT_ATTACHMENTS_SAVE_TO_NAS, false)
        val migratedMode = AttachmentStorageMode.fromStoredValues(rawValue, legacyValue)
        // Rewrites both keys when either one disagrees with the chosen mode. After one load the
        // string and the legacy flag always match that mode.
        if (rawValue != migratedMode.storageValue ||
            legacyValue != migratedMode.savesToDeviceLibrary
        ) {
            saveAttachmentStorageMode(migratedMode)
        }
        return migratedMode
    }

    fun saveAttachmentStorageMode(mode: AttachmentStorageMode) {
        preferences.edit()
            .putString(KEY_ATTACHMENT_STORAGE_MODE, mode.storageValue)
            .putBoolean(KEY_CHAT_ATTACHMENTS_SAVE_TO_NAS, mode.savesToDeviceLibrary)
            .apply()
    }

    /**
     * A never-set value reaches fromRawValue as 0.
     */
    fun loadAppTextSizePreference(): AppTextSizePreference {
        return AppTextSizePreference.fromRawValue(
            preferences.getInt(KEY_APP_TEXT_SIZE_PREFERENCE, 0),
        )
    }

    fun saveAppTextSizePreference(preference: AppTextSizePreference) {
        preferences.edit().putInt(KEY_APP_TEXT_SIZE_PREFERENCE, preference.rawValue).apply()
    }

    fun loadChatMarkdownRenderStyle(): ChatMarkdownRenderStyle {
        return ChatMarkdownRenderStyle.fromStorageValue(
            preferences.getString(KEY_CHAT_MARKDOWN_RENDER_STYLE, null),
        )
    }

    fun saveChatMarkdownRenderStyle(style: ChatMarkdownRenderStyle) {
        preferences.edit().putString(KEY_CHAT_MARKDOWN_RENDER_STYLE, style.storageValue).apply()
    }

    fun loadBusyInputMode(): BusyInputMode {
        return BusyInputMode.fromStorageValue(
            preferences.getString(KEY_BUSY_INPUT_MODE, null),
        )
    }

    fun saveBusyInputMode(mode: BusyInputMode) {
        preferences.edit().putString(KEY_BUSY_INPUT_MODE, mode.storageValue).apply()
    }

    fun loadHermesImageInputMode(): HermesImageInputMode {
        return HermesImageInputMode.fromStorageValue(
            preferences.getString(KEY_HERMES_IMAGE_INPUT_MODE, null),
        )
    }

    fun saveHermesImageInputMode(mode: HermesImageInputMode) {
        preferences.edit().putString(KEY_HERMES_IMAGE_INPUT_MODE, mode.storageValue).apply()
    }

    fun loadCustomModelProvisioningEnabled(): Boolean {
        return preferences.getBoolean(KEY_CUSTOM_MODEL_PROVISIONING, false)
    }

    fun saveCustomModelProvisioningEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_CUSTOM_MODEL_PROVISIONING, enabled).apply()
    }

    fun loadAutomaticModelProvisioningEnabled(): Boolean {
        return preferences.getBoolean(KEY_AUTOMATIC_MODEL_PROVISIONING, true)
    }

    fun saveAutomaticModelProvisioningEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_AUTOMATIC_MODEL_PROVISIONING, enabled).apply()
    }

    /**
     * These loaders trim the stored value and substitute the fixed default when it is missing or
     * blank.
     */
    fun loadCustomModelProviderID(): String {
        return nonBlankSetting(
            value = preferences.getString(KEY_CUSTOM_MODEL_PROVIDER_ID, null),
            defaultValue = "deepseek",
        )
    }

    fun loadCustomModelBaseURL(): String {
        return nonBlankSetting(
            value = preferences.getString(KEY_CUSTOM_MODEL_BASE_URL, null),
            defaultValue = "https://api.deepseek.com/v1",
        )
    }

    fun loadCustomModelID(): String {
        return nonBlankSetting(
            value = preferences.getString(KEY_CUSTOM_MODEL_ID, null),
            defaultValue = "deepseek-chat",
        )
    }

    /**
     * Returns the raw stored key, or "" when unset. There is no default and no trimming here.
     */
    fun loadCustomModelAPIKey(): String {
        return preferences.getString(KEY_CUSTOM_MODEL_API_KEY, "").orEmpty()
    }

    fun loadCustomModelAPIKeyEnv(): String {
        return nonBlankSetting(
            value = preferences.getString(KEY_CUSTOM_MODEL_API_KEY_ENV, null),
            defaultValue = "LUCY_DEEPSEEK_API_KEY",
        )
    }

    /**
     * A missing, corrupt or empty stored list falls back to a single profile built from the
     * separate single-value keys.
     */
    fun loadCustomModelProviderProfiles(): List<CustomModelProviderProfile> {
        return loadPersistedCustomModelProviderProfiles()
            .takeIf { it.isNotEmpty() }
            ?: listOf(currentCustomModelProviderProfile())
    }

    /**
     * Defaults to the active provider id when no explicit selection is stored.
     */
    fun loadSelectedCustomModelProviderProfileID(): String {
        return nonBlankSetting(
            value = preferences.getString(KEY_SELECTED_CUSTOM_MODEL_PROVIDER_PROFILE_ID, null),
            defaultValue = loadCustomModelProviderID(),
        )
    }

    /**
     * A blank id is treated as the default provider id. It returns false when no profile has that
     * id. Otherwise the profile becomes active and moves to the front of the stored list.
     */
    fun selectCustomModelProviderProfile(providerID: String): Boolean {
        val selectedProviderID = nonBlankSetting(providerID, "deepseek")
        val profile = loadCustomModelProviderProfiles()
            .firstOrNull { it.providerID == selectedProviderID }
            ?: return false
        persistCustomModelProvisioningSettings(profile, loadCustomModelProviderProfiles())
        return true
    }

    /**
     * Refuses to remove when only one profile exists or when none matches, so at least one profile
     * always remains.
     */
    fun removeCustomModelProviderProfile(providerID: String): Boolean {
        val targetProviderID = nonBlankSetting(providerID, "deepseek")
        val currentProfiles = loadCustomModelProviderProfiles()
        if (currentProfiles.size <= 1 ||
            currentProfiles.none { it.providerID == targetProviderID }) {
            return false
        }

        // The first remaining profile becomes active. upsertActiveProfile is false so the
        // remaining order is kept as is. For [a, b, c], removing a makes b active and stores [b,
        // c].
        val remainingProfiles = currentProfiles.filterNot { it.providerID == targetProviderID }
        val nextActiveProfile = remainingProfiles.firstOrNull() ?: defaultCustomModelProviderProfile()
        persistCustomModelProvisioningSettings(
            activeProfile = nextActiveProfile,
            profiles = remainingProfiles,
            upsertActiveProfile = false,
        )
        return true
    }

    /**
     * The record is scoped to the current session's key. It returns null with no session or when
     * the stored JSON fails to parse.
     */
    fun loadCephalonDailyRewardRecord(): CephalonDailyRewardRecord? {
        val session = load() ?: return null
        val raw = preferences.getString(scopedCephalonDailyRewardRecordKey(session), null) ?: return null
        return runCatching { CephalonDailyRewardRecord.fromJson(JSONObject(raw)) }.getOrNull()
    }

    /**
     * Compares only the day identifier, so a record saved with granted false still counts as
     * handled for that day.
     */
    fun hasHandledCephalonDailyReward(dayIdentifier: String): Boolean {
        val record = loadCephalonDailyRewardRecord() ?: return false
        return record.dayIdentifier == dayIdentifier
    }

    fun saveCephalonDailyRewardRecord(
        dayIdentifier: String,
        granted: Boolean,
        rewardAmount: Long,
        handledAtMilliseconds: Long,
    ) {
        // Silently does nothing when no session is active, since the storage key depends on it.
        val session = load() ?: return
        val record = CephalonDailyRewardRecord(
            dayIdentifier = dayIdentifier,
            granted = granted,
            rewardAmount = rewardAmount,
            handledAtMilliseconds = handledAtMilliseconds,
        )
        preferences.edit()
            .putString(scopedCephalonDailyRewardRecordKey(session), record.toJson().toString())
            .apply()
    }

    /**
     * Builds a profile from the given values, normalizes it and makes it active. It replaces any
     * stored profile with the same provider id and puts it first in the list.
     */
    fun saveCustomModelProvisioningSettings(
        providerID: String,
        baseURL: String,
        modelID: String,
        apiKey: String,
        apiKeyEnv: String,
    ) {
        val profile = CustomModelProviderProfile(
            providerID = providerID,
            baseURL = baseURL,
            modelID = modelID,
            apiKey = apiKey,
            apiKeyEnv = apiKeyEnv,
        )
        persistCustomModelProvisioningSettings(profile, loadCustomModelProviderProfiles())
    }

    /**
     * Always returns one entry per configurable auxiliary slot, using defaults for slots that have
     * nothing stored.
     */
    fun loadHermesAuxiliaryModelPreferences(): List<HermesAuxiliaryModelPreference> {
        return completeHermesAuxiliaryModelPreferences(
            loadHermesAuxiliaryModelProvisioningPreferences()
        )
    }

    /**
     * Unlike loadHermesAuxiliaryModelPreferences, this returns only stored slots plus a default
     * Vision entry. With nothing stored it is just the Vision default. The result follows the
     * order of configurableAuxiliarySlots, and a slot outside that list is dropped.
     */
    fun loadHermesAuxiliaryModelProvisioningPreferences(): List<HermesAuxiliaryModelPreference> {
        val persisted = loadPersistedHermesAuxiliaryModelPreferences()
        if (persisted.isEmpty()) return listOf(defaultHermesAuxiliaryModelPreference(HermesModelSlot.Vision))
        val bySlot = persisted
            .map(::normalizedHermesAuxiliaryModelPreference)
            .associateBy { it.slot }
            .toMutableMap()
        if (bySlot[HermesModelSlot.Vision] == null) {
            bySlot[HermesModelSlot.Vision] = defaultHermesAuxiliaryModelPreference(HermesModelSlot.Vision)
        }
        return HermesModelSlot.configurableAuxiliarySlots.mapNotNull(bySlot::get)
    }

    /**
     * Looks the slot up in the completed list, and falls back to a fresh default for a slot
     * outside the configurable set.
     */
    fun auxiliaryModelPreference(slot: HermesModelSlot): HermesAuxiliaryModelPreference {
        return loadHermesAuxiliaryModelPreferences().firstOrNull { it.slot == slot }
            ?: defaultHermesAuxiliaryModelPreference(slot)
    }

    /**
     * Merges the normalized preference over the provisioning list, replacing any entry for the
     * same slot. The rest is rewritten in slot order. The default Vision entry that load adds is
     * stored too when Vision is among configurableAuxiliarySlots.
     */
    fun saveHermesAuxiliaryModelPreference(preference: HermesAuxiliaryModelPreference) {
        val normalized = normalizedHermesAuxiliaryModelPreference(preference)
        val bySlot = loadHermesAuxiliaryModelProvisioningPreferences().associateBy { it.slot }.toMutableMap()
        bySlot[normalized.slot] = normalized
        val stored = HermesModelSlot.configurableAuxiliarySlots.mapNotNull(bySlot::get)
        preferences.edit()
            .putString(
                KEY_HERMES_AUXILIARY_MODEL_PREFERENCES,
                hermesAuxiliaryModelPreferencesJson(stored).toString(),
            )
            .apply()
    }

    /**
     * Checks only whether the composite receipt id exists in the current account's receipts. The
     * stored timestamp is not consulted.
     */
    fun hasCephalonModelProvisioningReceipt(
        deviceID: String,
        modelID: String,
        baseURL: String,
        imageInputMode: HermesImageInputMode = HermesImageInputMode.Native,
        auxiliarySignature: String = "",
    ): Boolean {
        return loadCephalonModelProvisioningReceipts().has(
            cephalonModelProvisioningReceiptID(
                deviceID,
                modelID,
                baseURL,
                imageInputMode,
                auxiliarySignature,
            ),
        )
    }

    /**
     * Records the timestamp under the composite receipt id and rewrites the whole receipts object.
     */
    fun markCephalonModelProvisioned(
        deviceID: String,
        modelID: String,
        baseURL: String,
        imageInputMode: HermesImageInputMode = HermesImageInputMode.Native,
        auxiliarySignature: String = "",
        atMilliseconds: Long,
    ) {
        // This may come from the unscoped key, so the first mark after older data copies those
        // receipts into the account-scoped key.
        val receipts = loadCephalonModelProvisioningReceipts()
        receipts.put(
            cephalonModelProvisioningReceiptID(
                deviceID,
                modelID,
                baseURL,
                imageInputMode,
                auxiliarySignature,
            ),
            atMilliseconds,
        )
        preferences.edit()
            .putString(scopedCephalonModelProvisioningReceiptsKey(), receipts.toString())
            .apply()
    }

    /**
     * Any parse or type failure in the stored session makes this return null, so callers see the
     * same result as being signed out. The token type defaults to Bearer, and the expiry passes
     * through normalizeCephalonExpiryMilliseconds.
     */
    fun load(): CephalonSession? {
        val raw = preferences.getString(KEY_CEPHALON_SESSION, null) ?: return null
        return runCatching {
            val root = JSONObject(raw)
            val profile = root.getJSONObject("profile")
            CephalonSession(
                profile = CephalonProfile(
                    userId = profile.requiredNonBlankString("user_id", ""),
                    phone = profile.optStringOrNull("phone"),
                    email = profile.optStringOrNull("email"),
                    nickname = profile.optStringOrNull("nickname"),
                    userStatus = CephalonUserStatus.fromWireValue(profile.optStringOrNull("user_status")),
                    accountClosure = profile.optCephalonAccountClosure(),
                ),
                baseUrl = root.requiredNonBlankString("base_url", ""),
                accessToken = root.requiredNonBlankString("access_token", ""),
                tokenType = root.optStringOrNull("token_type") ?: "Bearer",
                refreshToken = root.optStringOrNull("refresh_token"),
                expiresAtMilliseconds = normalizeCephalonExpiryMilliseconds(root.optLongOrNull("expires_at_ms")),
            )
        }.getOrNull()
    }

    /**
     * The previously active session is first copied into the saved accounts, so signing in to
     * another account keeps the old one switchable. The new session is then made active and also
     * saved under its own key. If both sessions share a key, the new one replaces the old entry.
     */
    fun save(session: CephalonSession) {
        load()?.let { existingSession ->
            saveCephalonSessionInSavedAccounts(existingSession)
        }
        saveCephalonSession(session)
        saveCephalonSessionInSavedAccounts(session)
    }

    // Keeps the current session among the saved accounts, then activates the selected one.
    fun switchCephalonAccount(id: String): Boolean {
        // Returns false, leaving the active session unchanged, when the id is not among the saved
        // sessions. The current session has already been saved back at that point.
        load()?.let { saveCephalonSessionInSavedAccounts(it) }
        val next = loadSavedCephalonSessions()[id] ?: return false
        saveCephalonSession(next)
        return true
    }

    /**
     * The live active session overrides any saved copy with the same key. Sorting puts the current
     * account first, then orders the rest by primary identifier ignoring case.
     */
    fun loadSavedCephalonAccounts(): List<SavedCephalonAccount> {
        val current = load()
        val currentID = current?.let(::cephalonSessionKey)
        val sessions = loadSavedCephalonSessions().toMutableMap()
        if (current != null && currentID != null) {
            sessions[currentID] = current
        }
        return sessions
            .map { (id, session) ->
                SavedCephalonAccount(
                    id = id,
                    session = session,
                    isCurrent = id == currentID,
                )
            }
            .sortedWith(compareByDescending<SavedCephalonAccount> { it.isCurrent }
                .thenBy { it.primaryIdentifier.lowercase() })
    }

    /**
     * removeAllSavedAccounts wins over removeCurrentSavedAccount. With neither flag, or with no
     * active session, the saved list is left alone. The active session, claimed device, runtime
     * bootstrap and debug entries are always removed, all in one editor apply.
     */
    fun clearCephalonSession(
        removeCurrentSavedAccount: Boolean = true,
        removeAllSavedAccounts: Boolean = false,
    ) {
        val currentSession = load()
        val editor = preferences.edit()
        when {
            removeAllSavedAccounts -> editor.remove(KEY_CEPHALON_SESSIONS)
            removeCurrentSavedAccount && currentSession != null -> {
                val currentID = cephalonSessionKey(currentSession)
                val remainingSessions = loadSavedCephalonSessions().toMutableMap()
                remainingSessions.remove(currentID)
                // The key is removed rather than storing an empty object once the last saved
                // account is gone.
                if (remainingSessions.isEmpty()) {
                    editor.remove(KEY_CEPHALON_SESSIONS)
                } else {
                    editor.putString(KEY_CEPHALON_SESSIONS, savedCephalonSessionsJson(remainingSessions).toString())
                }
            }
        }
        editor.remove(KEY_CEPHALON_SESSION)
            .remove(KEY_CLAIMED_DEVICE)
            .remove(KEY_RUNTIME_BOOTSTRAP)
            .remove("debug_pending_attachment_name")
            .remove("debug_pending_attachment_kind")
            .remove("debug_pending_attachment_mime")
            .remove("debug_pending_attachment_size")
            .remove("debug_pending_attachment_asset_id")
            .remove("debug_second_pending_attachment_name")
            .remove("debug_second_pending_attachment_kind")
            .remove("debug_second_pending_attachment_mime")
            .remove("debug_second_pending_attachment_size")
            .remove("debug_second_pending_attachment_asset_id")
            .remove("debug_composer_status_text")
            .remove("debug_composer_status_is_error")
            .remove("debug_composer_is_busy")
            .remove("debug_composer_draft_text")
            .remove("debug_login_is_busy")
            .remove("debug_device_activation_is_busy")
            .remove("debug_device_activation_account_expired")
            .remove("debug_seed_assistant_attachments")
            .remove("debug_seed_assistant_terminal_error")
            .remove("debug_seed_assistant_empty_text")
            .remove("debug_seed_assistant_empty_text_terminal")
            .apply()
    }

    /**
     * Forwards its flags to clearCephalonSession under parameter names scoped to the current
     * account.
     */
    fun clearCurrentCephalonSession(
        removeSavedAccount: Boolean = true,
        removeAllSavedAccounts: Boolean = false,
    ) {
        clearCephalonSession(
            removeCurrentSavedAccount = removeSavedAccount,
            removeAllSavedAccounts = removeAllSavedAccounts,
        )
    }

    /**
     * Signs out and drops every saved account.
     */
    fun clear() {
        clearCephalonSession(removeCurrentSavedAccount = true, removeAllSavedAccounts = true)
    }

    /**
     * For the active account this signs out and removes its saved copy, leaving the other saved
     * accounts. For any other id it removes only that saved entry, and returns false when the id
     * is unknown.
     */
    fun removeCephalonAccount(id: String): Boolean {
        val current = load()
        if (current?.let(::cephalonSessionKey) == id) {
            clearCephalonSession(removeCurrentSavedAccount = true, removeAllSavedAccounts = false)
            return true
        }
        val sessions = loadSavedCephalonSessions().toMutableMap()
        if (sessions.remove(id) == null) return false
        saveSavedCephalonSessions(sessions)
        return true
    }

    // Only the current account can be removed here; the saved session named by
    // switchingTo becomes the active one.
    fun removeCurrentCephalonAccount(id: String, switchingTo: String): Boolean {
        // Returns false without changes unless the id matches the active session and switchingTo
        // names a saved session. The saved map is then written before the new session is made
        // active.
        val current = load() ?: return false
        if (cephalonSessionKey(current) != id) return false
        val sessions = loadSavedCephalonSessions().toMutableMap()
        val next = sessions[switchingTo] ?: return false
        sessions.remove(id)
        saveSavedCephalonSessions(sessions)
        saveCephalonSession(next)
        return true
    }

    /**
     * Overwrites only the active-session key. The saved-accounts map is left unchanged.
     */
    private fun saveCephalonSession(session: CephalonSession) {
        preferences.edit()
            .putString(KEY_CEPHALON_SESSION, cephalonSessionJson(session).toString())
            .apply()
    }

    /**
     * Adds or replaces this session's entry in the saved map, keyed by cephalonSessionKey.
     */
    private fun saveCephalonSessionInSavedAccounts(session: CephalonSession) {
        val sessions = loadSavedCephalonSessions().toMutableMap()
        sessions[cephalonSessionKey(session)] = session
        preferences.edit()
            .putString(KEY_CEPHALON_SESSIONS, savedCephalonSessionsJson(sessions).toString())
            .apply()
    }

    /**
     * A stored device that fails to parse reads as null. clearCephalonSession also removes this
     * key.
     */
    fun loadClaimedDevice(): ClaimedLucyDevice? {
        val raw = preferences.getString(KEY_CLAIMED_DEVICE, null) ?: return null
        return runCatching { ClaimedLucyDevice.fromJson(JSONObject(raw)) }.getOrNull()
    }

    fun saveClaimedDevice(device: ClaimedLucyDevice) {
        preferences.edit()
            .putString(KEY_CLAIMED_DEVICE, device.toJson().toString())
            .apply()
    }

    fun clearClaimedDevice() {
        preferences.edit().remove(KEY_CLAIMED_DEVICE).apply()
    }

    /**
     * The account id is trimmed, and a blank id gives null. The key uses the same Base64 URL-safe
     * encoding as the album scopes.
     */
    fun loadLastSelectedDeviceId(accountId: String): String? {
        val normalizedAccountID = accountId.trim()
        if (normalizedAccountID.isEmpty()) return null
        val raw = preferences.getString(scopedLastSelectedDeviceIdKey(normalizedAccountID), null)
        return raw?.trim()?.takeIf(String::isNotEmpty)
    }

    fun saveLastSelectedDeviceId(accountId: String, deviceId: String) {
        val normalizedAccountID = accountId.trim()
        if (normalizedAccountID.isEmpty()) return
        val trimmed = deviceId.trim()
        // A blank device id is ignored instead of clearing the stored one, which is left to
        // clearLastSelectedDeviceId.
        if (trimmed.isNotEmpty()) {
            preferences.edit()
                .putString(scopedLastSelectedDeviceIdKey(normalizedAccountID), trimmed)
                .apply()
        }
    }

    fun clearLastSelectedDeviceId(accountId: String) {
        val normalizedAccountID = accountId.trim()
        if (normalizedAccountID.isEmpty()) return
        preferences.edit().remove(scopedLastSelectedDeviceIdKey(normalizedAccountID)).apply()
    }

    /**
     * A stored bootstrap that fails to parse reads as null.
     */
    fun loadRuntimeBootstrap(): LucyRuntimeBootstrap? {
        val raw = preferences.getString(KEY_RUNTIME_BOOTSTRAP, null) ?: return null
        return runCatching { LucyRuntimeBootstrap.fromJson(JSONObject(raw)) }.getOrNull()
    }

    fun saveRuntimeBootstrap(bootstrap: LucyRuntimeBootstrap) {
        preferences.edit()
            .putString(KEY_RUNTIME_BOOTSTRAP, bootstrap.toJson().toString())
            .apply()
    }

    fun clearRuntimeBootstrap() {
        preferences.edit().remove(KEY_RUNTIME_BOOTSTRAP).apply()
    }

    /**
     * The whole map is parsed inside one runCatching, so a single entry that fails to parse makes
     * every saved session read as empty.
     */
    private fun loadSavedCephalonSessions(): Map<String, CephalonSession> {
        val raw = preferences.getString(KEY_CEPHALON_SESSIONS, null) ?: return emptyMap()
        return runCatching {
            val root = JSONObject(raw)
            buildMap {
                root.keys().asSequence().forEach { id ->
                    put(id, cephalonSessionFromJson(root.getJSONObject(id)))
                }
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * An empty map removes the key instead of storing "{}".
     */
    private fun saveSavedCephalonSessions(sessions: Map<String, CephalonSession>) {
        val editor = preferences.edit()
        if (sessions.isEmpty()) {
            editor.remove(KEY_CEPHALON_SESSIONS)
        } else {
            editor.putString(KEY_CEPHALON_SESSIONS, savedCephalonSessionsJson(sessions).toString())
        }
        editor.apply()
    }

    /**
     * Parses a saved-map entry with the same rules load applies to the active session. Here,
     * though, failures throw to the caller's runCatching.
     */
    private fun cephalonSessionFromJson(payload: JSONObject): CephalonSession {
        val profile = payload.getJSONObject("profile")
        return CephalonSession(
            profile = CephalonProfile(
                userId = profile.requiredNonBlankString("user_id", ""),
                phone = profile.optStringOrNull("phone"),
                email = profile.optStringOrNull("email"),
                nickname = profile.optStringOrNull("nickname"),
                userStatus = CephalonUserStatus.fromWireValue(profile.optStringOrNull("user_status")),
                accountClosure = profile.optCephalonAccountClosure(),
            ),
            baseUrl = payload.requiredNonBlankString("base_url", ""),
            accessToken = payload.requiredNonBlankString("access_token", ""),
            tokenType = payload.optStringOrNull("token_type") ?: "Bearer",
            refreshToken = payload.optStringOrNull("refresh_token"),
            expiresAtMilliseconds = normalizeCephalonExpiryMilliseconds(payload.optLongOrNull("expires_at_ms")),
        )
    }

    /**
     * Null profile fields and a null refresh token are passed to put, which in org.json drops the
     * key, so load reads them back as null.
     */
    private fun cephalonSessionJson(session: CephalonSession): JSONObject {
        return JSONObject()
            .put(
                "profile",
                JSONObject()
                    .put("user_id", session.profile.userId)
                    .put("phone", session.profile.phone)
                    .put("email", session.profile.email)
                    .put("nickname", session.profile.nickname)
                    .put("user_status", session.profile.userStatus.wireValue)
                    .putCephalonAccountClosure(session.profile.accountClosure),
            )
            .put("base_url", session.baseUrl)
            .put("access_token", session.accessToken)
            .put("token_type", session.tokenType)
            .put("refresh_token", session.refreshToken)
            .put("expires_at_ms", normalizeCephalonExpiryMilliseconds(session.expiresAtMilliseconds))
    }

    private fun savedCephalonSessionsJson(sessions: Map<String, CephalonSession>): JSONObject {
        return JSONObject().also { root ->
            sessions.forEach { (id, session) ->
                root.put(id, cephalonSessionJson(session))
            }
        }
    }

    /**
     * Builds the key from the base URL with trailing slashes removed, then the first usable
     * identity. A non-blank user id wins, then the phone's digits, then the lowercased email. For
     * base "b/" and user id "42" the key is "b#user:42". With a blank user id and phone "12-34" it
     * is "b#phone:1234".
     */
    fun cephalonSessionKey(session: CephalonSession): String {
        val userId = session.profile.userId.trim()
        if (userId.isNotEmpty()) return "${session.baseUrl.trimEnd('/')}#user:$userId"
        val digits = session.profile.phone?.filter { it.isDigit() }.orEmpty()
        if (digits.isNotEmpty()) return "${session.baseUrl.trimEnd('/')}#phone:$digits"
        val normalizedEmail = session.profile.email?.trim()?.lowercase().orEmpty()
        if (normalizedEmail.isNotEmpty()) return "${session.baseUrl.trimEnd('/')}#email:$normalizedEmail"
        // Every session with no usable identity on the same base URL maps to this one key, so they
        // share a saved slot.
        return "${session.baseUrl.trimEnd('/')}#user:unknown"
    }

    // A blank value or the DeepSeek flash id falls back to kimi-k2.5.
    private fun normalizeCephalonModelId(rawValue: String?): String {
        val trimmed = rawValue?.trim().orEmpty()
        if (trimmed.isBlank()) {
            return "kimi-k2.5"
        }
        if (trimmed == "deepseek/deepseek-v4-flash") {
            return "kimi-k2.5"
        }
        return trimmed
    }

    /**
     * Trims the value and substitutes the default when the result is empty or the input is null.
     */
    private fun nonBlankSetting(value: String?, defaultValue: String): String {
        val trimmed = value?.trim().orEmpty()
        return trimmed.ifEmpty { defaultValue }
    }

    private fun defaultCustomModelProviderProfile(): CustomModelProviderProfile {
        return CustomModelProviderProfile(
            providerID = "deepseek",
            baseURL = "https://api.deepseek.com/v1",
            modelID = "deepseek-chat",
            apiKey = "",
            apiKeyEnv = "LUCY_DEEPSEEK_API_KEY",
        )
    }

    /**
     * Assembles a profile from the separate single-value keys, each with its own default.
     */
    private fun currentCustomModelProviderProfile(): CustomModelProviderProfile {
        return CustomModelProviderProfile(
            providerID = loadCustomModelProviderID(),
            baseURL = loadCustomModelBaseURL(),
            modelID = loadCustomModelID(),
            apiKey = loadCustomModelAPIKey(),
            apiKeyEnv = loadCustomModelAPIKeyEnv(),
        )
    }

    /**
     * Trims every field. All fields except the API key fall back to the fixed defaults when blank,
     * and the API key may stay empty.
     */
    private fun normalizedCustomModelProviderProfile(
        profile: CustomModelProviderProfile,
    ): CustomModelProviderProfile {
        return CustomModelProviderProfile(
            providerID = nonBlankSetting(profile.providerID, "deepseek"),
            baseURL = nonBlankSetting(profile.baseURL, "https://api.deepseek.com/v1"),
            modelID = nonBlankSetting(profile.modelID, "deepseek-chat"),
            apiKey = profile.apiKey.trim(),
            apiKeyEnv = nonBlankSetting(profile.apiKeyEnv, "LUCY_DEEPSEEK_API_KEY"),
        )
    }

    /**
     * The given profile goes first. Any other profile with its provider id is dropped, and the
     * remaining duplicates keep their first occurrence. For [a, b, c] with a new b', the result is
     * [b', a, c].
     */
    private fun upsertingCustomModelProviderProfile(
        profile: CustomModelProviderProfile,
        profiles: List<CustomModelProviderProfile>,
    ): List<CustomModelProviderProfile> {
        val normalizedProfile = normalizedCustomModelProviderProfile(profile)
        return listOf(normalizedProfile) + profiles
            .map(::normalizedCustomModelProviderProfile)
            .filterNot { it.providerID == normalizedProfile.providerID }
            .distinctBy { it.providerID }
    }

    /**
     * Invalid JSON, or a field of the wrong type, makes the whole list read as empty.
     * loadCustomModelProviderProfiles then falls back to the single-key profile.
     */
    private fun loadPersistedCustomModelProviderProfiles(): List<CustomModelProviderProfile> {
        val raw = preferences.getString(KEY_CUSTOM_MODEL_PROVIDER_PROFILES, null)
            ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            val profiles = mutableListOf<CustomModelProviderProfile>()
            for (index in 0 until array.length()) {
                val profile = normalizedCustomModelProviderProfile(
                    customModelProviderProfileFromJson(array.getJSONObject(index)),
                )
                // A later entry with an already-seen provider id is skipped, so the first one
                // wins.
                if (profiles.none { it.providerID == profile.providerID }) {
                    profiles += profile
                }
            }
            profiles
        }.getOrDefault(emptyList())
    }

    /**
     * With upsertActiveProfile false, the list is only normalized and deduplicated. The active
     * profile is not inserted, and it is stored alone only when the list ends up empty.
     */
    private fun persistCustomModelProvisioningSettings(
        activeProfile: CustomModelProviderProfile,
        profiles: List<CustomModelProviderProfile>,
        upsertActiveProfile: Boolean = true,
    ) {
        val normalizedActiveProfile = normalizedCustomModelProviderProfile(activeProfile)
        val normalizedProfiles = if (upsertActiveProfile) {
            upsertingCustomModelProviderProfile(normalizedActiveProfile, profiles)
        } else {
            profiles.map(::normalizedCustomModelProviderProfile).distinctBy { it.providerID }
        }.ifEmpty { listOf(normalizedActiveProfile) }
        // The active profile's single-value keys, the selected id and the profile list are written
        // in one apply, so they are committed together.
        preferences.edit()
            .putString(KEY_CUSTOM_MODEL_PROVIDER_ID, normalizedActiveProfile.providerID)
            .putString(KEY_CUSTOM_MODEL_BASE_URL, normalizedActiveProfile.baseURL)
            .putString(KEY_CUSTOM_MODEL_ID, normalizedActiveProfile.modelID)
            .putString(KEY_CUSTOM_MODEL_API_KEY, normalizedActiveProfile.apiKey)
            .putString(KEY_CUSTOM_MODEL_API_KEY_ENV, normalizedActiveProfile.apiKeyEnv)
            .putString(
                KEY_SELECTED_CUSTOM_MODEL_PROVIDER_PROFILE_ID,
                normalizedActiveProfile.providerID,
            )
            .putString(
                KEY_CUSTOM_MODEL_PROVIDER_PROFILES,
                customModelProviderProfilesJson(normalizedProfiles).toString(),
            )
            .apply()
    }

    /**
     * Reads the camelCase names first and the snake_case names as a fallback. Missing fields
     * become "" and are later replaced by the defaults during normalization.
     */
    private fun customModelProviderProfileFromJson(payload: JSONObject): CustomModelProviderProfile {
        return CustomModelProviderProfile(
            providerID = payload.optStringOrNull("providerID")
                ?: payload.optStringOrNull("provider_id").orEmpty(),
            baseURL = payload.optStringOrNull("baseURL")
                ?: payload.optStringOrNull("base_url").orEmpty(),
            modelID = payload.optStringOrNull("modelID")
                ?: payload.optStringOrNull("model_id").orEmpty(),
            apiKey = payload.optStringOrNull("apiKey")
                ?: payload.optStringOrNull("api_key").orEmpty(),
            apiKeyEnv = payload.optStringOrNull("apiKeyEnv")
                ?: payload.optStringOrNull("api_key_env").orEmpty(),
        )
    }

    private fun customModelProviderProfilesJson(
        profiles: List<CustomModelProviderProfile>,
    ): JSONArray {
        return JSONArray(
            profiles.map { profile ->
                JSONObject()
                    .put("providerID", profile.providerID)
                    .put("baseURL", profile.baseURL)
                    .put("modelID", profile.modelID)
                    .put("apiKey", profile.apiKey)
                    .put("apiKeyEnv", profile.apiKeyEnv)
            },
        )
    }

    /**
     * A default preference inherits the main model and has an empty model id and API key.
     */
    private fun defaultHermesAuxiliaryModelPreference(
        slot: HermesModelSlot,
    ): HermesAuxiliaryModelPreference {
        return HermesAuxiliaryModelPreference(
            slot = slot,
            mode = HermesAuxiliaryModelPreferenceMode.InheritMain,
            providerID = "deepseek",
            baseURL = "https://api.deepseek.com/v1",
            modelID = "",
            apiKey = "",
            apiKeyEnv = "LUCY_DEEPSEEK_API_KEY",
        )
    }

    /**
     * Unlike custom profiles, the model id may stay empty here, because inheriting the main model
     * needs none.
     */
    private fun normalizedHermesAuxiliaryModelPreference(
        preference: HermesAuxiliaryModelPreference,
    ): HermesAuxiliaryModelPreference {
        return HermesAuxiliaryModelPreference(
            slot = preference.slot,
            mode = preference.mode,
            providerID = nonBlankSetting(preference.providerID, "deepseek"),
            baseURL = nonBlankSetting(preference.baseURL, "https://api.deepseek.com/v1"),
            modelID = preference.modelID.trim(),
            apiKey = preference.apiKey.trim(),
            apiKeyEnv = nonBlankSetting(preference.apiKeyEnv, "LUCY_DEEPSEEK_API_KEY"),
        )
    }

    /**
     * Entries with an unknown slot are skipped. A later entry for the same slot overwrites an
     * earlier one, and the output follows slot order. Any JSON or field-type error makes the whole
     * list read as empty.
     */
    private fun loadPersistedHermesAuxiliaryModelPreferences(): List<HermesAuxiliaryModelPreference> {
        val raw = preferences.getString(KEY_HERMES_AUXILIARY_MODEL_PREFERENCES, null)
            ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            val bySlot = linkedMapOf<HermesModelSlot, HermesAuxiliaryModelPreference>()
            for (index in 0 until array.length()) {
                val preference = hermesAuxiliaryModelPreferenceFromJson(array.getJSONObject(index))
                    ?: continue
                bySlot[preference.slot] = normalizedHermesAuxiliaryModelPreference(preference)
            }
            HermesModelSlot.configurableAuxiliarySlots.mapNotNull(bySlot::get)
        }.getOrDefault(emptyList())
    }

    /**
     * Maps every configurable slot, in order, to its stored preference or a default.
     */
    private fun completeHermesAuxiliaryModelPreferences(
        persisted: List<HermesAuxiliaryModelPreference>,
    ): List<HermesAuxiliaryModelPreference> {
        val bySlot = persisted.map(::normalizedHermesAuxiliaryModelPreference).associateBy { it.slot }
        return HermesModelSlot.configurableAuxiliarySlots.map { slot ->
            bySlot[slot] ?: defaultHermesAuxiliaryModelPreference(slot)
        }
    }

    /**
     * Returns null when the slot value is missing or not recognized by fromStorageValue. Mode
     * parsing is left to HermesAuxiliaryModelPreferenceMode.fromStorageValue.
     */
    private fun hermesAuxiliaryModelPreferenceFromJson(
        payload: JSONObject,
    ): HermesAuxiliaryModelPreference? {
        val slot = HermesModelSlot.fromStorageValue(payload.optStringOrNull("slot")) ?: return null
        return HermesAuxiliaryModelPreference(
            slot = slot,
            mode = HermesAuxiliaryModelPreferenceMode.fromStorageValue(payload.optStringOrNull("mode")),
            providerID = payload.optStringOrNull("providerID")
                ?: payload.optStringOrNull("provider_id").orEmpty(),
            baseURL = payload.optStringOrNull("baseURL")
                ?: payload.optStringOrNull("base_url").orEmpty(),
            modelID = payload.optStringOrNull("modelID")
                ?: payload.optStringOrNull("model_id").orEmpty(),
            apiKey = payload.optStringOrNull("apiKey")
                ?: payload.optStringOrNull("api_key").orEmpty(),
            apiKeyEnv = payload.optStringOrNull("apiKeyEnv")
                ?: payload.optStringOrNull("api_key_env").orEmpty(),
        )
    }

    private fun hermesAuxiliaryModelPreferencesJson(
        preferences: List<HermesAuxiliaryModelPreference>,
    ): JSONArray {
        return JSONArray(
            preferences.map { preference ->
                JSONObject()
                    .put("slot", preference.slot.storageValue)
                    .put("mode", preference.mode.storageValue)
                    .put("providerID", preference.providerID)
                    .put("baseURL", preference.baseURL)
                    .put("modelID", preference.modelID)
                    .put("apiKey", preference.apiKey)
                    .put("apiKeyEnv", preference.apiKeyEnv)
            },
        )
    }

    /**
     * Appends the session key, so each account keeps its own reward record.
     */
    private fun scopedCephalonDailyRewardRecordKey(session: CephalonSession): String {
        return "$KEY_CEPHALON_DAILY_REWARD_RECORD.${cephalonSessionKey(session)}"
    }

    /**
     * Without an active session the unscoped key is used. With one, the key is suffixed with that
     * session's key.
     */
    private fun scopedCephalonModelProvisioningReceiptsKey(): String {
        val session = load() ?: return KEY_CEPHALON_MODEL_PROVISIONING_RECEIPTS
        return "$KEY_CEPHALON_MODEL_PROVISIONING_RECEIPTS.${cephalonSessionKey(session)}"
    }

    /**
     * Base64 URL-safe encoding without padding turns any account id into a key suffix made only of
     * letters, digits, "-" and "_".
     */
    private fun scopedLastSelectedDeviceIdKey(accountId: String): String {
        val encodedAccountID = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(accountId.toByteArray(Charsets.UTF_8))
        return "$KEY_LAST_SELECTED_DEVICE_ID.$encodedAccountID"
    }

    private fun loadCephalonModelProvisioningReceipts(): JSONObject {
        val scopedKey = scopedCephalonModelProvisioningReceiptsKey()
        // Falls back to the unscoped receipts when the account-scoped entry does not exist yet.
        val raw = preferences.getString(scopedKey, null)
            ?: preferences.getString(KEY_CEPHALON_MODEL_PROVISIONING_RECEIPTS, null)
        // Invalid stored JSON gives a fresh empty object, so the next mark overwrites it.
        return raw?.let { runCatching { JSONObject(it) }.getOrDefault(JSONObject()) } ?: JSONObject()
    }

    /**
     * Trims each text part and joins them with the image-input mode's storage value into one
     * lookup key.
     */
    private fun cephalonModelProvisioningReceiptID(
        deviceID: String,
        modelID: String,
        baseURL: String,
        imageInputMode: HermesImageInputMode,
        auxiliarySignature: String,
    ): String {
        return listOf(
            deviceID.trim(),
            modelID.trim(),
            baseURL.trim(),
            imageInputMode.storageValue,
            auxiliarySignature.trim(),
        ).joinToString("")
    }

    /**
     * Encodes the scope the same way as the last-selected-device key, under the album prefix.
     */
    private fun scopedAlbumSyncedMediaKeysKey(scopeKey: String): String {
        val encodedScope = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(scopeKey.toByteArray(Charsets.UTF_8))
        return "$KEY_ALBUM_SYNCED_MEDIA_KEYS.$encodedScope"
    }

    /**
     * Encodes the scope the same way, under the device-media prefix.
     */
    private fun scopedDeviceMediaRequiredAssetIdsKey(scopeKey: String): String {
        val encodedScope = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(scopeKey.toByteArray(Charsets.UTF_8))
        return "$KEY_DEVICE_MEDIA_REQUIRED_ASSET_IDS.$encodedScope"
    }

    /**
     * Keys are private to this class. The scoped keys append a "." and a suffix to these base
     * names.
     */
    companion object {
        private const val KEY_CEPHALON_SESSION = "cephalon_session"
        private const val KEY_CEPHALON_SESSIONS = "cephalon_sessions"
        private const val KEY_CLAIMED_DEVICE = "claimed_device"
        private const val KEY_RUNTIME_BOOTSTRAP = "runtime_bootstrap"
        private const val KEY_SELECTED_CEPHALON_MODEL_ID = "lucy.settings.selectedCephalonModelID"
        private const val KEY_LAST_SELECTED_DEVICE_ID = "lucy.settings.lastSelectedDeviceID"
        private const val KEY_INITIAL_LEGAL_CONSENT_ACCEPTED = "lucy.legal.initialConsentAccepted"
        private const val KEY_APPEARANCE_PREFERENCE = "lucy.settings.appearancePreference"
        private const val KEY_APP_LOGO_CHOICE = "lucy.settings.appLogoChoice"
        private const val KEY_FORCE_P2P_ONLY = "lucy.settings.forceP2PDirectOnly"
        private const val KEY_ALBUM_AUTO_SYNC = "lucy.settings.albumAutoSync"
        private const val KEY_ALBUM_WIFI_ONLY = "lucy.settings.albumWifiOnly"
        private const val KEY_ALBUM_LOW_POWER_PAUSE = "lucy.settings.albumLowPowerPause"
        private const val KEY_ALBUM_SYNCED_MEDIA_KEYS = "lucy.settings.albumSyncedMediaKeys"
        private const val KEY_DEVICE_MEDIA_REQUIRED_ASSET_IDS = "lucy.settings.deviceMediaRequiredAssetIds"
        private const val KEY_ATTACHMENT_STORAGE_MODE = "lucy.settings.attachmentStorageMode"
        private const val KEY_CHAT_ATTACHMENTS_SAVE_TO_NAS = "lucy.settings.chatAttachmentsSaveToNAS"
        private const val KEY_APP_TEXT_SIZE_PREFERENCE = "lucy.settings.appTextSizePreference"
        private const val KEY_CHAT_MARKDOWN_RENDER_STYLE = "lucy.settings.chatMarkdownRenderStyle"
        private const val KEY_BUSY_INPUT_MODE = "lucy.settings.busyInputMode"
        private const val KEY_HERMES_IMAGE_INPUT_MODE = "lucy.settings.hermesImageInputMode"
        private const val KEY_CUSTOM_MODEL_PROVISIONING = "lucy.settings.customModelProvisioningEnabled"
        private const val KEY_AUTOMATIC_MODEL_PROVISIONING = "lucy.settings.automaticModelProvisioningEnabled"
        private const val KEY_CUSTOM_MODEL_PROVIDER_ID = "lucy.settings.customModelProviderID"
        private const val KEY_CUSTOM_MODEL_BASE_URL = "lucy.settings.customModelBaseURL"
        private const val KEY_CUSTOM_MODEL_ID = "lucy.settings.customModelID"
        private const val KEY_CUSTOM_MODEL_API_KEY = "lucy.settings.customModelAPIKey"
        private const val KEY_CUSTOM_MODEL_API_KEY_ENV = "lucy.settings.customModelAPIKeyEnv"
        private const val KEY_CUSTOM_MODEL_PROVIDER_PROFILES = "lucy.settings.customModelProviderProfiles"
        private const val KEY_SELECTED_CUSTOM_MODEL_PROVIDER_PROFILE_ID =
            "lucy.settings.selectedCustomModelProviderProfileID"
        private const val KEY_HERMES_AUXILIARY_MODEL_PREFERENCES =
            "lucy.settings.hermesAuxiliaryModelPreferences"
        private const val KEY_CEPHALON_MODEL_PROVISIONING_RECEIPTS =
            "lucy.settings.cephalonModelProvisioningReceipts"
        private const val KEY_CEPHALON_DAILY_REWARD_RECORD =
            "lucy.settings.cephalonDailyRewardRecord"
    }
}
