/*
 * Immutable holder for one thermal reading, whose fields are all nullable and default to null.
 */
package run.lucy.app.ui.device

data class DeviceThermalSnapshotState(
    val temperatureCelsius: Double? = null,
    val source: String? = null,
    val status: String? = null,
    val message: String? = null,
)
