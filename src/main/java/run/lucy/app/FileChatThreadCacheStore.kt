/*
 * Persists one scope's chat threads, deletion tombstones and selected thread id as a single JSON
 * file in the app's files directory. The scope string, usually built by the companion's
 * scopeIdentifier, names the subdirectory through scopedDirectoryName. Saving normalizes the
 * threads and rewrites the whole file. Loading normalizes them again and hides any thread that a
 * stored tombstone matches.
 */
package run.lucy.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class FileChatThreadCacheStore(
    context: Context,
    private val scopeIdentifier: String,
) {
    /**
     * The cache path is <filesDir>/<scoped directory>/threads.json, and it is fixed for the
     * lifetime of this instance.
     */
    private val file = File(
        File(context.filesDir, scopedDirectoryName("LucyThreadCache", scopeIdentifier)),
        "threads.json",
    )

    /**
     * Returns null only when no regular file exists. A missing threads or tombstones array yields
     * an empty list. Malformed JSON propagates the JSONException thrown by the JSONObject
     * constructor.
     */
    fun loadThreads(): ChatThreadCacheSnapshot? {
        if (!file.isFile) {
            return null
        }
        val root = JSONObject(file.readText())
        val cachedJSON = root.optJSONArrayStrictOrNull(
            "threads",
            "Android chat thread cache",
        )
        val cachedThreads = cachedJSON?.let { array ->
            (0 until array.length()).map { index ->
                AndroidChatThread.fromCacheJson(array.getJSONObject(index))
            }
        } ?: emptyList()
        val deletionTombstonesJSON = root.optJSONArrayStrictOrNull(
            "deletedThreadTombstones",
            "Android chat thread cache",
        )
        val deletionTombstones = deletionTombstonesJSON?.let { array ->
            (0 until array.length()).map { index ->
                AndroidChatThreadDeletionTombstone.fromCacheJson(array.getJSONObject(index))
            }
        } ?: emptyList()
        // Drop cached threads that a deletion tombstone marks as removed.
        val threads = normalizeCachedThreads(cachedThreads)
            .filterNot { thread ->
                deletionTombstones.any { tombstone -> tombstone.matchesThread(thread) }
            }
        // Tombstones are returned unfiltered, including ones that match no cached thread.
        return ChatThreadCacheSnapshot(
            threads = threads,
            deletedThreadTombstones = deletionTombstones,
            selectedThreadId = root.optStringStrictOrNull(
                "selectedThreadId",
                "Android chat thread cache",
            ),
        )
    }

    /**
     * Creates the parent directory on the first save, then overwrites the file with version 1
     * content. A null selection is written as an explicit JSON null. Tombstones are stored as
     * given, without normalization.
     */
    fun saveThreads(
        threads: List<AndroidChatThread>,
        deletedThreadTombstones: List<AndroidChatThreadDeletionTombstone>,
        selectedThreadId: String?,
    ) {
        val parent = file.parentFile
        if (parent != null && !parent.isDirectory) {
            parent.mkdirs()
        }
        val cachedThreads = normalizeCachedThreads(threads)
        val root = JSONObject()
            .put("version", 1)
            .put("selectedThreadId", selectedThreadId ?: JSONObject.NULL)
            .put("threads", JSONArray(cachedThreads.map(AndroidChatThread::toCacheJson)))
            .put(
                "deletedThreadTombstones",
                JSONArray(deletedThreadTombstones.map(AndroidChatThreadDeletionTombstone::toCacheJson)),
            )
        file.writeText(root.toString())
    }

    /**
     * Because the file is rewritten whole, this overload discards any tombstones stored earlier.
     */
    fun saveThreads(
        threads: List<AndroidChatThread>,
        selectedThreadId: String?,
    ) {
        saveThreads(
            threads = threads,
            deletedThreadTombstones = emptyList(),
            selectedThreadId = selectedThreadId,
        )
    }

    /**
     * Deletes only threads.json and leaves the scoped directory in place.
     */
    fun clearThreads() {
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Reports 0 when the cache path is absent or is not a regular file.
     */
    fun cachedDataSizeBytes(): Long =
        if (file.isFile) file.length() else 0L

    companion object {
        /**
         * The session part is the session key, or signed-out when there is no session or the key
         * is blank. The device part is the first non-empty trimmed id, with the control id checked
         * before the channel id, or unbound if neither exists. For example, a blank control id and
         * a channel id of " c " give device part c.
         */
        fun scopeIdentifier(
            sessionStore: SessionStore,
            session: CephalonSession?,
            claimedDevice: ClaimedLucyDevice?,
        ): String {
            val cephalonScope = session?.let(sessionStore::cephalonSessionKey)
                ?.takeIf { value -> value.isNotBlank() }
                ?: "signed-out"
            val deviceScope = listOf(
                claimedDevice?.controlDeviceId?.trim()?.takeIf { value -> value.isNotEmpty() },
                claimedDevice?.channelDeviceId?.trim()?.takeIf { value -> value.isNotEmpty() },
            ).filterNotNull().firstOrNull() ?: "unbound"
            return "${storageSafeScopeComponent(cephalonScope)}-device-${storageSafeScopeComponent(deviceScope)}"
        }
    }
}
