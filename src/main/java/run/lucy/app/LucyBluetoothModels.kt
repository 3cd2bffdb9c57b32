/*
 * Derives a hex SHA-256 Wi-Fi recovery proof and tests whether a network status counts as online.
 */
package run.lucy.app

import java.security.MessageDigest

fun lucyBluetoothWiFiRecoveryProof(
    recoverySecret: String,
    nonce: String,
    ssid: String,
    password: String,
): String {
    // The secret and password are hashed first, then joined with the nonce and SSID by colons, and
    // the whole string is hashed again.
    return sha256Hex(
        "${sha256Hex(recoverySecret)}:$nonce:$ssid:${sha256Hex(password)}",
    )
}

private fun sha256Hex(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(
        value.toByteArray(Charsets.UTF_8),
    )
    return digest.joinToString(separator = "") { byte ->
        "%02x".format(byte)
    }
}

fun LucyBluetoothNetworkStatus?.isDeviceOnlineForBinding(): Boolean {
    // A null receiver gives false through both safe calls.
    return this?.overall.equals("online", ignoreCase = true) ||
        this?.primary?.isOnline() == true
}
