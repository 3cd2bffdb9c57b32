package run.lucy.app

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import run.lucy.stubs.bluetooth.AndroidKeyStoreStandIn
import run.lucy.stubs.bluetooth.LucyBluetoothDeviceStandIn
import run.lucy.stubs.bluetooth.LucyBluetoothDeviceStandIn.WiFiNetwork

// The real store against the Bluetooth device stand-in (stubs/), through Robolectric's shadows.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LucyBluetoothProvisioningStoreTest {
    /**
     * Robolectric's application context; the store, the identity store and the permission grants
     * all use it.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val device = LucyBluetoothDeviceStandIn(
        nearbyNetworks = listOf(
            WiFiNetwork("Cafe", password = null, signal = 40, security = null),
            WiFiNetwork("HomeNet", password = "correct horse", signal = 82),
            WiFiNetwork("Office", password = "office-pass", signal = 61),
        ),
    )

    @Before
    fun installDevice() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        device.install()
        AndroidKeyStoreStandIn.install()
    }

    /**
     * Runs every main-looper task due within the next ms milliseconds of shadow time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun connectedStore(): LucyBluetoothProvisioningStore {
        val store = LucyBluetoothProvisioningStore(context)
        store.startScanning()
        idle(500)
        // single() fails the test if the scan found no peripheral or more than one.
        store.connect(store.discoveredPeripherals.single())
        idle(2_000)
        // On failure the store's connection description becomes the assertion message.
        assertTrue(store.connectionStateDescription, store.hasActiveConnection)
        return store
    }

    @Test
    fun scanFindsTheAdvertisedDevice() {
        val store = LucyBluetoothProvisioningStore(context)
        store.startScanning()
        idle(500)
        val found = store.discoveredPeripherals.single()
        assertEquals(device.address, found.id)
        assertEquals(device.deviceID, found.deviceID)
    }

    @Test
    fun connectScansWiFiPageByPageAndJoinsWithTheRightPassword() {
        val store = connectedStore()
        assertEquals(device.deviceID, store.deviceInfo?.deviceID)
        assertTrue(store.supportsWiFiConfig)

        store.refreshWiFiScan()
        idle(2_000)
        assertFalse(store.isWiFiScanning)
        // The expected order HomeNet, Office, Cafe matches the signals 82, 61, 40 from strongest
        // to weakest.
        assertEquals(listOf("HomeNet", "Office", "Cafe"), store.wifiScan?.networks?.map { it.ssid })

        // true means the request was sent; the join outcome shows only after idling, in
        // device.connectedSSID and the store's networkStatus.
        assertTrue(store.configureWiFi("HomeNet", "correct horse", null))
        idle(1_000)
        assertEquals("HomeNet", device.connectedSSID)
        assertEquals("applied", store.networkStatus?.lastWiFiConfig?.state)
        assertTrue(store.networkStatus.isDeviceOnlineForBinding())
        assertNull(store.lastErrorMessage)
    }

    @Test
    fun wrongPasswordFailsWithTheDevicesStatus() {
        val store = connectedStore()
        // The call still returns true: a wrong password is reported afterwards as a "failed"
        // lastWiFiConfig carrying the device's message.
        assertTrue(store.configureWiFi("Office", "guess", null))
        idle(1_000)
        val status = store.networkStatus?.lastWiFiConfig
        assertEquals("failed", status?.state)
        assertEquals("wrong password for Office", status?.message)
        assertFalse(store.networkStatus.isDeviceOnlineForBinding())
    }

    @Test
    fun bindInfoIsReadFromTheDevice() {
        val store = connectedStore()
        // Cafe has no password, so "" joins it and puts the device online before bind info is
        // read.
        store.configureWiFi("Cafe", "", null)
        idle(1_000)
        store.refreshBindInfo()
        idle(1_000)
        val bindInfo = store.bindInfo
        assertEquals(device.cdi, bindInfo?.cdi)
        assertEquals("online", bindInfo?.networkStatus)
        // Bind info reports the device as online yet still unbound, since no binding was synced in
        // this test.
        assertFalse(bindInfo!!.isBound)
    }
    @Test
    fun signedTerminalCommandReturnsTheDevicesOutput() {
        val store = connectedStore()
        val results = mutableListOf<LucyBluetoothEmergencyTerminalResult>()
        // Replies arrive through this callback; each request's requestID lets results.last pick
        // out its own answer.
        store.onEmergencyTerminalResult = { results += it }
        val identity = LucyBluetoothTerminalIdentityStore(context)
        val owner = identity.ensureIdentity()
        // The order is required: register the owner, fetch a challenge, sign owner, challenge,
        // time and command together, then send the signed command.
        assertTrue(store.setupTerminalOwner("123456", owner, null, "setup-1"))
        idle(1_000)
        assertEquals(owner.ownerID, results.last { it.requestID == "setup-1" }.ownerID)
        assertTrue(store.requestTerminalChallenge("challenge-1"))
        idle(1_000)
        val challenge = results.last { it.requestID == "challenge-1" }.challenge!!
        val now = System.currentTimeMillis()
        val signature = identity.signTerminalCommand(owner.ownerID, challenge, now, "hostname")
        assertTrue(store.runShellCommand("hostname", owner.ownerID, challenge, now, signature, "shell-1"))
        idle(1_000)
        val shell = results.last { it.requestID == "shell-1" }
        assertTrue(shell.message, shell.ok)
        assertEquals(device.deviceID, shell.stdout)
    }

    @Test
    fun syncedBindingMakesWiFiChangesNeedTheRecoveryProof() {
        val store = connectedStore()
        val secret = "recovery-secret"
        // Lowercase hex SHA-256 of the secret, two digits per byte. Only this hash goes into the
        // sync; the plain secret is given later to configureWiFi.
        val secretHash = MessageDigest.getInstance("SHA-256").digest(secret.toByteArray())
            .joinToString("") { "%02x".format(it) }
        var sync: LucyBluetoothBindingStateSyncResult? = null
        // syncBindingState is a suspend call; launched on the Main dispatcher, it completes while
        // idle(2_000) drains the looper.
        CoroutineScope(Dispatchers.Main).launch {
            sync = store.syncBindingState(true, "user-1", device.deviceID, 1_700_000_000_000L, secretHash)
        }
        idle(2_000)
        assertEquals(LucyBluetoothBindingStateSyncResult.Synced, sync)
        assertEquals("user-1", device.boundUserID)

        store.refreshDeviceInfo()
        idle(500)
        assertTrue(store.deviceInfo!!.requiresWiFiRecoveryAuthorization)
        // With recovery required, the call without the secret returns false at once. The same call
        // with the secret is accepted and joins HomeNet.
        assertFalse(store.configureWiFi("HomeNet", "correct horse", null))
        assertTrue(store.configureWiFi("HomeNet", "correct horse", secret))
        idle(1_000)
        assertEquals("HomeNet", device.connectedSSID)
    }
}
