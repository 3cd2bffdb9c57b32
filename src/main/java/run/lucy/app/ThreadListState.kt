/*
 * Names the two states of the thread list and parses them from storage text.
 */
package run.lucy.app

enum class ThreadListState(val storageValue: String) {
    Active("active"),
    Archived("archived");

    companion object {
        /**
         * Matches the storage value or the enum name, such as "archived" or "Archived". Null or
         * any other text gives Active.
         */
        fun fromStorageValue(rawValue: String?): ThreadListState =
            entries.firstOrNull { it.storageValue == rawValue || it.name == rawValue } ?: Active
    }
}
