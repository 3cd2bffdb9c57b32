/*
 * Binds a handler to one region, so each call reports that region.
 */
package run.lucy.app.ui.auth

private class PhoneRegionSelectCallback2(private val onRegionSelected: (PhoneRegion) -> Unit, private val region: PhoneRegion) : () -> Unit {
    override fun invoke() {
        onRegionSelected(region)
    }
}
