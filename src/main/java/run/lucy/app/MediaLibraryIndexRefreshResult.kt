/*
 * Wraps the indexedChanges count in a data class that compares by value.
 */
package run.lucy.app

data class MediaLibraryIndexRefreshResult(
    val indexedChanges: Int,
)
