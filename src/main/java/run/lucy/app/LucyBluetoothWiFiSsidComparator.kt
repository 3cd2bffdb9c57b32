/*
 * Orders scan networks by the wrapped comparator first and, only when it reports a tie, by ssid
 * ascending; compareValues places a null ssid first.
 */
package run.lucy.app

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class LucyBluetoothWiFiSsidComparator(
    val previous: Comparator<LucyBluetoothWiFiScanNetwork>
) : Comparator<LucyBluetoothWiFiScanNetwork> {
    override fun compare(a: LucyBluetoothWiFiScanNetwork, b: LucyBluetoothWiFiScanNetwork): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        return compareValues(a.ssid, b.ssid)
    }
}
