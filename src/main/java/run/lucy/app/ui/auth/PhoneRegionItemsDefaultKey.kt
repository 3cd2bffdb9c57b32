/*
 * Default key function that returns null for every region it is given.
 */
package run.lucy.app.ui.auth

private object PhoneRegionItemsDefaultKey : Function1<PhoneRegion, Nothing?> {
    override fun invoke(it: PhoneRegion): Nothing? {
        return null
    }
}
