/*
 * Turns a list index into the key computed for the region stored there.
 */
package run.lucy.app.ui.auth

private class PhoneRegionItemsKeyAt2(private val key: (PhoneRegion) -> Any, private val items: List<PhoneRegion>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
