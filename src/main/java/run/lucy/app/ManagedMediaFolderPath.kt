/*
 * Bundles a media folder's full and relative paths with flags for whether it is the default and
 * whether it can be removed.
 */
package run.lucy.app

data class ManagedMediaFolderPath(
    val path: String,
    val relativePath: String,
    val isDefault: Boolean,
    val canRemove: Boolean,
)
