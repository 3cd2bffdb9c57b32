/*
 * Keeps one assistant entry in a shared transcript matched to the latest snapshot. The first apply
 * appends an entry and remembers its index, and later calls replace that entry in place. Every
 * call then fires onChanged.
 */
package run.lucy.app

class CurrentResponseSnapshotApplier(
    private val transcript: MutableList<ChatDisplayItem>,
    private val onChanged: () -> Unit
) {
    private var assistantIndex: Int? = null

    fun apply(snapshot: HermesChatSnapshot) {
        // If the transcript was shortened or that slot no longer holds an Assistant, the code
        // falls through and appends a fresh entry instead.
        assistantIndex?.takeIf { index ->
            index in transcript.indices && transcript[index] is ChatDisplayItem.Assistant
        }?.let { index ->
            transcript[index] = ChatDisplayItem.Assistant(snapshot)
            onChanged()
            return
        }
        transcript += ChatDisplayItem.Assistant(snapshot)
        assistantIndex = transcript.lastIndex
        onChanged()
    }
}
