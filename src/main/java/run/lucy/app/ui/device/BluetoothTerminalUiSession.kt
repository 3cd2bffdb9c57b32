/*
 * Runs a Compose-observable Bluetooth emergency terminal session on top of a provisioning store
 * and a local identity store. reconnect wires the store callbacks, checks connection and
 * permission, loads the local identity, then asks the device for its owner state. submit turns
 * each typed line into a local command, a setup PIN exchange, or a two-step shell run: first a
 * challenge is requested, then the command is signed and sent. At most one request is pending at a
 * time, tracked by a random id that results, transport failures and the timeout job must match,
 * and all output is appended to a capped transcript.
 */
package run.lucy.app.ui.device

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import run.lucy.app.LucyBluetoothEmergencyTerminalResult
import run.lucy.app.LucyBluetoothEmergencyTerminalSetupAuthorization
import run.lucy.app.LucyBluetoothEmergencyTerminalTransportFailure
import run.lucy.app.LucyBluetoothProvisioningStore
import run.lucy.app.LucyBluetoothTerminalIdentity
import run.lucy.app.LucyBluetoothTerminalIdentityStore

/**
 * Setup and shell checks both read setupAuthorization: its requiredUserID, when non-null, replaces
 * the identity's owner id during setup, and its validationFailure result is the last permission
 * gate.
 */
