/*
 * Default content-type function that returns null for every phone region.
 */
package run.lucy.app.ui.auth

private object PhoneRegionItemsDefaultContentType : Function1<PhoneRegion, Nothing?> {
    override fun invoke(it: PhoneRegion): Nothing? {
        return null
    }
}
