package run.lucy.app.ui.auth

import run.lucy.app.SavedCephalonAccount

/** Maps a list index to the key produced for the account at that index. */
internal fun SavedAccountKeyFunction(
    key: (Int, SavedCephalonAccount) -> Any,
    items: List<SavedCephalonAccount>,
): (Int) -> Any = { index -> key(index, items[index]) }
