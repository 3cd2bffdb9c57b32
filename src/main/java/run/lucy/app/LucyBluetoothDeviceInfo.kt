/*
 * Holds one Bluetooth device's identifier, display name, supported-feature flags, local binding
 * state and Wi-Fi recovery authorization details.
 */
package run.lucy.app

/**
 * Data class equality covers every field, so two snapshots differing in one flag are unequal. The
 * challenge, its expiry, algorithm and API hint may each be null.
 */
data class LucyBluetoothDeviceInfo(
    val deviceID: String,
    val displayName: String,
    val supportsWiFiConfig: Boolean,
    val supportsWiFiScan: Boolean,
    val supportsNetworkStatus: Boolean,
    val supportsPairingState: Boolean,
    val supportsPairingCommand: Boolean,
    val supportsBindInfo: Boolean,
    val supportsEmergencyTerminal: Boolean,
    val supportsShellTerminal: Boolean,
    val locallyBound: Boolean,
    val requiresWiFiRecoveryAuthorization: Boolean,
    val hasWiFiRecoveryAuthorization: Boolean,
    val wifiRecoveryChallenge: String?,
    val wifiRecoveryChallengeExpiresAtMs: Long?,
    val wifiRecoveryAlgorithm: String?,
    val localAPIHint: String?,
)
