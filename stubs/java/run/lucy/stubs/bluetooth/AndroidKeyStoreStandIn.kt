/*
 * Stand-in for the Android keystore under Robolectric, which has none: a JCA provider named
 * "AndroidKeyStore" that offers the KeyStore and the EC KeyPairGenerator the app's
 * LucyBluetoothTerminalIdentityStore uses. Keys are ordinary software EC keys kept in memory for the
 * life of the process, stored under the alias the KeyGenParameterSpec names; nothing is hardware
 * backed and nothing is written to disk.
 */
package run.lucy.stubs.bluetooth

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * Backs the keystore name with software keys: the EC generator files each pair in the shared
 * entries map under the spec's alias, and the key store spi serves that map.
 */
object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    internal val entries = linkedMapOf<String, KeyPair>()

    /** Registers the provider once per process. */
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "Robolectric stand-in for the Android keystore") {
        init {
            put("KeyStore.$NAME", StandInKeyStore::class.java.name)
            put("KeyPairGenerator.EC", StandInEcGenerator::class.java.name)
        }
    }

    /** A certificate that only carries the public key, which is all the app reads from it. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Gives the raw public-key encoding, not a certificate's DER, and both verify overrides
         * accept anything, where Android's keystore hands out a signed X.509 certificate.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class StandInKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.let { arrayOf(PublicKeyCertificate(it.public)) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { PublicKeyCertificate(it.public) }
        /**
         * Every entry dates from the epoch, not from its real creation time as in Android's
         * keystore.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date(0) else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            val publicKey = chain?.firstOrNull()?.publicKey ?: error("a certificate chain is required")
            entries[alias] = KeyPair(publicKey, key as PrivateKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in entries
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in entries
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class StandInEcGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var curve = "secp256r1"
        private var random: SecureRandom? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {
            this.random = random
        }

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
            // Only alias and curve are read, so purposes and other spec restrictions that
            // Android's keystore enforces are ignored.
            alias = spec.keystoreAlias
            (spec.algorithmParameterSpec as? ECGenParameterSpec)?.let { curve = it.name }
            this.random = random
        }

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("EC", org.bouncycastle.jce.provider.BouncyCastleProvider())
            val rng = random
            if (rng != null) generator.initialize(ECGenParameterSpec(curve), rng) else generator.initialize(ECGenParameterSpec(curve))
            val pair = generator.generateKeyPair()
            alias?.let { entries[it] = pair }
            return pair
        }
    }
}
