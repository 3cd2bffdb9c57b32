/*
 * Maps loosely formatted raw status strings onto four account states.
 */
package run.lucy.app

import java.util.Locale

enum class CephalonUserStatus(
    val wireValue: String,
) {
    Active("active"),
    ToClose("to_close"),
    Closed("closed"),
    Unknown("unknown"),
    ;

    companion object {
        /**
         * Input is trimmed, lowercased and has hyphens turned into underscores, so " To-Close "
         * maps to ToClose. Null and blank input map to Active, and any unlisted value maps to
         * Unknown.
         */
        fun fromWireValue(rawValue: String?): CephalonUserStatus {
            val normalized = rawValue
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.replace("-", "_")
                ?: return Active

            return when (normalized) {
                "active", "enabled", "normal", "available", "ok", "" -> Active
                "to_close", "close_pending", "toclose", "deleting", "closing",
                "delete_pending", "pending_delete", "pending_deletion",
                "pending_close" -> ToClose
                "closed", "deleted" -> Closed
                else -> Unknown
            }
        }
    }
}
