/*
 * Holds one platform config field's value and its configured and secret flags.
 */
package run.lucy.app

data class HermesPlatformFieldSnapshot(
    val name: String,
    val value: String?,
    val configured: Boolean,
    val secret: Boolean,
)
