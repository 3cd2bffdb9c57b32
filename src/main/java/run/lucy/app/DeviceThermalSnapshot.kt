/*
 * Holds one device temperature reading in Celsius; every field is nullable.
 */
package run.lucy.app

internal data class DeviceThermalSnapshot(
    val temperatureCelsius: Double?,
    val source: String?,
    val status: String?,
    val message: String?,
)
