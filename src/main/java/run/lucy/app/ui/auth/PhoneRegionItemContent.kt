/*
 * Adds one lazy-list row per phone region and marks a row as selected when its ISO code matches
 * the selected region's. Each row gets a remembered callback that reports that row's region when
 * invoked.
 */
package run.lucy.app.ui.auth

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import run.lucy.app.ui.LucyAuthColors

internal fun LazyListScope.PhoneRegionItemContent(
    items: List<PhoneRegion>,
    colors: LucyAuthColors,
    selectedRegion: PhoneRegion,
    onRegionSelected: (PhoneRegion) -> Unit,
) {
    // No key is passed, so rows are identified by their position in the list.
    return items(items) { region ->
        // Reuse the click callback until the handler or the region changes
        val function = remember(onRegionSelected, region) {
            PhoneRegionSelectCallback(onRegionSelected, region)
        }
        // Selection compares only isoCode, so a separate region object with the same code still
        // counts as selected.
        PhoneRegionRow(
            colors,
            region,
            region.isoCode == selectedRegion.isoCode,
            function,
        )
    }
}
