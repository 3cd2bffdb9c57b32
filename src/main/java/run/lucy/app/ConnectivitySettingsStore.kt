/*
 * Keeps the local direct-link connection choice in Compose state backed by private shared
 * preferences, so UI reading these properties recomposes on change. Update methods skip unchanged
 * values, otherwise set state and rewrite both keys together.
 */
package run.lucy.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit

class ConnectivitySettingsStore(
    context: Context,
) {
    private val preferences = context.getSharedPreferences("lucy.connectivity", Context.MODE_PRIVATE)

    /**
     * Read once at construction, with Hotspot's name as the fallback when the key is missing.
     */
    var localConnectionPreset by mutableStateOf(
        LocalConnectionPreset.fromRaw(preferences.getString(KEY_LOCAL_CONNECTION_PRESET, LocalConnectionPreset.Hotspot.name)),
    )
        private set

    var customLocalDirectLinkBaseURL by mutableStateOf(
        preferences.getString(KEY_CUSTOM_LOCAL_DIRECT_LINK_BASE_URL, "").orEmpty(),
    )
        private set

    fun updateLocalConnectionPreset(preset: LocalConnectionPreset) {
        if (localConnectionPreset == preset) {
            return
        }

        localConnectionPreset = preset
        persistLocalConnectionSettings()
    }

    fun updateCustomLocalDirectLinkBaseURL(value: String) {
        // Trimming before comparing means "  x " after "x" changes nothing and writes nothing.
        val trimmedValue = value.trim()
        if (customLocalDirectLinkBaseURL == trimmedValue) {
            return
        }

        customLocalDirectLinkBaseURL = trimmedValue
        persistLocalConnectionSettings()
    }

    /**
     * Saves both keys in one edit, so preset and custom URL are stored together.
     */
    fun persistLocalConnectionSettings() {
        preferences.edit {
            putString(KEY_LOCAL_CONNECTION_PRESET, localConnectionPreset.name)
            putString(KEY_CUSTOM_LOCAL_DIRECT_LINK_BASE_URL, customLocalDirectLinkBaseURL)
        }
    }

    val resolvedLocalDirectLinkBaseURL: String
        get() = when (localConnectionPreset) {
            // A preset without a default URL resolves to an empty string.
            LocalConnectionPreset.Hotspot -> localConnectionPreset.defaultBaseURL ?: ""
            LocalConnectionPreset.Usb -> localConnectionPreset.defaultBaseURL ?: ""
            // Trimmed here too, since the initial value is loaded from preferences without
            // trimming.
            LocalConnectionPreset.Custom -> customLocalDirectLinkBaseURL.trim()
        }

    companion object {
        private const val KEY_CUSTOM_LOCAL_DIRECT_LINK_BASE_URL = "lucy.settings.customLocalDirectLinkBaseURL"
        private const val KEY_LOCAL_CONNECTION_PRESET = "lucy.settings.localConnectionPreset"
    }
}
