/*
 * Turns a list index into the content type that the held function gives for the region at that
 * index.
 */
package run.lucy.app.ui.auth

private class PhoneRegionItemsContentTypeAt(private val contentType: (PhoneRegion) -> Any?, private val items: List<PhoneRegion>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
