/*
 * Builds scope keys from trimmed account and device IDs joined by a control-character separator,
 * and keys single synced media items.
 */
package run.lucy.app

import java.util.Locale

private const val DEVICE_ALBUM_SYNC_SCOPE_VERSION = "device-library-v2"
private const val DEVICE_SCOPE_SEPARATOR = "\u001F"

/**
 * Returns null if either ID is null or blank after trimming; otherwise " a1 " and "d2" give a1 and
 * d2 joined by the separator.
 */
internal fun deviceMediaRequiredAssetScopeKey(accountId: String?, deviceId: String?): String? {
    val account = accountId?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val device = deviceId?.trim()?.takeIf(String::isNotEmpty) ?: return null
    return listOf(account, device).joinToString(DEVICE_SCOPE_SEPARATOR)
}

/**
 * Puts the version tag first, so changing that constant yields new keys.
 */
internal fun deviceAlbumSyncScopeKey(accountId: String?, deviceId: String?): String? {
    val accountScope = deviceMediaRequiredAssetScopeKey(accountId, deviceId) ?: return null
    return listOf(DEVICE_ALBUM_SYNC_SCOPE_VERSION, accountScope).joinToString(DEVICE_SCOPE_SEPARATOR)
}

/**
 * Kind is trimmed and lowercased, and blank becomes media, so " Photo " and 42 give photo:42.
 */
internal fun deviceAlbumSyncedMediaKey(kind: String, mediaStoreId: Long): String =
    "${kind.trim().lowercase(Locale.US).ifEmpty { "media" }}:$mediaStoreId"
