/*
 * Classifies a transport path and gives each a display label.
 */
package run.lucy.app

import java.util.Locale

enum class AndroidRealtimePath(val label: String) {
    Direct("P2P 直连"),
    Relay("Relay 中转"),
    Unknown("尚未判定");

    companion object {
        fun fromWireValue(value: String?): AndroidRealtimePath =
            when (value?.trim()?.lowercase(Locale.US)) {
                "direct", "p2p", "p2p_direct" -> Direct
                "relay" -> Relay
                else -> Unknown
            }
    }
}
