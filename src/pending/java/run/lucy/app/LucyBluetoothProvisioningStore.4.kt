/*
 * Checks and sends a Wi-Fi configuration to a connected device over Bluetooth GATT. configureWiFi
 * first logs which inputs are present, then requires the discovered Wi-Fi characteristic, an open
 * GATT handle, an active connection and device info that reports support. After that it validates
 * the SSID and, for devices that need recovery authorization, checks that a recovery secret and a
 * current challenge exist. It builds a JSON payload, adds a nonce and proof when needed, encodes
 * it as UTF-8 and queues a write. A true result means only that the write was queued, not that the
 * device got it.
 */
package run.lucy.app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID
import org.json.JSONObject

// This file is an excerpt of a larger class. It shows the Wi-Fi configuration path: it checks the
// connection, the device state and the inputs, then queues a GATT write with the configuration payload.
// Members used here that other parts declare:
//   var connectionStateDescription: String
//   var lastErrorMessage: String?
//   var lastActionMessage: String? (private set)
//   val deviceInfo: LucyBluetoothDeviceInfo?
//   val supportsWiFiConfig: Boolean
//   val hasActiveConnection: Boolean
//   fun refreshDeviceInfo()
//   private fun enqueueGattOperation(operation: LucyBluetoothGattOperation): Boolean
//   syncBindingState, whose optional parameters default to null, 3000L and 3
class LucyBluetoothProvisioningStore {
    /**
     * Read once into a local below, so the null check and the queued write use the same handle.
     */
    private var activeGatt: BluetoothGatt? = null
    /**
     * Keyed by characteristic UUID, so a characteristic that was never discovered looks up as
     * null.
     */
    private val discoveredCharacteristics: SnapshotStateMap<UUID, BluetoothGattCharacteristic> = mutableStateMapOf()

