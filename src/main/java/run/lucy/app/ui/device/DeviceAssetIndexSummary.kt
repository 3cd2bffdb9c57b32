/*
 * Builds a display summary of the media indexer app's index state from its health check metadata.
 * fromApp returns null for any other app. Otherwise it merges the metadata of all checks into one
 * map and looks up each field under several alternative keys. It drops the summary when none of
 * those fields were found.
 */
package run.lucy.app.ui.device

internal data class DeviceAssetIndexSummary(
    val state: String,
    val indexedAssets: String?,
    val failedAssets: String?,
    val chunks: String?,
    val latestJob: String?,
    val revision: String?,
) {
    companion object {
        fun fromApp(app: DeviceAppRecordState): DeviceAssetIndexSummary? {
            // Surrounding whitespace and letter case are ignored, so " App.Media-Indexer " still
            // matches.
            if (!app.appId.trim().equals("app.media-indexer", ignoreCase = true)) return null
            // When two checks share a key, associate keeps the later check's value. With no health
            // or no checks, the map is empty.
            val metadata = app.health?.checks
                ?.flatMap { check -> check.metadata.entries }
                ?.associate { it.key to it.value }
                .orEmpty()
            // The state field prefers the health status title and falls back to the app state
            // title.
            val summary = DeviceAssetIndexSummary(
                state = app.health?.status?.let { deviceAppHealthTitle(it) } ?: app.state.deviceAppStateTitle(),
                indexedAssets = metadata.firstValue("indexed_assets", "assets_indexed", "assets"),
                failedAssets = metadata.firstValue("failed_assets", "assets_failed"),
                chunks = metadata.firstValue("chunks", "indexed_chunks", "chunk_count"),
                latestJob = metadata.firstValue("latest_job_state", "job_state", "latest_job"),
                revision = metadata.firstValue("index_revision", "revision"),
            )
            // No summary when none of the index metadata keys are present
            return summary.takeIf {
                it.indexedAssets != null ||
                    it.failedAssets != null ||
                    it.chunks != null ||
                    it.latestJob != null ||
                    it.revision != null
            }
        }
    }
}
