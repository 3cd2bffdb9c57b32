/*
 * Maps thread title origins to their stored strings; lookup accepts either the stored value or the
 * constant name, and fromStorageValue turns unknown or null input into Placeholder.
 */
package run.lucy.app

enum class ThreadTitleOrigin(val storageValue: String) {
  Placeholder("placeholder"),
  Auto("auto"),
  Manual("manual"),
  Fallback("fallback");

  companion object {
    fun fromStorageValue(rawValue: String?): ThreadTitleOrigin {
      return fromStorageValueOrNull(rawValue) ?: Placeholder
    }

    fun fromStorageValueOrNull(rawValue: String?): ThreadTitleOrigin? {
      return entries.firstOrNull { origin -> origin.storageValue == rawValue || origin.name == rawValue }
    }
  }
}
