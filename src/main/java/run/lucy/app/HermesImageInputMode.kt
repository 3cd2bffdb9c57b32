/*
 * Maps image input modes to and from their stored strings, with Native as the default.
 */
package run.lucy.app

enum class HermesImageInputMode(val storageValue: String) {
    Auto("auto"),
    Native("native"),
    Text("text");

    val usesNativeMultimodalInput: Boolean
        get() = this == Native

    companion object {
        /**
         * Input is trimmed before an exact, case-sensitive match, so null, blank or unknown values
         * all resolve to Native.
         */
        fun fromStorageValue(rawValue: String?): HermesImageInputMode =
            entries.firstOrNull { it.storageValue == rawValue?.trim() } ?: Native

        fun modeForNativeMultimodalInput(enabled: Boolean): HermesImageInputMode =
            if (enabled) Native else Auto
    }
}
