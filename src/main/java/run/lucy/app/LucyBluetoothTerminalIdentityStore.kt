/*
 * Keeps one device identity built on a P-256 elliptic-curve key pair in the Android keystore under
 * a fixed alias; the pair is created by whichever method needs it first. ensureIdentity exports
 * the public key as a Base64 uncompressed point, together with an owner ID taken from the SHA-256
 * hash of that point. signTerminalCommand signs a newline-joined canonical string with the
 * matching private key. Setup PINs are kept separately, one per trimmed device ID, in private
 * shared preferences, and a stored PIN is reused while it has 4 to 12 digits.
 */
package run.lucy.app

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class LucyBluetoothTerminalIdentityStore(context: Context) {
    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "com.example.lucy.bluetooth.terminal.identity.v1"
        private const val PREFERENCES_NAME = "lucy.bluetooth.terminal.identity"
        /**
         * Length of newly generated PINs; stored PINs of 4 to 12 digits are still reused by
         * ensureSetupPIN.
         */
        private const val SETUP_PIN_LENGTH = 12
    }

    private val appContext = context.applicationContext
    private val preferences: SharedPreferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val secureRandom = SecureRandom()

    /**
     * Both returned values are derived from the stored public key, so every call returns the same
     * identity until the key entry is replaced.
     */
    fun ensureIdentity(): LucyBluetoothTerminalIdentity {
        val keyPair = loadOrCreateKeyPair()
        val publicKeyX963 = keyPair.public.toX963Bytes()
        return LucyBluetoothTerminalIdentity(
            Base64.getEncoder().encodeToString(publicKeyX963),
            ownerIdForPublicKey(publicKeyX963)
        )
    }

    fun ensureSetupPIN(deviceID: String): String {
        val account = setupPinAccount(deviceID)
        val key = setupPinKey(account)
        // A stored value that fails validation falls through and is overwritten by a newly
        // generated PIN.
        preferences.getString(key, null)
            ?.takeIf { isValidSetupPin(it) }
            ?.let { return it }

        val pin = makeRandomNumericPin(SETUP_PIN_LENGTH)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(key, pin).apply()
        return pin
    }

    fun signTerminalCommand(ownerID: String, challenge: String, timestampMs: Long, command: String): String {
        val privateKey = loadOrCreateKeyPair().private
        val canonical = canonicalTerminalCommand(ownerID, challenge, timestampMs, command)
        // The Java SHA256withECDSA signature is DER-encoded, so its length varies from one
        // signature to the next.
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey)
            update(canonical.toByteArray(Charsets.UTF_8))
        }
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    private fun loadOrCreateKeyPair(): KeyPair {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // The private key and the certificate must both be present; if either is missing, a new
        // pair is generated under the same alias, which changes the public key and the owner ID.
        val existingPrivateKey = keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
        val existingPublicKey = keyStore.getCertificate(KEY_ALIAS)?.publicKey
        if (existingPrivateKey != null && existingPublicKey != null) {
            return KeyPair(existingPublicKey, existingPrivateKey)
        }

        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        generator.initialize(spec)
        return generator.generateKeyPair()
    }

    private fun setupPinAccount(deviceID: String): String {
        // Empty and whitespace-only IDs share one account, so "" and "  " get the same PIN.
        return deviceID.trim().ifEmpty { "default" }
    }

    private fun setupPinKey(account: String): String {
        return "lucy.bluetooth.terminal.setup.pin.$account"
    }

    private fun makeRandomNumericPin(length: Int): String {
        val chars = StringBuilder(length)
        while (chars.length < length) {
            // For example, 137 gives the digit 7; the accepted range 0 to 249 contains 25 values
            // for each digit.
            val value = secureRandom.nextInt(256)
            // Values of 250 and above are rejected so every digit is equally likely.
            if (value < 250) {
                chars.append(value % 10)
            }
        }
        return chars.toString()
    }

    private fun isValidSetupPin(pin: String): Boolean {
        // Accepts 4 to 12 ASCII digits, so a stored "0123" is reused even though new PINs have 12
        // digits.
        return Regex("^[0-9]{4,12}$").matches(pin)
    }

    /**
     * Keeps the first 16 hex characters, which are the first 8 bytes of the digest.
     */
    private fun ownerIdForPublicKey(publicKeyX963: ByteArray): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(publicKeyX963)
            .joinToString("") { "%02x".format(it) }
            .take(16)
    }

    /**
     * The tag, the field order and the newline separators are all part of the signed bytes, so a
     * verifier must rebuild exactly this string.
     */
    private fun canonicalTerminalCommand(ownerID: String, challenge: String, timestampMs: Long, command: String): String {
        return listOf(
            "lucy-device-provisioning-terminal-v1",
            ownerID,
            challenge,
            timestampMs.toString(),
            command
        ).joinToString("\n")
    }

    // Uncompressed point encoding: 0x04 followed by the 32-byte X and Y coordinates.
    private fun PublicKey.toX963Bytes(): ByteArray {
        // Throws IllegalStateException when the key is not an EC key.
        val ecPublicKey = this as? ECPublicKey ?: error("Android Bluetooth terminal identity requires an EC public key")
        val x = ecPublicKey.w.affineX.toFixedLengthBytes(32)
        val y = ecPublicKey.w.affineY.toFixedLengthBytes(32)
        // The result is 65 bytes: the 0x04 prefix followed by the two 32-byte coordinates.
        return byteArrayOf(0x04) + x + y
    }

    private fun BigInteger.toFixedLengthBytes(length: Int): ByteArray {
        // toByteArray gives a minimal big-endian two's-complement encoding, so a coordinate whose
        // top bit is set gains a leading zero byte and a small coordinate comes out shorter.
        val bytes = toByteArray()
        if (bytes.size == length) {
            return bytes
        }
        // For example, 33 bytes starting with 0x00 lose only that sign byte.
        if (bytes.size == length + 1 && bytes.firstOrNull() == 0.toByte()) {
            return bytes.copyOfRange(1, bytes.size)
        }
        if (bytes.size > length) {
            // Keeps only the lowest-order length bytes.
            return bytes.copyOfRange(bytes.size - length, bytes.size)
        }
        // Left-pads with zeros; a 31-byte value is copied to offset 1.
        return ByteArray(length).also { result ->
            bytes.copyInto(result, destinationOffset = length - bytes.size)
        }
    }
}
