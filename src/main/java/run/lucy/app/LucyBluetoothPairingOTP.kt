/*
 * Holds a one-time pairing code with its request ID, expiry time and optional issue time.
 */
package run.lucy.app

data class LucyBluetoothPairingOTP(val requestID: String, val otp: String, val expiresAtMs: Long, val issuedAtMs: Long?)
