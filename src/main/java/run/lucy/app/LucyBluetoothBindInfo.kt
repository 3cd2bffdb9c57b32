/*
 * Immutable record of binding state; isBound is the only non-null field, and every other field may
 * be null.
 */
package run.lucy.app

data class LucyBluetoothBindInfo(
    val networkStatus: String?,
    val cuk: String?,
    val userID: String?,
    val isBound: Boolean,
    val boundAtMs: Long?,
    val cdi: String? = null,
    val deviceID: String? = null,
    val deviceType: String? = null,
    val registrationStatus: String? = null,
    val bindingStatus: String? = null,
    val error: String? = null
)
