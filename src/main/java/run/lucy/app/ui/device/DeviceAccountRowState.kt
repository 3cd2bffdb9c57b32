/*
 * Holds the display data for one device account row.
 */
package run.lucy.app.ui.device

data class DeviceAccountRowState(
    val id: String,
    val title: String,
    val kindText: String,
    val statusText: String,
    val detailText: String,
    val cdi: String? = null,
    val isCurrent: Boolean,
    val isOnline: Boolean,
    val artwork: DeviceClaimTarget?,
) {
    /**
     * Joins the non-blank parts with a middle dot, so "Phone", "" and "Online" give "Phone ·
     * Online".
     */
    val subtitle: String
        get() = listOf(kindText, statusText, detailText)
            .filter { it.isNotBlank() }
            .joinToString(" \u00B7 ")
}
