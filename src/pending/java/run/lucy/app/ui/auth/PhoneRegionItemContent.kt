package run.lucy.app.ui.auth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import run.lucy.app.ui.LucyAuthColors

private class PhoneRegionItemContent(private val items: List<PhoneRegion>, private val authColors: LucyAuthColors, private val selectedRegion: PhoneRegion, private val onRegionSelected: (PhoneRegion) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        val region = items[index]
        val authColors = authColors
        // Selection is decided by ISO code alone, so two region objects with the same code both
        // show as selected.
        val areEqual = region.isoCode == selectedRegion.isoCode
        // Reuse the click callback until the handler or the region changes
        val invalid = composer.changed(onRegionSelected) or composer.changed(region)
        // An Empty slot means this is the first composition, so a callback has to be built even
        // when nothing changed.
        var function = composer.rememberedValue()
        if (invalid || function === Composer.Empty) {
            function = PhoneRegionSelectCallback(onRegionSelected, region)
            composer.updateRememberedValue(function)
        }
        @Suppress("UNCHECKED_CAST")
        PhoneRegionRow(authColors, region, areEqual, function as () -> Unit, composer, 0)
    }
}