    /**
     * Returns false on every rejected input or missing prerequisite. An empty password is
     * accepted, and a null or blank recoverySecret counts as absent.
     */
    fun configureWiFi(
        ssid: String,
        password: String,
        recoverySecret: String?
    ): Boolean {
        // Only presence flags are logged, never the password or the secret themselves.
        val passwordPresent = password.isNotEmpty()
        val recoverySecretPresent = !recoverySecret.isNullOrBlank()
        logBindingFlowInfo(
            "\u5f00\u59cb\u914d\u7f51\uff1assid=$ssid password_present=$passwordPresent" +
                " recovery_secret_present=$recoverySecretPresent has_active_connection=$hasActiveConnection" +
                " supports_wifi_config=$supportsWiFiConfig device_info=${deviceInfo?.let { bindingFlowDescription(it) }}"
        )
        val characteristic = discoveredCharacteristics[LucyBluetoothGATTProfile.wifiConfigCharacteristicUUID]
        val gatt = activeGatt
        // If any of these three is missing, control falls through to the generic failure at the
        // end.
        if (characteristic != null && gatt != null && hasActiveConnection) {
            // Uses the flag inside deviceInfo, so null device info also fails here.
            if (deviceInfo?.supportsWiFiConfig == true) {
                // A null result means the SSID passed validation.
                val validationMessage = lucyBluetoothWiFiSSIDValidationMessage(ssid)
                if (validationMessage != null) {
                    lastErrorMessage = validationMessage
                    logBindingFlowError(
                        "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1aSSID \u6821\u9a8c\u5931\u8d25 message=$validationMessage"
                    )
                    return false
                }
                // Trimming makes a whitespace-only secret count as missing, which matches the
                // isNullOrBlank check above.
                val trimmedRecoverySecret = recoverySecret?.trim().orEmpty()
                // A device that is already bound only accepts Wi-Fi changes from the app holding its recovery secret.
                if (deviceInfo?.requiresWiFiRecoveryAuthorization == true && trimmedRecoverySecret.isEmpty()) {
                    lastErrorMessage =
                        "\u8fd9\u53f0\u8bbe\u5907\u5df2\u7ed1\u5b9a\uff0c\u8bf7\u4f7f\u7528\u7ed1\u5b9a\u8fd9\u53f0\u8bbe\u5907\u7684 App \u914d\u7f6e Wi\u2011Fi\u3002"
                    logBindingFlowError(
                        "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1a\u8bbe\u5907\u9700\u8981 Wi-Fi \u6062\u590d\u6388\u6743\u4f46\u672c\u673a\u6ca1\u6709 recovery secret\u3002"
                    )
                    return false
                }
                val payload = JSONObject()
                    .put("action", "configure_wifi")
                    .put("ssid", ssid)
                    .put("password", password)
                // Without this requirement the payload carries only action, ssid and password, and
                // any supplied secret is ignored.
                if (deviceInfo?.requiresWiFiRecoveryAuthorization == true) {
                    // The proof answers the device's current challenge, so a missing challenge means stale device info.
                    val recoveryNonce = deviceInfo?.wifiRecoveryChallenge?.trim().orEmpty()
                    if (recoveryNonce.isEmpty()) {
                        lastErrorMessage =
                            "\u8fd9\u53f0\u8bbe\u5907\u9700\u8981\u5237\u65b0\u84dd\u7259\u6062\u590d\u6388\u6743\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6\u8bbe\u5907\u4fe1\u606f\u540e\u518d\u914d\u7f6e Wi\u2011Fi\u3002"
                        logBindingFlowError(
                            "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1a\u7f3a\u5c11 Wi-Fi recovery challenge\uff0c\u5237\u65b0 device_info\u3002"
                        )
                        // The refresh lets a later call find a challenge, but this call still
                        // fails.
                        refreshDeviceInfo()
                        return false
                    }
                    // The proof is computed from the secret, nonce, SSID and password, so it is
                    // tied to these exact values in the payload.
                    payload.put("recovery_nonce", recoveryNonce)
                        .put(
                            "recovery_proof",
                            lucyBluetoothWiFiRecoveryProof(trimmedRecoverySecret, recoveryNonce, ssid, password)
                        )
                }
                val bytes = payload.toString().toByteArray(Charsets.UTF_8)
                // Cleared before queueing, so any message present afterwards comes from the
                // write's failure callback or the enqueue step.
                lastErrorMessage = null
                val enqueued = enqueueGattOperation(
                    LucyBluetoothGattOperation.Write(characteristic, bytes) {
                        lastErrorMessage = "Wi\u2011Fi \u914d\u7f6e\u5199\u5165\u5931\u8d25\u3002"
                        logBindingFlowError(
                            "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1aWi-Fi \u914d\u7f6e\u5199\u5165\u6ca1\u6709\u542f\u52a8\u3002ssid=$ssid"
                        )
                    }
                )
                // The log reports whatever lastErrorMessage holds at this point, or an empty
                // string if it is null.
                if (!enqueued) {
                    logBindingFlowError(
                        "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1aGATT \u5199\u5165\u672a\u5165\u961f\u3002message=${lastErrorMessage ?: ""}"
                    )
                    return false
                }
                // Status texts change only after the write has been queued.
                lastActionMessage = "Wi\u2011Fi \u914d\u7f6e\u5df2\u53d1\u9001\uff0c\u8bbe\u5907\u4f1a\u5c1d\u8bd5\u8054\u7f51"
                connectionStateDescription = "\u5df2\u8fde\u63a5\uff0c\u53ef\u7ee7\u7eed\u914d\u7f51\u6216\u67e5\u770b\u7f51\u7edc\u72b6\u6001"
                logBindingFlowInfo(
                    "\u5f00\u59cb\u914d\u7f51\u6210\u529f\uff1aWi-Fi \u914d\u7f6e\u5df2\u5165\u961f\u3002ssid=$ssid payload_bytes=${bytes.size}"
                )
                return true
            }
        }
        // Reached when the characteristic, handle, connection or device support is missing. The
        // log below records which of them were present.
        lastErrorMessage = "\u5f53\u524d\u8bbe\u5907\u8fd8\u4e0d\u80fd\u63a5\u6536 Wi\u2011Fi \u914d\u7f6e\u3002"
        logBindingFlowError(
            "\u5f00\u59cb\u914d\u7f51\u5931\u8d25\uff1acharacteristic_present=${characteristic != null}" +
                " gatt_present=${gatt != null} has_active_connection=$hasActiveConnection" +
                " device_info_supports=${deviceInfo?.supportsWiFiConfig}"
        )
        return false
    }
}