internal class BluetoothTerminalUiSession(
    private val bluetoothStore: LucyBluetoothProvisioningStore,
    private val identityStore: LucyBluetoothTerminalIdentityStore,
    private val setupAuthorization: LucyBluetoothEmergencyTerminalSetupAuthorization =
        LucyBluetoothEmergencyTerminalSetupAuthorization(false, null, emptySet())
) {
    private companion object {
        const val Prompt = "lucy-bluetooth$ "
        /**
         * Each sent request gets this long, 75 seconds, to be answered before the timeout job
         * abandons it.
         */
        private const val PendingCommandTimeoutMs = 75_000L
    }

    /**
     * The timeout coroutine runs on the main dispatcher, immediately when already there.
     * SupervisorJob keeps one failed child from cancelling the scope, which ends only in dispose.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var terminalIdentity: LucyBluetoothTerminalIdentity? = null
    /**
     * Three states: null means unknown, before the device reports or after a transport failure or
     * setup timeout; true or false is the last value a result reported.
     */
    private var terminalOwnerConfigured: Boolean? = null
    /**
     * Holds the last non-null owner id a result reported; shell commands are refused when it
     * differs from the local identity's ownerID.
     */
    private var terminalOwnerID: String? = null
    /**
     * The single outstanding request. It is cleared when a result matches it, and on transport
     * failure, timeout, interrupt, close and reconnect.
     */
    private var pendingRequest: BluetoothTerminalPendingRequest? = null
    private var isClosed = false
    private var pendingTimeoutJob: Job? = null

    var state by mutableStateOf(RemoteTerminalConnectionState.Connecting)
        private set

    var statusText by mutableStateOf("")
        private set

    var title by mutableStateOf("")
        private set

    var outputText by mutableStateOf("")
        private set

    var awaitingSetupPIN by mutableStateOf(false)
        private set

    /**
     * submit ignores every line unless this is true, so the Failed, Connecting and Closed states
     * all block input.
     */
    val acceptsInput: Boolean
        get() = state == RemoteTerminalConnectionState.Connected && !isClosed

    val inputPlaceholder: String
        get() = when {
            awaitingSetupPIN -> "输入本机应急密码"
            else -> ""
        }

    /**
     * Callbacks are attached before anything else so later results reach this session, and every
     * field is reset before the connection, permission and identity checks decide between
     * Connected and Failed.
     */
    fun reconnect() {
        attachBluetoothCallbacks()
        isClosed = false
        pendingRequest = null
        awaitingSetupPIN = false
        cancelPendingTimeout()
        outputText = ""
        title = ""
        terminalOwnerConfigured = null
        terminalOwnerID = null
        transition(RemoteTerminalConnectionState.Connecting, "")

        if (!bluetoothStore.hasActiveConnection || !bluetoothStore.supportsEmergencyTerminal) {
            transition(RemoteTerminalConnectionState.Failed, "")
            emit("")
            return
        }
        // shellPermissionFailure returns null only when all checks pass; any non-null message
        // aborts the connect.
        shellPermissionFailure()?.let { message ->
            transition(RemoteTerminalConnectionState.Failed, message)
            emit("$message\r\n")
            return
        }
        runCatching { identityStore.ensureIdentity() }
            .onSuccess {
                terminalIdentity = it
                transition(RemoteTerminalConnectionState.Connected, "")
                emit("${helpText()}$Prompt")
                // The owner-state reply arrives later through handle. No pending request is
                // recorded for it, so handle only updates the owner fields from it. If sending
                // fails, the session drops straight back to Failed.
                if (!bluetoothStore.requestTerminalOwnerState()) {
                    val message = bluetoothStore.lastErrorMessage ?: "蓝牙连接已失效"
                    transition(RemoteTerminalConnectionState.Failed, message)
                    emit("$message\r\n")
                }
            }
            .onFailure { error ->
                transition(RemoteTerminalConnectionState.Failed, "本机授权密钥不可用")
                emit("无法准备本机授权密钥：${error.message.orEmpty()}\r\n")
            }
    }

    /**
     * In PIN mode the next line, whatever it is, is taken as the PIN and echoed as asterisks of
     * the same length: "1234" shows as "****". Otherwise help, clear and exit work even while a
     * request is pending, but setup and shell commands are refused.
     */
    fun submit(lineText: String) {
        if (!acceptsInput) return
        val line = lineText.trim()
        if (awaitingSetupPIN) {
            val pin = line
            awaitingSetupPIN = false
            emit("${"*".repeat(pin.length)}\r\n")
            submitSetupPIN(pin)
            return
        }
        emit("$line\r\n")
        when {
            line.isEmpty() -> emit(Prompt)
            line == "help" || line == "?" -> {
                emit(helpText())
                emit(Prompt)
            }
            line == "clear" -> clear()
            line == "exit" || line == "quit" -> close()
            line == "setup" -> {
                if (pendingRequest != null) {
                    emit("正在等待上一条命令返回。\r\n$Prompt")
                } else {
                    // A bare setup only arms PIN mode; the following submit consumes it.
                    awaitingSetupPIN = true
                    emit("输入本机应急密码（4 到 12 位数字）：")
                }
            }
            line.startsWith("setup ") -> {
                if (pendingRequest != null) {
                    emit("正在等待上一条命令返回。\r\n$Prompt")
                    return
                }
                submitSetupPIN(line.removePrefix("setup ").trim())
            }
            pendingRequest != null -> emit("正在等待上一条命令返回。\r\n$Prompt")
            else -> runShellCommand(line)
        }
    }

    /**
     * Replaces the whole transcript with a lone prompt.
     */
    fun clear() {
        outputText = Prompt
    }

    /**
     * Drops the pending request locally without telling the device. A late result for it is then
     * ignored by handle, apart from its owner-state fields.
     */
    fun interrupt() {
        pendingRequest = null
        awaitingSetupPIN = false
        cancelPendingTimeout()
        if (!isClosed && state == RemoteTerminalConnectionState.Connected) {
            emit("")
        }
    }

    /**
     * Repeated calls do nothing. Callbacks are detached last, and the scope stays alive until
     * dispose.
     */
    fun close() {
        if (isClosed) return
        isClosed = true
        pendingRequest = null
        awaitingSetupPIN = false
        cancelPendingTimeout()
        transition(RemoteTerminalConnectionState.Closed, "")
        emit("\r\nclosed\r\n")
        detachBluetoothCallbacks()
    }

    /**
     * After the scope is cancelled, no timeout job can be launched or run for this session.
     */
    fun dispose() {
        close()
        scope.cancel()
    }

    private fun attachBluetoothCallbacks() {
        // The store keeps references to this session's handlers until detachBluetoothCallbacks
        // clears them.
        bluetoothStore.onEmergencyTerminalResult = ::handle
        bluetoothStore.onEmergencyTerminalTransportFailure = ::handleTransportFailure
    }

    private fun detachBluetoothCallbacks() {
        bluetoothStore.onEmergencyTerminalResult = null
        bluetoothStore.onEmergencyTerminalTransportFailure = null
    }

    /**
     * Checks run in order: permission, then a PIN of 4 to 12 ASCII digits ("0000" passes, "123"
     * and "12a4" fail), then a loaded identity. pendingRequest is set before the store call
     * because failPendingTransport only acts on the id of the pending request.
     */
    private fun submitSetupPIN(pin: String) {
        shellPermissionFailure()?.let { message ->
            emit("$message\r\n$Prompt")
            return
        }
        if (!pin.matches(Regex("^[0-9]{4,12}$"))) {
            emit("本机应急密码需要 4 到 12 位数字。\r\n$Prompt")
            return
        }
        val identity = terminalIdentity
        if (identity == null) {
            emit("本机授权密钥还没有准备好。\r\n$Prompt")
            return
        }
        val requestId = makeRequestId()
        val request = BluetoothTerminalPendingRequest.Setup(requestId = requestId)
        pendingRequest = request
        // The owner id sent is requiredUserID when it is set, otherwise the identity's own
        // ownerID.
        if (!bluetoothStore.setupTerminalOwner(
                pin,
                identity,
                setupAuthorization.requiredUserID ?: identity.ownerID,
                requestId
            )
        ) {
            failPendingTransport(requestId, bluetoothStore.lastErrorMessage)
            return
        }
        scheduleTimeout(request)
    }

    /**
     * An owner state of false blocks the command, but null (unknown) lets it through. A binding
     * mismatch is only detected when the state is true and an owner id is known. This step only
     * asks for a challenge; the command waits inside the Challenge request.
     */
    private fun runShellCommand(command: String) {
        shellPermissionFailure()?.let { message ->
            emit("$message\r\n$Prompt")
            return
        }
        if (terminalOwnerConfigured == false) {
            emit("本机应急终端还没有设置管理员。输入 setup 后设置本机应急密码。\r\n$Prompt")
            return
        }
        val identity = terminalIdentity
        if (identity == null) {
            emit("本机授权密钥还没有准备好。\r\n$Prompt")
            return
        }
        if (terminalOwnerConfigured == true &&
            !terminalOwnerID.isNullOrBlank() &&
            terminalOwnerID != identity.ownerID
        ) {
            emit("这台设备的蓝牙 Shell 已绑定到另一台手机。\r\n$Prompt")
            return
        }
        val requestId = makeRequestId()
        val request = BluetoothTerminalPendingRequest.Challenge(command, requestId)
        pendingRequest = request
        if (!bluetoothStore.requestTerminalChallenge(requestId)) {
            failPendingTransport(requestId, bluetoothStore.lastErrorMessage)
            return
        }
        scheduleTimeout(request)
    }

    /**
     * Owner state is taken from every result, matched or not. Only a result matching the pending
     * request consumes it and cancels its timeout.
     */
    internal fun handle(result: LucyBluetoothEmergencyTerminalResult) {
        updateTerminalOwnerState(result)
        val request = pendingRequest ?: return
        if (!request.matches(result)) return
        pendingRequest = null
        cancelPendingTimeout()
        when (request) {
            is BluetoothTerminalPendingRequest.Setup -> {
                emit(terminalOutput(result))
                emit("\r\n$Prompt")
            }
            is BluetoothTerminalPendingRequest.Challenge -> {
                handleShellChallenge(result, request.shellCommand)
            }
            is BluetoothTerminalPendingRequest.Shell -> {
                emit(terminalOutput(result))
                emit("\r\n$Prompt")
            }
        }
    }

    /**
     * The owner id comes from the result, or from the cached value when the result has none; both
     * it and the challenge must be non-blank.
     */
    private fun handleShellChallenge(
        result: LucyBluetoothEmergencyTerminalResult,
        shellCommand: String
    ) {
        if (!result.ok) {
            emit(terminalOutput(result))
            emit("\r\n$Prompt")
            return
        }
        val activeOwnerID = result.ownerID ?: terminalOwnerID
        val providerChallenge = result.challenge
        if (activeOwnerID.isNullOrBlank() || providerChallenge.isNullOrBlank()) {
            emit("设备没有返回有效授权挑战。\r\n$Prompt")
            return
        }
        // Refuses when the device's active owner is not this phone's identity.
        if (terminalIdentity != null && activeOwnerID != terminalIdentity!!.ownerID) {
            emit("这台设备的蓝牙 Shell 已绑定到另一台手机。\r\n$Prompt")
            return
        }
        try {
            val now = System.currentTimeMillis()
            // The signature covers owner id, challenge, timestamp and command, and the same
            // timestamp is sent alongside it. The Shell request gets a fresh id that replaces the
            // challenge's.
            val signature = identityStore.signTerminalCommand(
                ownerID = activeOwnerID,
                challenge = providerChallenge,
                timestampMs = now,
                command = shellCommand
            )
            val requestId = makeRequestId()
            val request = BluetoothTerminalPendingRequest.Shell(shellCommand, requestId)
            pendingRequest = request
            if (!bluetoothStore.runShellCommand(
                    command = shellCommand,
                    ownerID = activeOwnerID,
                    challenge = providerChallenge,
                    timestampMs = now,
                    signatureBase64 = signature,
                    requestID = requestId
                )
            ) {
                failPendingTransport(requestId, bluetoothStore.lastErrorMessage)
                return
            }
            scheduleTimeout(request)
        } catch (error: Throwable) {
            emit("${error.message.orEmpty()}\r\n$Prompt")
        }
    }

    internal fun handleTransportFailure(failure: LucyBluetoothEmergencyTerminalTransportFailure) {
        failPendingTransport(failure.requestID, failure.message)
    }

    /**
     * Failures for other ids, or with nothing pending, are ignored. A matching failure puts the
     * whole session in Failed, so input stays blocked until reconnect, and owner state returns to
     * unknown.
     */
    private fun failPendingTransport(requestID: String, message: String?) {
        val request = pendingRequest ?: return
        if (request.requestId != requestID) return
        pendingRequest = null
        terminalOwnerConfigured = null
        awaitingSetupPIN = false
        cancelPendingTimeout()
        transition(RemoteTerminalConnectionState.Failed, message ?: "蓝牙连接已失效")
        emit("${message ?: "蓝牙连接已失效"}\r\n")
    }

    /**
     * Any earlier timeout job is replaced. When it fires, it only acts if the same request is
     * still pending. An expired setup marks owner state unknown and queries the device again.
     */
    private fun scheduleTimeout(request: BluetoothTerminalPendingRequest) {
        cancelPendingTimeout()
        pendingTimeoutJob = scope.launch {
            delay(PendingCommandTimeoutMs)
            if (pendingRequest == request) {
                pendingRequest = null
                if (request is BluetoothTerminalPendingRequest.Setup) {
                    terminalOwnerConfigured = null
                    bluetoothStore.requestTerminalOwnerState()
                }
                emit("")
            }
        }
    }

    private fun cancelPendingTimeout() {
        pendingTimeoutJob?.cancel()
        pendingTimeoutJob = null
    }

    /**
     * Only non-null fields overwrite, so a result without owner info keeps the previous values.
     */
    private fun updateTerminalOwnerState(result: LucyBluetoothEmergencyTerminalResult) {
        result.ownerConfigured?.let {
            terminalOwnerConfigured = it
        }
        result.ownerID?.let {
            terminalOwnerID = it
        }
    }

    /**
     * Parts are joined with CRLF in this order: stdout, stderr, message, duration. For example,
     * stdout "ok", message "done" and durationMs 42 give "ok\r\ndone\r\n42".
     */
    private fun terminalOutput(result: LucyBluetoothEmergencyTerminalResult): String {
        val lines = buildList {
            result.stdout?.takeIf { it.isNotEmpty() }?.let { add(it.trimEnd(*charArrayOf())) }
            result.stderr?.takeIf { it.isNotEmpty() }?.let { add(it.trimEnd(*charArrayOf())) }
            result.message?.takeIf { it.isNotEmpty() }?.let { add(it) }
            if (isEmpty()) add(if (result.ok) "" else "")
            result.durationMs?.let {
                val value = it.toInt()
                add("$value")
            }
        }
        return lines.joinToString("\r\n")
    }

    /**
     * The cheap store capability checks come first; null is returned only when validationFailure
     * also returns null.
     */
    private fun shellPermissionFailure(): String? {
        if (!bluetoothStore.hasActiveConnection || !bluetoothStore.supportsEmergencyTerminal) return ""
        if (!bluetoothStore.supportsShellTerminal) return "没有蓝牙 Shell 终端权限。"
        return setupAuthorization.validationFailure(
            deviceInfo = bluetoothStore.deviceInfo,
            pairingState = bluetoothStore.pairingState,
            supportsEmergencyTerminal = bluetoothStore.supportsEmergencyTerminal
        )
    }

    /**
     * Empty text is skipped. The transcript keeps only its last 65,536 characters: 65,530 existing
     * plus 10 new drops the oldest 4.
     */
    private fun emit(text: String) {
        if (text.isEmpty()) return
        outputText = (outputText + text).takeLast(65_536)
    }

    /**
     * State and status text always change together, so the UI never shows a status from an earlier
     * state.
     */
    private fun transition(next: RemoteTerminalConnectionState, status: String) {
        state = next
        statusText = status
    }

    private fun helpText(): String = ""

    /**
     * Produces 16 lowercase hex characters, the start of a random UUID with hyphens removed;
     * Locale.US keeps lowercasing independent of the device locale.
     */
    private fun makeRequestId(): String =
        UUID.randomUUID().toString().replace("-", "").lowercase(Locale.US).take(16)
}
