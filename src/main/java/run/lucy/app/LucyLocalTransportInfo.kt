/*
 * Decoded local info; authRequired is false when the response omits it.
 */
package run.lucy.app

data class LucyLocalTransportInfo(
    val deviceID: String,
    val displayName: String,
    val authRequired: Boolean,
)
