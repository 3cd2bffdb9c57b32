package run.lucy.app.ui.auth

import run.lucy.app.SavedCephalonAccount

/** Every account row shares the same (null) content type; the item is still read so bad indices fail. */
internal fun SavedAccountContentTypeFunction(
    items: List<SavedCephalonAccount>,
): (Int) -> Any? = { index ->
    items[index]
    null
}
