/*
 * Orders peripheral summaries by the wrapped comparator first and, only on a tie, by deviceID,
 * using id when deviceID is null.
 */
package run.lucy.app

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class LucyBluetoothPeripheralIdComparator(
    val previous: Comparator<LucyBluetoothPeripheralSummary>
) : Comparator<LucyBluetoothPeripheralSummary> {
    override fun compare(a: LucyBluetoothPeripheralSummary, b: LucyBluetoothPeripheralSummary): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        return compareValues(a.deviceID ?: a.id, b.deviceID ?: b.id)
    }
}
