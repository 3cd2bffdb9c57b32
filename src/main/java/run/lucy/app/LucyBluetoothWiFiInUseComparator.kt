/*
 * Sorts networks by inUse in descending order, so for a Boolean a true value comes before false.
 */
package run.lucy.app

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class LucyBluetoothWiFiInUseComparator : Comparator<LucyBluetoothWiFiScanNetwork> {
    override fun compare(a: LucyBluetoothWiFiScanNetwork, b: LucyBluetoothWiFiScanNetwork): Int {
        return compareValues(b.inUse, a.inUse)
    }
}
