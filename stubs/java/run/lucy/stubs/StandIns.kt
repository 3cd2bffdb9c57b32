// Starter of the stand-in servers of stubs/ (user centre, control plane, feedback service); none of
// them is a real server. One HTTPS server on port 443 of this machine answers for every host name
// that the app's code names for those servers: the test JVM resolves the names to it through the
// hosts file given with -Djdk.net.hosts.file and trusts its certificate through
// -Djavax.net.ssl.trustStore (both made by the build under target/stubs/, see pom.xml).
// Tests call StandIns.start(); `mvn -B -o -Pstand-ins process-test-classes` runs main().
package run.lucy.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StandIns {
    /** The relay URL that the app's code names; handed out with devices and connect intents. */
    const val RELAY_URL = "http://control-plane.example:3340/"
    private const val PASSWORD = "lucy-stubs"

    private var server: HttpsServer? = null
    private var boundAddress = ""
    private lateinit var userCentre: UserCentreStandIn
    private lateinit var feedback: FeedbackStandIn

    /**
     * Under Robolectric this class is loaded again by the sandbox's class loader; every call is then
     * handed to the copy of the JVM's own class loader, so there is one set of stand-ins per JVM.
     */
    private val outside: Any? by lazy {
        val system = ClassLoader.getSystemClassLoader()
        if (StandIns::class.java.classLoader === system) null
        else runCatching { Class.forName(StandIns::class.java.name, true, system).getField("INSTANCE").get(null) }.getOrNull()
    }

    private fun outsideCall(name: String, vararg args: Any?): Any? {
        val target = outside ?: return NOT_DELEGATED
        return target.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(target, *args)
    }

    private val NOT_DELEGATED = Any()

    /** Starts the stand-ins once per JVM; returns the loopback address they serve on (port 443). */
    @JvmStatic
    @Synchronized
    fun start(): String {
        outsideCall("start").let { if (it !== NOT_DELEGATED) return it as String }
        server?.let { return boundAddress }
        System.setProperty("java.awt.headless", "true")
        // The device agent that the control plane's connect intents point at.
        run.lucy.stubs.agent.DeviceAgentStandIn.start()
        val dir = stubsDir()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(dir, "server.p12").inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
        // 127.0.0.1:443 first; if another run on this machine holds it, the next loopback address,
        // and the hosts file is pointed there.
        val (address, https) = (1..16).firstNotNullOfOrNull { last ->
            val address = "127.0.0.$last"
            try {
                address to HttpsServer.create(InetSocketAddress(address, 443), 64)
            } catch (_: BindException) {
                null
            }
        } ?: error("stand-ins: port 443 is taken on 127.0.0.1..16")
        if (address != "127.0.0.1") pointHostsFileAt(address)
        userCentre = UserCentreStandIn(::log)
        feedback = FeedbackStandIn(File(dir, "feedback"), ::log)
        val controlPlane = ControlPlaneStandIn(userCentre, ::log)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.executor = Executors.newCachedThreadPool { task -> Thread(task, "lucy-stand-in").apply { isDaemon = true } }
        https.createContext("/") { exchange ->
            try {
                val path = exchange.requestURI.rawPath
                val answer = try {
                    when {
                        "/v1/control/" in path -> controlPlane.handle(StandInRequest(exchange, path.substring(path.indexOf("/v1/control/"))))
                        "/v1/feedback/" in path -> feedback.handle(StandInRequest(exchange, path.substring(path.indexOf("/v1/feedback/"))))
                        "/user-center/" in path -> userCentre.handle(StandInRequest(exchange, path.substringAfter("/user-center")))
                        else -> throw StandInFailure(404, 404, "no stand-in serves $path")
                    }
                } catch (failure: StandInFailure) {
                    StandInAnswer(failure.httpStatus, JSONObject().put("code", failure.code).put("msg", failure.message).put("data", JSONObject.NULL))
                } catch (error: Exception) {
                    StandInAnswer(500, JSONObject().put("code", 500).put("msg", "stand-in error: $error"))
                }
                log("${exchange.requestMethod} https://${exchange.requestHeaders.getFirst("Host")}${exchange.requestURI} -> ${answer.status} ${answer.body.opt("code") ?: ""} ${answer.body.optString("msg").takeIf { answer.body.opt("code") !in listOf(20000, null) }.orEmpty()}")
                exchange.send(answer)
            } finally {
                exchange.close()
            }
        }
        https.start()
        server = https
        boundAddress = address
        log("stand-ins: user centre, control plane and feedback on https://$address:443 (log: ${File(dir, "stand-ins.log")})")
        return address
    }

    /** Device ids by CDI, as devices make themselves known to the user centre before they are bound. */
    internal val registeredDeviceIds = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** A device (the Bluetooth stand-in) makes its CDI known: binding that CDI gives the device its own id. */
    @JvmStatic
    fun registerDevice(cdi: String, deviceId: String) {
        if (outsideCall("registerDevice", cdi, deviceId) !== NOT_DELEGATED) return
        registeredDeviceIds[cdi] = deviceId
    }

    /** The last verification code the user-centre stand-in issued to a phone number or e-mail. */
    @JvmStatic
    fun lastCode(phoneOrEmail: String): String? {
        outsideCall("lastCode", phoneOrEmail).let { if (it !== NOT_DELEGATED) return it as String? }
        start()
        return userCentre.lastCode(phoneOrEmail)
    }

    /** Where to click on a click-captcha challenge: "x,y;x,y;x,y" in picture pixels, in prompt order. */
    @JvmStatic
    fun captchaAnswer(secretKey: String): String? {
        outsideCall("captchaAnswer", secretKey).let { if (it !== NOT_DELEGATED) return it as String? }
        start()
        return userCentre.captchaAnswer(secretKey)
    }

    /** The answer to the click-captcha challenge handed out last (the one a screen shows). */
    @JvmStatic
    fun lastCaptchaAnswer(): String? {
        outsideCall("lastCaptchaAnswer").let { if (it !== NOT_DELEGATED) return it as String? }
        start()
        return userCentre.lastCaptchaAnswer()
    }

    /** A model call billed to an account (by the device agent or a test); shown in its usage records. */
    @JvmStatic
    fun recordModelUsage(userId: String, model: String, invokeType: String, inputCost: Long, outputCost: Long) {
        if (outsideCall("recordModelUsage", userId, model, invokeType, inputCost, outputCost) !== NOT_DELEGATED) return
        start()
        userCentre.recordModelUsage(userId, model, invokeType, inputCost, outputCost)
    }

    /** The stored JSON of a feedback report, images decoded next to it. */
    @JvmStatic
    fun feedbackReport(reportId: String): String? {
        outsideCall("feedbackReport", reportId).let { if (it !== NOT_DELEGATED) return it as String? }
        start()
        return feedback.storedReport(reportId)
    }

    internal fun agentAddress(): String? = System.getProperty("lucy.stubs.agent")?.trim()?.takeIf { it.isNotEmpty() }

    internal fun ticketFor(agentAddress: String) = "lucy-stub-agent:$agentAddress"

    private fun stubsDir() = File(System.getProperty("lucy.stubs.dir") ?: "target/stubs").apply { mkdirs() }

    private fun pointHostsFileAt(address: String) {
        val hosts = File(System.getProperty("jdk.net.hosts.file") ?: return)
        hosts.writeText(hosts.readLines().joinToString("\n", postfix = "\n") { line ->
            if (line.contains(" control-plane.example")) address + " " + line.substringAfter(' ') else line
        })
    }

    private fun log(line: String) {
        println(line)
        synchronized(this) { File(stubsDir(), "stand-ins.log").appendText(line + "\n") }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("stand-ins running; verification codes are printed here and in ${File(stubsDir(), "stand-ins.log")}. Ctrl-C stops.")
        Thread.currentThread().join()
    }
}
