/*
 * Sorts peripheral summaries by rssi from highest to lowest, so a reading of -40 comes before -70.
 */
package run.lucy.app

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class LucyBluetoothPeripheralRssiComparator : Comparator<LucyBluetoothPeripheralSummary> {
    override fun compare(a: LucyBluetoothPeripheralSummary, b: LucyBluetoothPeripheralSummary): Int {
        return compareValues(b.rssi, a.rssi)
    }
}
