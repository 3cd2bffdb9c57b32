package run.lucy.app

enum class AppAppearancePreference(val storageValue: String) {
    System("system"),
    Light("light"),
    Dark("dark");

    companion object {
        /**
         * Matching is exact and case-sensitive, and null or unknown values fall back to System.
         */
        fun fromStorageValue(rawValue: String?): AppAppearancePreference =
            entries.firstOrNull { it.storageValue == rawValue } ?: System
    }
}
