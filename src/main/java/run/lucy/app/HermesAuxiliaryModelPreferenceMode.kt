/*
 * Lists the two auxiliary preference modes, each with a stored string and a display title.
 */
package run.lucy.app

enum class HermesAuxiliaryModelPreferenceMode(
    val storageValue: String,
    val title: String,
) {
    InheritMain("inherit_main", "跟随主模型"),
    Custom("custom", "单独配置");

    companion object {
        /**
         * Input is trimmed first, so " custom " gives Custom; null or unknown values give
         * InheritMain.
         */
        fun fromStorageValue(rawValue: String?): HermesAuxiliaryModelPreferenceMode {
            val value = rawValue?.trim()
            return entries.firstOrNull { it.storageValue == value } ?: InheritMain
        }
    }
}
