/*
 * Runs one remote terminal session for a Compose screen. Each action builds a client envelope and
 * sends it through the runtime's client under a mutex, then folds the returned host frames into
 * observable state: connection state, status text, title, size and output text. `reconnect` must
 * run first, because it assigns the session id and sends the open envelope. An "opened" frame
 * marks the session connected and starts a loop that calls `poll` at a fixed interval. Replies for
 * a session id that is no longer current are dropped. An exit frame, a failure or `close` stops
 * the polling.
 */
package run.lucy.app.ui.device

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import run.lucy.app.RemoteTerminalClientEnvelope
import run.lucy.app.RemoteTerminalHostEnvelope
import run.lucy.app.RemoteTerminalHostFrame
import run.lucy.app.RemoteTerminalScreenBuffer
import run.lucy.app.RemoteTerminalSignal
import run.lucy.app.RemoteTerminalSize

/**
 * Only the last 65536 characters of the buffer's visible text are published to `outputText`.
 */
private const val MAX_OUTPUT_CHARS = 65536

internal class RemoteTerminalUiSession(
  private var runtime: RemoteTerminalRuntime,
  private val sessionIdProvider: () -> String = {
    "term-${UUID.randomUUID().toString().lowercase(Locale.US)}"
  },
  private val pollIntervalMillis: Long = 350,
) {
  var state by mutableStateOf(RemoteTerminalConnectionState.Connecting)
    private set
  var statusText by mutableStateOf("连接中")
    private set
  var title by mutableStateOf("远程终端")
    private set
  var size by mutableStateOf(RemoteTerminalSize(columns = 80, rows = 25))
    private set
  var outputText by mutableStateOf("")
    private set

  // Coroutines launched here (polling and `dispose`) start on the main dispatcher, and
  // `SupervisorJob` keeps one failing child from cancelling the others.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  // Serializes every send, including close requests, so response frames are applied one request at
  // a time and in request order.
  private val requestMutex = Mutex()
  private var sessionId: String? = null
  private var pollingJob: Job? = null
  private var disposed = false
  // Starts at the default 80x25 size; `reconnect` and `updateSize` keep it in step with `size`
  // afterwards.
  private val screenBuffer = RemoteTerminalScreenBuffer(columns = size.columns, rows = size.rows)

  val acceptsInput: Boolean
    get() = state == RemoteTerminalConnectionState.Connected

  fun updateRuntime(nextRuntime: RemoteTerminalRuntime) {
    runtime = nextRuntime
  }

  // Polling is cancelled before the new id is stored. The id is swapped before the old session is
  // closed, so any in-flight reply for the old id fails `matchesCurrentSession` and is ignored.
  // Resetting `disposed` lets a disposed instance be reused.
  suspend fun reconnect(initialSize: RemoteTerminalSize = size) {
    pollingJob?.cancel()
    pollingJob = null
    disposed = false
    val oldSessionId = sessionId
    val nextSessionId = sessionIdProvider()
    sessionId = nextSessionId
    size = initialSize
    screenBuffer.resize(initialSize)
    screenBuffer.clear()
    outputText = ""
    transition(RemoteTerminalConnectionState.Connecting, "连接中")
    // The close request for the old session is awaited before the open is sent, and its failure is
    // ignored.
    if (oldSessionId != null) {
      closeRemoteSession(oldSessionId)
    }
    val envelope = RemoteTerminalClientEnvelope.open(initialSize, nextSessionId)
    runEnvelope(envelope)
  }

  suspend fun sendInput(input: String) {
    val activeSessionId = sessionId ?: return
    // Input is only sent while connected, and empty strings are dropped without a request.
    if (!acceptsInput || input.isEmpty()) return
    runEnvelope(
      RemoteTerminalClientEnvelope.input(
        sessionId = activeSessionId,
        bytes = input.toByteArray(Charsets.UTF_8),
      ),
    )
  }

  suspend fun poll() {
    val activeSessionId = sessionId ?: return
    if (state != RemoteTerminalConnectionState.Connected) return
    runEnvelope(RemoteTerminalClientEnvelope.poll(activeSessionId))
  }

  suspend fun interrupt() {
    val activeSessionId = sessionId ?: return
    if (state != RemoteTerminalConnectionState.Connected) return
    runEnvelope(RemoteTerminalClientEnvelope.signal(RemoteTerminalSignal.Interrupt, activeSessionId))
  }

  suspend fun close() {
    pollingJob?.cancel()
    pollingJob = null
    // With no session, the call returns early and leaves state unchanged. Clearing the id before
    // the close request makes pending replies fail the session check.
    val activeSessionId = sessionId ?: return
    sessionId = null
    closeRemoteSession(activeSessionId)
    transition(RemoteTerminalConnectionState.Closed, "已关闭")
  }

  fun dispose() {
    if (disposed) return
    disposed = true
    // Only the first call launches `close`; from then on `runEnvelope` drops requests and replies
    // because `disposed` is set.
    scope.launch { close() }
  }

  fun clear() {
    screenBuffer.clear()
    outputText = ""
  }

  private suspend fun runEnvelope(envelope: RemoteTerminalClientEnvelope) {
    requestMutex.withLock {
      try {
        // Checked both before and after the network call, because `reconnect` or `close` can
        // change the session while this call waits on the mutex or the client.
        if (disposed || !matchesCurrentSession(envelope)) return
        val frames = runtime.client.sendTerminalFrame(
          device = runtime.device,
          bootstrap = runtime.bootstrap,
          requesterInstallId = runtime.requesterInstallId,
          envelope = envelope,
          connectionTarget = runtime.connectionTarget,
        )
        if (disposed || !matchesCurrentSession(envelope)) return
        apply(frames, envelope)
      } catch (cause: CancellationException) {
        throw cause
      } catch (cause: Throwable) {
        // Errors are shown only for the current session. Cancellation is rethrown above so that
        // cancelled jobs actually stop.
        if (matchesCurrentSession(envelope)) {
          fail(cause.message?.takeIf { it.isNotBlank() } ?: "远程终端连接失败")
        }
      }
    }
  }

  private fun matchesCurrentSession(envelope: RemoteTerminalClientEnvelope): Boolean {
    // An envelope without a session id always counts as current.
    return envelope.sessionId == null || envelope.sessionId == sessionId
  }

  private suspend fun closeRemoteSession(targetSessionId: String) {
    requestMutex.withLock {
      // Every failure except cancellation is swallowed, so closing never moves the state to
      // `Failed`.
      runCatching {
        runtime.client.sendTerminalFrame(
          device = runtime.device,
          bootstrap = runtime.bootstrap,
          requesterInstallId = runtime.requesterInstallId,
          envelope = RemoteTerminalClientEnvelope.close(targetSessionId),
          connectionTarget = runtime.connectionTarget,
        )
      }.onFailure { cause ->
        if (cause is CancellationException) throw cause
      }
    }
  }

  private fun apply(frames: List<RemoteTerminalHostEnvelope>, request: RemoteTerminalClientEnvelope) {
    if (request.sessionId != null && request.sessionId != sessionId) return
    // Frames are handled in the order given, and events not listed below are ignored.
    for (frame in frames) {
      when (frame.event) {
        "opened" -> {
          frame.size?.let(::updateSize)
          transition(RemoteTerminalConnectionState.Connected, "已连接")
          startPollingIfNeeded()
        }

        "output", "title", "exited" -> applyFrame(frame.hostFrame)
        "resized" -> frame.size?.let(::updateSize)
        "error" -> fail(frame.message ?: "远程终端暂不可用")
      }
    }
  }

  private fun startPollingIfNeeded() {
    // Guards against a second loop if another "opened" frame arrives.
    if (pollingJob != null) return
    pollingJob = scope.launch {
      while (true) {
        // `coerceAtLeast(1)` turns a zero or negative interval into a 1 ms delay.
        delay(pollIntervalMillis.coerceAtLeast(1))
        // Once the state leaves `Connected`, `poll` returns immediately, but the loop keeps
        // running until its job is cancelled.
        poll()
      }
    }
  }

  private fun updateSize(nextSize: RemoteTerminalSize) {
    size = nextSize
    screenBuffer.resize(nextSize)
    // Re-renders the visible text after the resize so it matches the new dimensions.
    outputText = screenBuffer.visibleText.takeLast(MAX_OUTPUT_CHARS)
  }

  private fun applyFrame(frame: RemoteTerminalHostFrame?) {
    when (frame) {
      is RemoteTerminalHostFrame.Output -> appendOutput(frame.bytes)
      is RemoteTerminalHostFrame.Title -> {
        // A blank title falls back to the default title.
        title = frame.title.ifBlank { "远程终端" }
      }

      is RemoteTerminalHostFrame.Exited -> {
        // The session id is kept, so a later `close` still sends a close envelope to the host.
        pollingJob?.cancel()
        pollingJob = null
        transition(RemoteTerminalConnectionState.Closed, "已关闭")
      }

      null -> Unit
    }
  }

  private fun appendOutput(bytes: ByteArray) {
    // Empty chunks skip feeding the buffer and rebuilding the text.
    if (bytes.isEmpty()) return
    screenBuffer.feed(bytes)
    outputText = screenBuffer.visibleText.takeLast(MAX_OUTPUT_CHARS)
  }

  private fun fail(message: String) {
    pollingJob?.cancel()
    pollingJob = null
    // A blank message falls back to the generic failure text.
    transition(RemoteTerminalConnectionState.Failed, message.ifBlank { "远程终端连接失败" })
  }

  // State and status text are always set together, so the UI never shows one without the other.
  private fun transition(nextState: RemoteTerminalConnectionState, nextStatusText: String) {
    state = nextState
    statusText = nextStatusText
  }
}
