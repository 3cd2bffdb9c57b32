package run.lucy.app

import kotlin.comparisons.compareValues

// On a tie in the base ordering, stronger signals come first.
class LucyBluetoothWiFiSignalDescendingComparator<T>(
    private val thisComparator: Comparator<T>
) : Comparator<T> {
    /**
     * Both elements must be LucyBluetoothWiFiScanNetwork, or the cast throws once the base
     * comparator ties; b before a makes the higher signal sort first.
     */
    override fun compare(a: T, b: T): Int {
        val baseResult = thisComparator.compare(a, b)
        return if (baseResult != 0) baseResult else compareValues(
            (b as LucyBluetoothWiFiScanNetwork).signal,
            (a as LucyBluetoothWiFiScanNetwork).signal
        )
    }
}
