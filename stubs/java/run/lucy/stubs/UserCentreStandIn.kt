// Stand-in for the user centre (`https://<host>/cephalon/user-center`: sign-in, accounts, balance,
// billing, devices). It is NOT the real service: a plain replacement written from the app's client
// code (CephalonClient, its *Request helpers, UserCenterDeviceClient, RechargeStateHolder, the daily
// reward), answering in the envelope `{code, msg, data}` those clients read, from state it keeps.
// Verification codes it issues go to its log and to StandIns.lastCode, never to the app.
// Billing answers unpaid: a recharge order stays "pending".
package run.lucy.stubs

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Polygon
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every account, session, code, captcha, order, mission and device lives in this object's
 * in-memory fields, so each process starts with none and loses them all when it ends; no SMS,
 * e-mail, payment or cloud service is ever called.
 */
internal class UserCentreStandIn(private val log: (String) -> Unit) {
    private val random = SecureRandom()
    private val zone = ZoneId.of("Asia/Shanghai")
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone)
    /**
     * A new random key for each instance; sign uses it for the payment parameters, so those
     * signatures have the right form but no payment service could check them.
     */
    private val merchantKey = ByteArray(32).also { random.nextBytes(it) }

    class Account(
        val userId: String,
        var areaCode: String?,
        var phone: String?,
        var email: String?,
        var password: String?,
        val createdAtMs: Long,
    ) {
        var status = "active"
        var closeRequestedAtMs: Long? = null
        var lastDailyRewardDay: String? = null
        var cloudAdoptedDeviceId: String? = null
        val gifts = mutableListOf<Pair<Long, Long>>() // amount to expiry (ms)
        val usage = mutableListOf<JSONObject>()
        val apiTokens = mutableListOf<JSONObject>()
    }

    class Device(
        val deviceId: String,
        val cdi: String,
        val deviceType: String,
        val displayName: String,
        val ownerUserId: String,
        val ownerInstallId: String?,
        val boundAtMs: Long,
    )

    private class IssuedCode(val code: String, val issuedAtMs: Long)
    private class Challenge(val points: List<Pair<Int, Int>>, val createdAtMs: Long)
    private class Order(val id: String, val serial: String, val userId: String, val amount: Int, val type: String)
    private class Mission(val id: String, val userId: String, val createdAtMs: Long)

    private val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, String>() // access token -> user id
    private val codes = mutableMapOf<String, IssuedCode>() // "action|target" -> code
    private val lastCodeByTarget = mutableMapOf<String, String>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val orders = mutableMapOf<String, Order>()
    private val missions = mutableMapOf<String, Mission>()
    val devices = mutableListOf<Device>()
    private var nextId = 100_000
    private var lastSecretKey: String? = null

    // ---- read by tests and by the control-plane stand-in -------------------------------------

    @Synchronized fun lastCode(target: String): String? = lastCodeByTarget[normalizeTarget(target)]

    @Synchronized fun captchaAnswer(secretKey: String): String? =
        challenges[secretKey]?.points?.joinToString(";") { "${it.first},${it.second}" }

    @Synchronized fun lastCaptchaAnswer(): String? = lastSecretKey?.let(::captchaAnswer)

    @Synchronized fun userIdOfToken(token: String?): String? = token?.let { sessions[it] }

    @Synchronized fun devicesOf(userId: String): List<Device> = devices.filter { it.ownerUserId == userId }

    @Synchronized fun recordModelUsage(userId: String, model: String, invokeType: String, inputCost: Long, outputCost: Long) {
        val account = accounts.first { it.userId == userId }
        account.usage += JSONObject()
            .put("id", "rec-${nextId++}")
            .put("model_name", model)
            .put("invoke_type", invokeType)
            .put("record_time", timeFormat.format(Instant.now()))
            .put("input_cep_cost", inputCost)
            .put("output_cep_cost", outputCost)
    }

    // ---- requests --------------------------------------------------------------------------

    @Synchronized
    fun handle(request: StandInRequest): StandInAnswer {
        val path = request.path
        val now = System.currentTimeMillis()
        return when {
            request.method == "GET" && path == "/v1/is-phone-exist" -> {
                val phone = digits(request.queryValue("phone"))
                ok(JSONObject().put("is_exist", phone.isNotEmpty() && accounts.any { digits(it.phone) == phone }))
            }
            request.method == "POST" && path == "/v1/code" -> sendCode(request.json(), now)
            request.method == "GET" && path == "/v1/get_secret_picture" -> newChallenge(now)
            request.method == "POST" && path == "/v1/login" -> login(request.json(), now)
            request.method == "POST" && path == "/v1/register" -> register(request.json(), now)
            request.method == "GET" && path == "/v1/model" -> ok(JSONObject().put("list", modelCatalogue()))
            else -> handleSignedIn(request, accountOf(request), now)
        }
    }

    private fun handleSignedIn(request: StandInRequest, account: Account, now: Long): StandInAnswer {
        val path = request.path
        val method = request.method
        val segments = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/v1/user/info" -> ok(profile(account, now))
            method == "GET" && path == "/v1/user/balance" -> balance(account, request, now)
            method == "GET" && path == "/v1/user/gift-validity" -> ok(
                JSONObject().put("list", JSONArray(liveGifts(account, now).map { (amount, expiry) ->
                    JSONObject().put("amount", amount.toString()).put("expired_at", timeFormat.format(Instant.ofEpochMilli(expiry)))
                })),
            )
            method == "GET" && path == "/v1/model/record" ->
                ok(JSONObject().put("list", JSONArray(account.usage.reversed())).put("total", account.usage.size))
            method == "PUT" && path == "/v1/user/close" -> closeAccount(account, request.json(), now)
            method == "PUT" && path == "/v1/user/unclose" -> {
                if (status(account, now) != "to_close") fail(40004, "账号不在注销冷静期")
                account.status = "active"
                account.closeRequestedAtMs = null
                log("user-centre: account ${account.userId} cancelled its closure")
                ok(null)
            }
            method == "POST" && path == "/v1/channels/lucy-app/daily-reward" -> dailyReward(account, now)
            method == "GET" && path == "/v1/api_token" -> ok(JSONObject().put("list", JSONArray(account.apiTokens)))
            method == "POST" && path == "/v1/api_token" -> {
                val name = request.json().text("name") ?: fail(40000, "缺少 name")
                val token = JSONObject().put("id", "tok-${nextId++}").put("name", name)
                    .put("token", "sk-stub-" + hex(24)).put("status", "enabled")
                account.apiTokens += token
                ok(token)
            }
            method == "POST" && path == "/v1/orders/transfers" -> createOrder(account, request.json())
            method == "POST" && segments.size == 5 && path.startsWith("/v1/orders/transfers/") && segments[4] == "third-party" ->
                thirdPartyPayment(account, orderOf(account, segments[3]), request.json(), now)
            method == "GET" && segments.size == 4 && path.startsWith("/v1/orders/transfers/") ->
                ok(orderJson(orderOf(account, segments[3])))
            method == "GET" && path == "/v1/channels/lucy-app/current-user/devices" ->
                ok(JSONObject().put("devices", JSONArray(devicesOf(account.userId).map { deviceJson(it, now) })))
            method == "POST" && path == "/v1/devices/bind" -> bindDevice(account, request.json(), now)
            method == "DELETE" && segments.size == 4 && path.startsWith("/v1/devices/") && segments[3] == "user" -> {
                val device = devices.firstOrNull { it.deviceId == segments[2] && it.ownerUserId == account.userId }
                    ?: fail(40404, "设备不存在或不属于当前账号")
                devices.remove(device)
                if (account.cloudAdoptedDeviceId == device.deviceId) account.cloudAdoptedDeviceId = null
                log("user-centre: device ${device.deviceId} unbound from ${account.userId}")
                ok(null)
            }
            method == "GET" && path == "/v1/channels/lucy-app/connect" -> connectCloud(account, now)
            method == "GET" && segments.size == 5 && path.startsWith("/v1/user/missions/") && segments[4] == "device-binding-status" ->
                missionStatus(account, segments[3], now)
            else -> throw StandInFailure(404, 40400, "no such endpoint: ${request.method} $path")
        }
    }

    // ---- codes and captcha -----------------------------------------------------------------

    private fun sendCode(body: JSONObject, now: Long): StandInAnswer {
        val action = body.text("action_type") ?: fail(40000, "缺少 action_type")
        val email = body.text("email")?.lowercase()
        val phone = digits(body.text("phone"))
        val target = when {
            email != null -> email
            phone.isNotEmpty() -> phone
            else -> fail(40000, "缺少手机号或邮箱")
        }
        val existing = findAccount(phone.takeIf { email == null }, email)
        when (action) {
            "login" -> Unit
            "register" -> if (existing != null) fail(40005, if (email != null) "该邮箱已注册" else "该手机号已注册")
            "to_close_user" -> if (existing == null) fail(40001, "账号不存在")
            else -> fail(40000, "不支持的 action_type")
        }
        val secretKey = body.text("secret_key")
        if (secretKey != null) {
            val challenge = challenges.remove(secretKey)
            val clicked = Regex("-?\\d+(?:\\.\\d+)?").findAll(body.text("point_dots").orEmpty())
                .map { it.value.toDouble() }.toList().chunked(2).filter { it.size == 2 }
            val solved = challenge != null && now - challenge.createdAtMs < 5 * 60_000 &&
                clicked.size == challenge.points.size &&
                clicked.zip(challenge.points).all { (point, target) ->
                    Math.hypot(point[0] - target.first, point[1] - target.second) <= CAPTCHA_TOLERANCE
                }
            if (!solved) fail(40011, "人机验证未通过，请重试")
        } else {
            // A new code for the same target within a minute needs the click captcha first.
            val last = codes["$action|$target"]
            if (last != null && now - last.issuedAtMs < 60_000) fail(40010, "请先完成人机验证再获取验证码")
        }
        // Six digits, from 100000 to 999999; the code goes only to the log and to
        // lastCodeByTarget, yet the answer still says it was sent to the masked phone or e-mail.
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes["$action|$target"] = IssuedCode(code, now)
        lastCodeByTarget[target] = code
        log("user-centre: verification code for $target ($action): $code")
        return StandInAnswer(200, JSONObject().put("code", 20000).put("msg", "验证码已发送至 ${mask(target)}").put("data", JSONObject.NULL))
    }

    /** Checks and uses up a code; a wrong or old code is refused with the service's message. */
    private fun useCode(action: String, target: String, given: String?, now: Long) {
        val issued = codes["$action|$target"]
        if (issued == null || given.isNullOrBlank() || issued.code != given.trim() || now - issued.issuedAtMs > 5 * 60_000) {
            fail(40003, "验证码错误或已过期")
        }
        codes.remove("$action|$target")
    }

    private fun newChallenge(now: Long): StandInAnswer {
        val shapes = (0 until SHAPES).shuffled(random).take(5)
        val placed = mutableListOf<Pair<Int, Int>>()
        while (placed.size < shapes.size) {
            val p = (30 + random.nextInt(CAPTCHA_W - 60)) to (30 + random.nextInt(CAPTCHA_H - 60))
            if (placed.all { Math.hypot((it.first - p.first).toDouble(), (it.second - p.second).toDouble()) > 60 }) placed += p
        }
        val background = BufferedImage(CAPTCHA_W, CAPTCHA_H, BufferedImage.TYPE_INT_RGB)
        background.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            color = Color(225 + random.nextInt(30), 225 + random.nextInt(30), 225 + random.nextInt(30))
            fillRect(0, 0, CAPTCHA_W, CAPTCHA_H)
            repeat(12) {
                color = Color(random.nextInt(200), random.nextInt(200), random.nextInt(200), 90)
                drawLine(random.nextInt(CAPTCHA_W), random.nextInt(CAPTCHA_H), random.nextInt(CAPTCHA_W), random.nextInt(CAPTCHA_H))
            }
            shapes.forEachIndexed { index, shape ->
                color = Color.getHSBColor(random.nextFloat(), 0.7f, 0.75f)
                drawShape(shape, placed[index].first, placed[index].second, 18)
            }
            dispose()
        }
        // The first three shapes, in this order, are the ones to click.
        val prompt = BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB)
        prompt.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            color = Color.WHITE
            fillRect(0, 0, 150, 50)
            color = Color.DARK_GRAY
            (0 until 3).forEach { drawShape(shapes[it], 25 + it * 50, 25, 15) }
            dispose()
        }
        val secretKey = hex(16)
        // Besides sendCode checking them, the click points can be read back through captchaAnswer
        // and lastCaptchaAnswer, so a test can pass the challenge without looking at the picture.
        challenges[secretKey] = Challenge(placed.take(3), now)
        lastSecretKey = secretKey
        return ok(JSONObject().put("b64", png(background)).put("tb64", png(prompt)).put("secret_key", secretKey))
    }

    private fun Graphics2D.drawShape(shape: Int, x: Int, y: Int, r: Int) {
        when (shape) {
            0 -> fillOval(x - r, y - r, 2 * r, 2 * r)
            1 -> fillRect(x - r, y - r, 2 * r, 2 * r)
            2 -> fillPolygon(Polygon(intArrayOf(x, x + r, x - r), intArrayOf(y - r, y + r, y + r), 3))
            3 -> fillPolygon(Polygon(intArrayOf(x, x + r, x, x - r), intArrayOf(y - r, y, y + r, y), 4))
            4 -> { stroke = BasicStroke(r / 2f); drawLine(x - r, y, x + r, y); drawLine(x, y - r, x, y + r) }
            else -> { stroke = BasicStroke(r / 3f); drawOval(x - r, y - r, 2 * r, 2 * r) }
        }
    }

    // ---- accounts and sessions -------------------------------------------------------------

    private fun login(body: JSONObject, now: Long): StandInAnswer {
        val account = when (body.text("way")) {
            "phone_code" -> {
                val phone = digits(body.text("phone")).ifEmpty { fail(40000, "缺少手机号") }
                useCode("login", phone, body.text("code"), now)
                // Signing in by SMS code opens an account for a new number.
                findAccount(phone, null) ?: newAccount(body.text("area_code"), phone, null, null, now)
            }
            "phone_pwd" -> findAccount(digits(body.text("phone")), null)
                ?.takeIf { it.password != null && it.password == body.opt("pwd") }
                ?: fail(40002, "账号或密码错误")
            "email_pwd" -> findAccount(null, body.text("email")?.lowercase())
                ?.takeIf { it.password != null && it.password == body.opt("pwd") }
                ?: fail(40002, "邮箱或密码错误")
            else -> fail(40000, "不支持的登录方式")
        }
        if (status(account, now) == "closed") fail(40004, "InvalidUserStatus: 账号已注销")
        return ok(newSession(account))
    }

    private fun register(body: JSONObject, now: Long): StandInAnswer {
        val email = body.text("email")?.lowercase()
        val phone = digits(body.text("phone"))
        val password = body.optString("pwd", "")
        if (password.length < 6) fail(40000, "密码至少 6 位")
        if (password != body.optString("confirm_pwd", "")) fail(40000, "两次输入的密码不一致")
        val target = email ?: phone.ifEmpty { fail(40000, "缺少手机号或邮箱") }
        if (findAccount(phone.takeIf { email == null }, email) != null) fail(40005, "账号已存在")
        useCode("register", target, body.text("code"), now)
        val account = newAccount(body.text("area_code"), phone.takeIf { email == null }, email, password, now)
        return ok(newSession(account))
    }

    private fun newAccount(areaCode: String?, phone: String?, email: String?, password: String?, now: Long): Account {
        val account = Account((nextId++).toString(), areaCode ?: "+86", phone, email, password, now)
        account.gifts += SIGN_UP_GIFT to now + 30L * DAY_MS
        accounts += account
        log("user-centre: new account ${account.userId} for ${phone ?: email}")
        return account
    }

    private fun newSession(account: Account): JSONObject {
        // The token is random hex that never expires here: expires_in is reported, but no session
        // is ever removed, and the refresh_token is stored nowhere, so it cannot be used for
        // anything.
        val token = hex(32)
        sessions[token] = account.userId
        return JSONObject().put("access_token", token).put("token_type", "Bearer")
            .put("refresh_token", hex(32)).put("expires_in", 7 * 24 * 3600)
    }

    private fun accountOf(request: StandInRequest): Account {
        val userId = request.bearerToken?.let { sessions[it] }
            ?: throw StandInFailure(401, 40000, "token 失效，请重新登录")
        return accounts.first { it.userId == userId }
    }

    private fun findAccount(phoneDigits: String?, email: String?): Account? = accounts.firstOrNull {
        (!phoneDigits.isNullOrEmpty() && digits(it.phone) == phoneDigits) || (email != null && it.email == email)
    }

    private fun status(account: Account, now: Long): String {
        val requested = account.closeRequestedAtMs
        if (account.status == "to_close" && requested != null && now >= requested + COOLING_OFF_MS) account.status = "closed"
        return account.status
    }

    private fun profile(account: Account, now: Long): JSONObject {
        val json = JSONObject().put("user_id", account.userId).put("area_code", account.areaCode)
            .put("phone", account.phone ?: JSONObject.NULL).put("email", account.email ?: JSONObject.NULL)
            .put("nickname", "用户" + (account.phone?.takeLast(4) ?: account.email?.substringBefore('@') ?: account.userId))
            .put("user_status", status(account, now))
        account.closeRequestedAtMs?.takeIf { account.status != "active" }?.let { requested ->
            json.put("close_requested_at", timeFormat.format(Instant.ofEpochMilli(requested)))
                .put("scheduled_close_at", timeFormat.format(Instant.ofEpochMilli(requested + COOLING_OFF_MS)))
                .put("remaining_days", maxOf(0L, (requested + COOLING_OFF_MS - now + DAY_MS - 1) / DAY_MS))
        }
        return json
    }

    private fun closeAccount(account: Account, body: JSONObject, now: Long): StandInAnswer {
        if (status(account, now) != "active") fail(40004, "InvalidUserStatus: 账号已在注销流程中")
        val phone = digits(body.text("phone"))
        if (phone.isEmpty() || phone != digits(account.phone)) fail(40000, "手机号与当前账号不一致")
        useCode("to_close_user", phone, body.text("code"), now)
        account.status = "to_close"
        account.closeRequestedAtMs = now
        log("user-centre: account ${account.userId} asked to close")
        return ok(null)
    }

    // ---- balance, rewards, usage -----------------------------------------------------------

    private fun liveGifts(account: Account, now: Long) = account.gifts.filter { it.second > now }

    private fun balance(account: Account, request: StandInRequest, now: Long): StandInAnswer {
        val used = account.usage.sumOf { it.optLong("input_cep_cost") + it.optLong("output_cep_cost") }
        val gift = maxOf(0L, liveGifts(account, now).sumOf { it.first } - used)
        // Paid balance comes only from paid orders, and the billing stand-in never marks one paid.
        val bySymbol = mapOf("1" to 0L, "4" to gift)
        val wanted = request.query["symbol_ids"] ?: bySymbol.keys.toList()
        val balances = JSONObject()
        wanted.forEach { symbol -> bySymbol[symbol]?.let { balances.put(symbol, JSONObject().put("usable", it.toString())) } }
        return ok(JSONObject().put("balances", balances))
    }

    private fun dailyReward(account: Account, now: Long): StandInAnswer {
        val today = LocalDate.ofInstant(Instant.ofEpochMilli(now), zone).toString()
        if (account.lastDailyRewardDay == today) {
            return ok(JSONObject().put("granted", false).put("reward_amount", 0).put("day", today))
        }
        account.lastDailyRewardDay = today
        account.gifts += DAILY_REWARD to now + 7L * DAY_MS
        log("user-centre: daily reward $DAILY_REWARD for ${account.userId} on $today")
        return ok(JSONObject().put("granted", true).put("reward_amount", DAILY_REWARD).put("day", today))
    }

    /**
     * A fixed list of two models with fixed prices, the same for every caller; recordModelUsage
     * stores costs as given and never reads these prices.
     */
    private fun modelCatalogue() = JSONArray(
        listOf("deepseek-v3" to ("0.002" to "0.008"), "qwen-plus" to ("0.0008" to "0.002")).map { (name, price) ->
            JSONObject().put("name", name).put("display_name", name).put("model_type", "language").put("author", "stand-in")
                .put("price", JSONObject().put("invoke_type", "api").put("billing_type", "token")
                    .put("input_gpu_price", price.first).put("output_gpu_price", price.second))
        },
    )

    // ---- recharge (never paid) -------------------------------------------------------------

    private fun createOrder(account: Account, body: JSONObject): StandInAnswer {
        val amount = body.optInt("amount", 0)
        if (amount <= 0) fail(40000, "充值金额无效")
        val order = Order((nextId++).toString(), "SN" + System.currentTimeMillis() + nextId, account.userId, amount, body.text("type") ?: "recharge")
        orders[order.id] = order
        log("user-centre: recharge order ${order.id} amount=$amount for ${account.userId}")
        return ok(orderJson(order))
    }

    private fun orderOf(account: Account, id: String): Order =
        orders[id]?.takeIf { it.userId == account.userId } ?: fail(40404, "订单不存在")

    /**
     * The status is always "pending", even after thirdPartyPayment answered with status "0":
     * nothing here ever records a payment for an order.
     */
    private fun orderJson(order: Order) = JSONObject().put("id", order.id).put("serial_number", order.serial)
        .put("amount", order.amount).put("type", order.type).put("status", "pending")

    private fun thirdPartyPayment(account: Account, order: Order, body: JSONObject, now: Long): StandInAnswer {
        val nonce = hex(16)
        val payInfo = when (body.text("type")) {
            "recharge_vx_app" -> {
                val fields = sortedMapOf("noncestr" to nonce, "package" to "Sign=WXPay", "partnerid" to "stand-in",
                    "prepayid" to "wx-stub-${order.id}-${hex(6)}", "timestamp" to (now / 1000).toString())
                JSONObject(fields as Map<*, *>).put("sign", sign(fields.entries.joinToString("&") { "${it.key}=${it.value}" })).toString()
            }
            "recharge_alipay_app" -> {
                val content = "out_trade_no=${order.serial}&total_amount=${order.amount}&subject=recharge-${order.id}&timestamp=${now / 1000}"
                "$content&sign=${sign(content)}"
            }
            else -> return ok(JSONObject().put("status", "1").put("result_code", "1").put("err_code", "UNSUPPORTED_TYPE").put("err_msg", "不支持的支付方式"))
        }
        log("user-centre: payment parameters for order ${order.id} of ${account.userId} (${body.text("type")})")
        return ok(JSONObject().put("status", "0").put("result_code", "0").put("pay_info", payInfo)
            .put("token_id", nonce).put("serial_number", order.serial))
    }

    private fun sign(content: String): String =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(merchantKey, "HmacSHA256")) }
            .doFinal(content.toByteArray()).joinToString("") { "%02X".format(it) }

    // ---- devices and cloud adoption --------------------------------------------------------

    private fun bindDevice(account: Account, body: JSONObject, now: Long): StandInAnswer {
        // The app sends the device's CDI under the key that its code gives (see UserCenterDeviceClient).
        val cdi = (body.text("") ?: body.text("cdi")) ?: fail(40000, "缺少设备 CDI")
        val existing = devices.firstOrNull { it.cdi == cdi }
        if (existing != null && existing.ownerUserId != account.userId) {
            throw StandInFailure(409, 40900, "device already bound to another account")
        }
        val device = existing ?: Device(
            deviceId = StandIns.registeredDeviceIds[cdi] ?: ("dev-" + Integer.toHexString(cdi.hashCode()).padStart(8, '0')),
            cdi = cdi,
            deviceType = body.text("type") ?: "lucy_pi",
            displayName = "Lucy " + cdi.takeLast(4),
            ownerUserId = account.userId,
            ownerInstallId = body.text("owner_install_id", "install_id"),
            boundAtMs = now,
        ).also { devices += it }
        log("user-centre: device ${device.deviceId} (cdi $cdi) bound to ${account.userId}")
        return ok(JSONObject().put("device", deviceJson(device, now)))
    }

    private fun connectCloud(account: Account, now: Long): StandInAnswer {
        val first = account.cloudAdoptedDeviceId == null && missions.values.none { it.userId == account.userId }
        val mission = Mission("m-" + (nextId++), account.userId, now)
        missions[mission.id] = mission
        if (first) account.gifts += CLOUD_REWARD to now + 30L * DAY_MS
        log("user-centre: cloud adoption mission ${mission.id} for ${account.userId}")
        return ok(
            JSONObject().put("user_id", account.userId).put("is_first_connect", first)
                .put("already_adopted", account.cloudAdoptedDeviceId != null)
                .put("reward_granted", first).put("reward_amount", if (first) CLOUD_REWARD else 0)
                .put("channel_user_key", "lucy-app:" + account.userId)
                .put("bootstrap_mission_id", mission.id).put("bootstrap_status", "provisioning"),
        )
    }

    private fun missionStatus(account: Account, missionId: String, now: Long): StandInAnswer {
        val mission = missions[missionId]?.takeIf { it.userId == account.userId } ?: fail(40404, "任务不存在")
        // The cloud container takes a second to come up; then its device is bound to the account.
        if (now - mission.createdAtMs < CLOUD_START_MS) {
            return StandInAnswer(200, JSONObject().put("code", 20070).put("msg", "设备初始化中")
                .put("data", JSONObject().put("mission_id", mission.id).put("binding_status", "pending")))
        }
        // No container is started: the first status check after CLOUD_START_MS adds a device
        // record with id "cloud-<userId>" and marks it as adopted, and later checks return that
        // same id.
        val deviceId = account.cloudAdoptedDeviceId ?: ("cloud-" + account.userId).also { id ->
            if (devices.none { it.deviceId == id }) {
                devices += Device(id, "cloud-cdi-" + account.userId, "cloud", "Lucy 云设备", account.userId, null, now)
            }
            account.cloudAdoptedDeviceId = id
        }
        return ok(JSONObject().put("mission_id", mission.id).put("device_id", deviceId).put("binding_status", "bound"))
    }

    /** A device as the device list, the bind answer and the control plane give it. */
    fun deviceJson(device: Device, now: Long): JSONObject {
        // Presence depends only on whether the lucy.stubs.agent property is set, not on anything a
        // device reports: with it, every device is online and last seen now; without it, every
        // device is offline, whatever presence_ttl_secs says.
        val agent = StandIns.agentAddress()
        val json = JSONObject().put("device_id", device.deviceId).put("control_device_id", device.deviceId)
            .put("channel_device_id", device.deviceId).put("cdi", device.cdi).put("account_id", device.ownerUserId)
            .put("owner_install_id", device.ownerInstallId ?: "").put("display_name", device.displayName)
            .put("device_type", device.deviceType).put("capabilities", JSONArray(listOf("cap.terminal")))
            .put("peer_id", device.deviceId).put("relay_urls", JSONArray(listOf(StandIns.RELAY_URL)))
            .put("presence_ttl_secs", 90)
            // Presence: the device is reachable while the device-agent stand-in runs.
            .put("is_online", agent != null)
            .put("last_seen_at_ms", if (agent != null) now else device.boundAtMs)
        if (agent != null) json.put("ticket", StandIns.ticketFor(agent))
        return json
    }

    // ---- helpers ---------------------------------------------------------------------------

    private fun ok(data: JSONObject?) =
        StandInAnswer(200, JSONObject().put("code", 20000).put("msg", "success").put("data", data ?: JSONObject.NULL))

    private fun fail(code: Int, message: String): Nothing = throw StandInFailure(200, code, message)

    private fun digits(value: String?): String = value.orEmpty().filter { it.isDigit() }

    private fun normalizeTarget(target: String) = if ('@' in target) target.trim().lowercase() else digits(target)

    private fun mask(target: String) =
        if ('@' in target) target.take(2) + "***" + target.substring(target.indexOf('@'))
        else target.take(3) + "****" + target.takeLast(4)

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun png(image: BufferedImage): String {
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    companion object {
        const val CAPTCHA_W = 320
        const val CAPTCHA_H = 160
        const val CAPTCHA_TOLERANCE = 22.0
        const val SHAPES = 6
        const val DAY_MS = 24L * 3600 * 1000
        const val COOLING_OFF_MS = 15 * DAY_MS
        const val CLOUD_START_MS = 1_000L
        const val SIGN_UP_GIFT = 1_000L
        const val DAILY_REWARD = 100L
        const val CLOUD_REWARD = 500L
    }
}
