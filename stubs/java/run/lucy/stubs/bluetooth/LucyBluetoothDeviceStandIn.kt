/*
 * Stand-in for a Lucy device reached over Bluetooth LE, for Robolectric runs. It is not the
 * device: it plugs into Robolectric's Bluetooth shadows (adapter, LE scanner, BluetoothDevice,
 * BluetoothGatt), advertises the provisioning service, and answers the characteristics the app's
 * LucyBluetoothProvisioningStore uses from its own state: device info, pairing state and commands,
 * Wi-Fi scan with its control and status, Wi-Fi configuration (joins only a network whose password
 * it holds), network status, bind info, and terminal requests whose signature it checks against
 * the owner key it was given. Callbacks reach the app one by one through the main looper.
 */
package run.lucy.stubs.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

/**
 * Holds the device's state in fields and republishes it as JSON characteristic values through
 * publishAll after each change. install wires the shadow adapter, scanner and device, and attach
 * makes a DeviceLink the shadow GATT's callback. Each app write then goes through handleWrite, and
 * DeviceLink notifies the characteristics it reports as changed, but only those the app has
 * subscribed to.
 */
class LucyBluetoothDeviceStandIn(
    val address: String = "02:11:22:33:44:55",
    val deviceID: String = "lp5_abc2345",
    val displayName: String = "Lucy Pi",
    val cdi: String = "cdi-lp5-abc2345",
    val deviceType: String = "lucy_pi5",
    /** Networks the device can see; only those with a password entry here can be joined. */
    val nearbyNetworks: List<WiFiNetwork> = emptyList(),
    val rssi: Int = -52,
    private val scanPageSize: Int = 2,
) {
    data class WiFiNetwork(val ssid: String, val password: String?, val signal: Int, val security: String? = "WPA2")

    companion object {
        private fun uuid(suffix: String) = UUID.fromString("7f0c$suffix-4f31-4a32-a917-9a4ec0b20001")
        val SERVICE: UUID = uuid("0000")
        private val DEVICE_INFO = uuid("0001")
        private val WIFI_CONFIG = uuid("0004")
        private val PAIRING_STATE = uuid("0005")
        private val PAIRING_COMMAND = uuid("0006")
        private val TERMINAL_COMMAND = uuid("0007")
        private val TERMINAL_RESULT = uuid("0008")
        private val NETWORK_STATUS = uuid("0009")
        private val BIND_INFO = uuid("000a")
        private val WIFI_SCAN = uuid("000b")
        private val WIFI_SCAN_CONTROL = uuid("000c")
        private val WIFI_SCAN_STATUS = uuid("000d")
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val READ = BluetoothGattCharacteristic.PROPERTY_READ
        private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        private const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        private const val TERMINAL_SIGNATURE_DOMAIN = "lucy-device-provisioning-terminal-v1"
    }

    private val handler = Handler(Looper.getMainLooper())
    private val bouncyCastle = org.bouncycastle.jce.provider.BouncyCastleProvider()
    private val random = SecureRandom()
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val characteristics = linkedMapOf<UUID, BluetoothGattCharacteristic>()
    private val subscribed = mutableSetOf<UUID>()
    private var link: DeviceLink? = null
    private var attPayloadLimit = 20

    // Device state.
    var connectedSSID: String? = null
        private set
    var lastWiFiConfig: JSONObject? = null
        private set
    var boundUserID: String? = null
        private set
    var boundAtMs: Long? = null
        private set
    private var recoverySecretSHA256: String? = null
    private var recoveryChallenge: String? = null
    private var lastSyncRequestID: String? = null
    private var scanID: String? = null
    private var scanStatus = "idle"
    private var scanCursor = 0
    private var terminalOwnerKey: ByteArray? = null
    private var terminalOwnerPIN: String? = null
    private var terminalChallenge: String? = null
    private val terminalFrames = mutableMapOf<String, MutableMap<Int, ByteArray>>()
    var lastTerminalResult: JSONObject? = null
        private set

    init {
        fun add(id: UUID, properties: Int) {
            val permissions = BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
            val characteristic = BluetoothGattCharacteristic(id, properties, permissions)
            if (properties and NOTIFY != 0) {
                characteristic.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, permissions))
            }
            service.addCharacteristic(characteristic)
            characteristics[id] = characteristic
        }
        add(DEVICE_INFO, READ)
        add(WIFI_CONFIG, WRITE)
        add(PAIRING_STATE, READ or NOTIFY)
        add(PAIRING_COMMAND, WRITE)
        add(TERMINAL_COMMAND, WRITE)
        add(TERMINAL_RESULT, READ or NOTIFY)
        add(NETWORK_STATUS, READ or NOTIFY)
        add(BIND_INFO, READ or NOTIFY)
        add(WIFI_SCAN, READ)
        add(WIFI_SCAN_CONTROL, WRITE)
        add(WIFI_SCAN_STATUS, READ or NOTIFY)
        publishAll()
    }

    /**
     * Switches the shadow adapter on, makes this device reachable by address and puts its
     * advertisement into the LE scanner, so the next scan reports it. Its CDI is made known to the
     * user-centre stand-in, so binding it gives the device its own id.
     */
    fun install(): BluetoothDevice {
        @Suppress("DEPRECATION")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        val shadowDevice = Shadow.extract<ShadowBluetoothDevice>(device)
        shadowDevice.setName(deviceID)
        shadowDevice.setGattConnectionInterceptor { gatt -> attach(gatt) }
        val record = ScanRecord.parseFromBytes(advertisement())
        @Suppress("DEPRECATION")
        val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).addScanResult(result)
        run.lucy.stubs.StandIns.registerDevice(cdi, deviceID)
        return device
    }

    /** Flags, the complete 128-bit service UUID list and the complete local name (AD structures). */
    private fun advertisement(): ByteArray {
        val name = deviceID.toByteArray(Charsets.UTF_8)
        // The advertisement is 23 bytes plus the name, 34 with the default id, while legacy BLE
        // advertising data holds at most 31 bytes, so a real device could not send a name longer
        // than 8 bytes beside the 128-bit UUID in one legacy packet.
        val buffer = ByteBuffer.allocate(3 + 18 + 2 + name.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(2).put(0x01).put(0x06)
        buffer.put(17).put(0x07).putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits)
        buffer.put((name.size + 1).toByte()).put(0x09).put(name)
        return buffer.array()
    }

    private fun attach(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val appCallback = shadow.gattCallback
        val deviceLink = DeviceLink(gatt, appCallback)
        link = deviceLink
        subscribed.clear()
        attPayloadLimit = 20
        shadow.setGattCallback(deviceLink)
        shadow.addDiscoverableService(service)
        characteristics.values.filter { it.properties and NOTIFY != 0 }
            .forEach { shadow.allowCharacteristicNotification(it) }
        // The link comes up after connectGatt has returned, as on a phone.
        handler.post { gatt.connect() }
    }

    /** Drops the link from the device side, as when the device reboots or walks out of range. */
    fun disconnect() {
        link?.let { handler.post { it.gatt.disconnect() } }
    }

    /** Sits between the shadow GATT and the app: device work first, then the app's callback. */
    private inner class DeviceLink(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        private fun later(block: () -> Unit) {
            handler.post(block)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            later { app.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            attPayloadLimit = (mtu - 3).coerceAtLeast(20)
            later { app.onMtuChanged(gatt, mtu, status) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            later { app.onServicesDiscovered(gatt, status) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            later { app.onCharacteristicRead(gatt, characteristic, value, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            val enabled = descriptor.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
            if (enabled) subscribed += descriptor.characteristic.uuid else subscribed -= descriptor.characteristic.uuid
            later { app.onDescriptorWrite(gatt, descriptor, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val written = characteristic.value ?: ByteArray(0)
            val changed = handleWrite(characteristic.uuid, written)
            later { app.onCharacteristicWrite(gatt, characteristic, status) }
            changed.forEach { notify(it) }
        }

        /**
         * Passes the whole stored value, whatever its length, whereas a real BLE notification
         * carries at most MTU minus 3 bytes (20 at the default MTU), so JSON values and terminal
         * frames longer than that reach the app intact here.
         */
        fun notify(id: UUID) {
            if (id !in subscribed) return
            val characteristic = characteristics.getValue(id)
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: return
            later { app.onCharacteristicChanged(gatt, characteristic, value.copyOf()) }
        }
    }

    // ---- Writes ----

    /** Applies one written payload and returns the characteristics whose value changed. */
    private fun handleWrite(id: UUID, payload: ByteArray): List<UUID> {
        val json = runCatching { JSONObject(payload.toString(Charsets.UTF_8)) }.getOrNull() ?: return emptyList()
        return when (id) {
            WIFI_CONFIG -> configureWiFi(json)
            PAIRING_COMMAND -> pairingCommand(json)
            WIFI_SCAN_CONTROL -> scanControl(json)
            TERMINAL_COMMAND -> terminalFrame(json)
            else -> emptyList()
        }
    }

    /**
     * The join completes within the write, with start and completion sharing one timestamp and no
     * connecting state in between, where a real Wi-Fi join takes time.
     */
    private fun configureWiFi(json: JSONObject): List<UUID> {
        val ssid = json.optString("ssid")
        val password = json.optString("password")
        val now = System.currentTimeMillis()
        val status = JSONObject().put("ssid", ssid).put("started_at_ms", now).put("updated_at_ms", now)
            .put("password_provided", password.isNotEmpty())
        val failure = wifiConfigFailure(json, ssid, password)
        if (failure == null) {
            connectedSSID = ssid
            status.put("state", "applied").put("completed_at_ms", now)
        } else {
            connectedSSID = null
            status.put("state", "failed").put("completed_at_ms", now).put("message", failure)
        }
        lastWiFiConfig = status
        publishAll()
        return listOf(NETWORK_STATUS, BIND_INFO)
    }

    private fun wifiConfigFailure(json: JSONObject, ssid: String, password: String): String? {
        val secretHash = recoverySecretSHA256
        if (boundUserID != null && secretHash != null) {
            val nonce = json.optString("recovery_nonce")
            val expected = sha256Hex("$secretHash:$nonce:$ssid:${sha256Hex(password)}")
            if (nonce != recoveryChallenge || json.optString("recovery_proof") != expected) {
                return "recovery authorization rejected"
            }
            recoveryChallenge = newToken()
        }
        val network = nearbyNetworks.firstOrNull { it.ssid == ssid } ?: return "network $ssid not found"
        if (network.password != null && network.password != password) return "wrong password for $ssid"
        return null
    }

    private fun pairingCommand(json: JSONObject): List<UUID> {
        if (json.optString("action") != "sync_binding_state") return emptyList()
        if (json.optBoolean("bound")) {
            boundUserID = json.optString("user_id").ifBlank { json.optString("account_id") }.ifBlank { null }
            boundAtMs = if (json.has("bound_at_ms")) json.getLong("bound_at_ms") else System.currentTimeMillis()
            recoverySecretSHA256 = json.optString("recovery_secret_sha256").ifBlank { null }
            recoveryChallenge = recoverySecretSHA256?.let { newToken() }
        } else {
            boundUserID = null
            boundAtMs = null
            recoverySecretSHA256 = null
            recoveryChallenge = null
        }
        lastSyncRequestID = json.optString("sync_request_id").ifBlank { null }
        publishAll()
        return listOf(PAIRING_STATE, BIND_INFO)
    }

    private fun scanControl(json: JSONObject): List<UUID> {
        when (json.optString("action")) {
            "refresh" -> {
                scanID = newToken()
                scanStatus = "scanning"
                scanCursor = 0
                publishAll()
                // The radio scan finishes a moment later and the status is pushed.
                handler.postDelayed({
                    scanStatus = "completed"
                    publishAll()
                    link?.notify(WIFI_SCAN_STATUS)
                }, 300)
                return listOf(WIFI_SCAN_STATUS)
            }
            "set_cursor" -> {
                scanCursor = json.optInt("cursor", 0).coerceAtLeast(0)
                publishAll()
            }
        }
        return emptyList()
    }

    /** Terminal commands arrive whole or as "cw" frames (Base64 chunks in sequence). */
    private fun terminalFrame(json: JSONObject): List<UUID> {
        if (json.optString("t") == "cw") {
            val parts = terminalFrames.getOrPut(json.getString("id")) { sortedMapOf() }
            parts[json.getInt("s")] = Base64.getDecoder().decode(json.getString("d"))
            if (!json.optBoolean("e")) return emptyList()
            val whole = parts.values.fold(ByteArray(0)) { acc, next -> acc + next }
            terminalFrames.remove(json.getString("id"))
            return terminalFrame(JSONObject(whole.toString(Charsets.UTF_8)))
        }
        val result = terminalRequest(json).put("request_id", json.optString("request_id"))
        lastTerminalResult = result
        setTerminalResult(result.toString().toByteArray(Charsets.UTF_8))
        return listOf(TERMINAL_RESULT)
    }

    private fun terminalRequest(json: JSONObject): JSONObject {
        val ownerID = terminalOwnerKey?.let { ownerIdFor(it) }
        return when (json.optString("action")) {
            "terminal_owner_state" -> JSONObject().put("ok", true).put("command", "terminal_owner_state")
                .put("owner_configured", ownerID != null).put("owner_id", ownerID ?: JSONObject.NULL)
            "setup_terminal_owner" -> setupOwner(json)
            "request_terminal_challenge" -> {
                if (ownerID == null) {
                    JSONObject().put("ok", false).put("command", "terminal_challenge").put("message", "terminal owner not configured")
                } else {
                    terminalChallenge = newToken()
                    JSONObject().put("ok", true).put("command", "terminal_challenge").put("owner_id", ownerID)
                        .put("challenge", terminalChallenge)
                }
            }
            "run_shell_command" -> runShell(json)
            else -> JSONObject().put("ok", false).put("message", "unknown action")
        }
    }

    private fun setupOwner(json: JSONObject): JSONObject {
        val pin = json.optString("pin")
        val key = runCatching { Base64.getDecoder().decode(json.optString("public_key_x963_base64")) }.getOrNull()
        val reply = JSONObject().put("command", "terminal_setup")
        if (!pin.matches(Regex("^[0-9]{4,12}$")) || key == null || key.size != 65 || key[0] != 0x04.toByte()) {
            return reply.put("ok", false).put("message", "invalid setup request")
        }
        // The first owner sets the PIN; a later setup must present the same PIN.
        if (terminalOwnerPIN != null && terminalOwnerPIN != pin) {
            return reply.put("ok", false).put("message", "wrong PIN")
        }
        terminalOwnerPIN = pin
        terminalOwnerKey = key
        return reply.put("ok", true).put("owner_configured", true).put("owner_id", ownerIdFor(key))
    }

    private fun runShell(json: JSONObject): JSONObject {
        val command = json.optString("command")
        val reply = JSONObject().put("command", "shell").put("shell_command", command)
        val key = terminalOwnerKey ?: return reply.put("ok", false).put("message", "terminal owner not configured")
        val challenge = json.optString("challenge")
        val ownerID = json.optString("owner_id")
        if (challenge.isEmpty() || challenge != terminalChallenge || ownerID != ownerIdFor(key)) {
            return reply.put("ok", false).put("message", "challenge or owner mismatch")
        }
        terminalChallenge = null
        val canonical = listOf(TERMINAL_SIGNATURE_DOMAIN, ownerID, challenge, json.optLong("timestamp_ms").toString(), command)
            .joinToString("\n")
        val verified = runCatching {
            Signature.getInstance("SHA256withECDSA", bouncyCastle).run {
                initVerify(publicKeyFromX963(key))
                update(canonical.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(json.optString("signature_base64")))
            }
        }.getOrDefault(false)
        if (!verified) return reply.put("ok", false).put("message", "signature rejected")
        val started = System.currentTimeMillis()
        val (exitCode, stdout) = shellOutput(command)
        return reply.put("ok", exitCode == 0).put("exit_code", exitCode).put("stdout", stdout)
            .put("stderr", if (exitCode == 0) "" else "sh: ${command.substringBefore(' ')}: not found")
            .put("started_at_ms", started).put("completed_at_ms", started).put("duration_ms", 0)
    }

    /** The few commands this stand-in answers, from its own state. */
    private fun shellOutput(command: String): Pair<Int, String> = when {
        command == "hostname" -> 0 to deviceID
        command == "iwgetid -r" -> 0 to connectedSSID.orEmpty()
        command.startsWith("echo ") -> 0 to command.removePrefix("echo ")
        else -> 127 to ""
    }

    /** Results larger than one ATT payload go out as "c" chunks, the last one marked "e". */
    private fun setTerminalResult(data: ByteArray) {
        val characteristic = characteristics.getValue(TERMINAL_RESULT)
        if (data.size <= attPayloadLimit) {
            @Suppress("DEPRECATION")
            characteristic.value = data
            return
        }
        val id = newToken()
        val chunks = data.toList().chunked(maxOf(8, attPayloadLimit / 3))
        chunks.forEachIndexed { index, chunk ->
            val frame = JSONObject().put("t", "c").put("id", id).put("s", index).put("e", index == chunks.lastIndex)
                .put("d", Base64.getEncoder().encodeToString(chunk.toByteArray())).toString().toByteArray(Charsets.UTF_8)
            @Suppress("DEPRECATION")
            characteristic.value = frame
            if (index < chunks.lastIndex) link?.notify(TERMINAL_RESULT)
        }
    }

    // ---- Values the app reads ----

    private fun publishAll() {
        set(DEVICE_INFO, deviceInfo())
        set(PAIRING_STATE, JSONObject().put("connected", link != null).put("bind_info", bindInfo())
            .put("last_sync_request_id", lastSyncRequestID ?: JSONObject.NULL).put("updated_at_ms", System.currentTimeMillis()))
        set(NETWORK_STATUS, networkStatus())
        set(BIND_INFO, bindInfo())
        set(WIFI_SCAN, wifiScanPage())
        set(WIFI_SCAN_STATUS, JSONObject().put("status", scanStatus).put("scan_id", scanID ?: JSONObject.NULL)
            .put("total", nearbyNetworks.size).put("source", "stand-in").put("updated_at_ms", System.currentTimeMillis()))
        val terminal = characteristics.getValue(TERMINAL_RESULT)
        @Suppress("DEPRECATION")
        if (terminal.value == null) terminal.value = ByteArray(0)
    }

    private fun set(id: UUID, json: JSONObject) {
        @Suppress("DEPRECATION")
        characteristics.getValue(id).value = json.toString().toByteArray(Charsets.UTF_8)
    }

    private fun deviceInfo(): JSONObject {
        val requiresRecovery = boundUserID != null && recoverySecretSHA256 != null
        return JSONObject().put("device_id", deviceID).put("display_name", displayName)
            .put("supports_wifi_config", true).put("supports_wifi_scan", true).put("supports_network_status", true)
            .put("supports_pairing_state", true).put("supports_pairing_command", true).put("supports_bind_info", true)
            .put("supports_emergency_terminal", true).put("supports_shell_terminal", true)
            .put("locally_bound", boundUserID != null)
            .put("requires_wifi_recovery_authorization", requiresRecovery)
            .put("wifi_recovery_challenge", recoveryChallenge ?: JSONObject.NULL)
    }

    private fun networkStatus(): JSONObject {
        val ssid = connectedSSID
        val wifi = JSONObject().put("device", "wlan0").put("type", "wifi")
            .put("state", if (ssid != null) "connected" else "disconnected")
            .put("connection", ssid ?: JSONObject.NULL)
            .put("addresses", JSONArray(if (ssid != null) listOf("192.168.4.23") else emptyList<String>()))
        return JSONObject().put("overall", if (ssid != null) "online" else "offline")
            .put("updated_at_ms", System.currentTimeMillis())
            .put("primary", if (ssid != null) wifi else JSONObject.NULL)
            .put("wifi", wifi).put("interfaces", JSONArray().put(wifi))
            .put("last_wifi_config", lastWiFiConfig ?: JSONObject.NULL)
    }

    private fun bindInfo(): JSONObject {
        val bound = boundUserID != null
        return JSONObject().put("network_status", if (connectedSSID != null) "online" else "offline")
            .put("cdi", cdi).put("device_id", deviceID).put("device_type", deviceType)
            .put("registration_status", "registered").put("binding_status", if (bound) "bound" else "unbound")
            .put("bound", bound).put("user_id", boundUserID ?: JSONObject.NULL)
            .put("bound_at_ms", boundAtMs ?: JSONObject.NULL)
    }

    private fun wifiScanPage(): JSONObject {
        val sorted = if (scanID == null) emptyList() else nearbyNetworks.sortedByDescending { it.signal }
        val page = sorted.drop(scanCursor).take(scanPageSize)
        val next = scanCursor + page.size
        val networks = JSONArray()
        page.forEach {
            networks.put(JSONObject().put("ssid", it.ssid).put("security", it.security ?: JSONObject.NULL)
                .put("signal", it.signal).put("in_use", it.ssid == connectedSSID))
        }
        return JSONObject().put("scan_id", scanID ?: JSONObject.NULL).put("cursor", scanCursor).put("next_cursor", next)
            .put("has_more", next < sorted.size).put("total", sorted.size).put("networks", networks)
    }

    // ---- Helpers ----

    private fun newToken(): String = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun ownerIdFor(x963: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(x963).joinToString("") { "%02x".format(it) }.take(16)

    private fun publicKeyFromX963(x963: ByteArray): java.security.PublicKey {
        val params = java.security.AlgorithmParameters.getInstance("EC", bouncyCastle).apply {
            init(java.security.spec.ECGenParameterSpec("secp256r1"))
        }.getParameterSpec(java.security.spec.ECParameterSpec::class.java)
        val point = ECPoint(java.math.BigInteger(1, x963.copyOfRange(1, 33)), java.math.BigInteger(1, x963.copyOfRange(33, 65)))
        return KeyFactory.getInstance("EC", bouncyCastle).generatePublic(ECPublicKeySpec(point, params))
    }
}
