/*
 * Wraps the account service's HTTP JSON API for the app. Each public suspend method switches to
 * the IO dispatcher, builds a JSON body or query, and calls perform. perform sends the request
 * through a transport with JSON headers and a per-call authorization value, rejects non-2xx
 * statuses and unaccepted business codes, and unwraps the data object. The parse helpers turn
 * loosely shaped payloads into app models, trying several key spellings and nesting levels in
 * order. Email login and registration end in sessionFromTokenPayload, which fetches the profile
 * before building a session, so a closed account yields no session from that path.
 */
package run.lucy.app

import android.util.Log
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "CephalonClient"

/**
 * Exact name that fetchOrCreateLucyModelAPIToken matches and creates; changing it means keys
 * created under the old name are no longer recognised, so a new one gets created.
 */
private const val LUCY_MODEL_API_TOKEN_NAME = "Lucy Device Model Key"

private const val ACCOUNT_CLOSE_CODE_ACTION_TYPE = "to_close_user"

private const val ACCOUNT_CLOSE_PATH = "/v1/user/close"

private const val ACCOUNT_CLOSE_CANCEL_PATH = "/v1/user/unclose"

// 注销账号时视为成功的业务码
internal val ACCOUNT_CLOSE_SUCCESSFUL_BUSINESS_CODES = setOf(200, 20000, 20002, 40004)

/**
 * Returns the value of the first key that holds a usable value. Missing keys, null and
 * blank-after-trim entries are skipped and the next key is tried. Strings come back trimmed and
 * numbers go through toString, so 42 gives "42" and 1.5 gives "1.5". Any other type at a present
 * key, such as a boolean, object or array, throws JSONException instead of moving on, so callers
 * that must not fail wrap the call.
 */
fun JSONObject.firstString(vararg keys: String): String? {
    for (fieldName in keys) {
        if (!has(fieldName) || isNull(fieldName)) {
            continue
        }
        when (val value = opt(fieldName)) {
            is String -> value.trim().takeIf { it.isNotEmpty() }?.let { return it }
            is Number -> value.toString().takeIf { it.isNotBlank() }?.let { return it }
            JSONObject.NULL -> Unit
            else -> throw JSONException("JSON 响应字段 $fieldName 不是字符串或数字")
        }
    }
    return null
}

/**
 * Returns the first key whose optLongOrNull value is above zero; zero and negative values count as
 * absent, and the next key is tried.
 */
fun JSONObject.firstLong(vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { fieldName ->
        optLongOrNull(fieldName)?.takeIf { it > 0 }
    }

/**
 * Resolves an expiry in epoch milliseconds by trying each group in turn and stopping at the first
 * positive value: explicit millisecond fields, then expires_at style fields, then an exp claim,
 * then a lifetime relative to now. For example, expires_at=1700000000 gives 1700000000000, while
 * expires_in=7200 gives now plus 7200000.
 */
internal fun JSONObject.firstExpiryMilliseconds(): Long? =
    firstAbsoluteExpiryMilliseconds("expires_at_ms", "expiresAtMs", "expire_at_ms")
        ?: firstUnixExpiryMilliseconds("expires_at", "expiresAt", "expire_at")
        ?: firstExpClaimMilliseconds("exp")
        ?: firstRelativeExpiryMilliseconds("expires_in", "expiresIn", "expire_in")

private fun JSONObject.firstAbsoluteExpiryMilliseconds(
    vararg keys: String,
): Long? = firstPositiveLong(*keys)

/**
 * Values below 10^12 are read as epoch seconds and scaled by 1000; larger values are taken as
 * already in milliseconds.
 */
private fun JSONObject.firstUnixExpiryMilliseconds(vararg keys: String): Long? {
    val value = firstPositiveLong(*keys) ?: return null
    return if (value < 1_000_000_000_000L) value * 1000L else value
}

/**
 * Uses three bands. Below 10^9 the value is a lifetime in seconds from now, so exp=3600 gives now
 * + 3600000. Below 10^12 it is epoch seconds, and anything larger is epoch milliseconds.
 */
private fun JSONObject.firstExpClaimMilliseconds(vararg keys: String): Long? {
    val value = firstPositiveLong(*keys) ?: return null
    return when {
        value < 1_000_000_000L -> System.currentTimeMillis() + value * 1000L
        value < 1_000_000_000_000L -> value * 1000L
        else -> value
    }
}

/**
 * The lifetime is counted from the moment of parsing, so the result depends on when the response
 * is handled.
 */
private fun JSONObject.firstRelativeExpiryMilliseconds(
    vararg keys: String,
): Long? {
    val value = firstPositiveLong(*keys) ?: return null
    return System.currentTimeMillis() + value * 1000L
}

private fun JSONObject.firstPositiveLong(vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { fieldName ->
        optLongOrNull(fieldName)?.takeIf { it > 0 }
    }

/**
 * Reads a loosely typed flag. Booleans pass through as they are, and any nonzero number is true.
 * The strings 1/yes/true and 0/no/false are accepted in any case after trimming. Missing keys,
 * null, unrecognised strings such as "maybe" and other types all give null, and the caller decides
 * whether that is an error.
 */
internal fun JSONObject.optCephalonBoolean(name: String): Boolean? {
    if (!has(name) || isNull(name)) {
        return null
    }

    return when (val value = opt(name)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase(Locale.ROOT)) {
            "1", "yes", "true" -> true
            "0", "no", "false" -> false
            else -> null
        }
        else -> null
    }
}

/**
 * Requires every element to be an object; the first non-object throws IOException with the context
 * text and the 1-based position, so [{}, 3] fails at item 2.
 */
@Throws(IOException::class)
internal fun JSONArray.toJSONObjectList(context: String): List<JSONObject> = buildList {
    for (index in 0 until length()) {
        val item = opt(index)
        if (item !is JSONObject) {
            throw IOException("$context 第 ${index + 1} 项不是对象")
        }
        add(item)
    }
}


/**
 * Holds no mutable state beyond baseUrl and the transport; tokens are passed into each call rather
 * than stored, so one instance can serve different sessions.
 */
class CephalonClient(
    private val baseUrl: String,
    private val httpClient: LucyHttpClient = LucyHttpClient.default
) {
    /**
     * Built once with JSON headers in Always mode; the authorization value is layered on per
     * request in perform, not here.
     */
    private val transport = httpClient.withInterceptors(listOf(LucyHttpJsonHeadersInterceptor(LucyHttpContentTypeMode.Always)))

    suspend fun loginWithPhonePassword(
        phone: String,
        password: String,
        areaCode: String = "+86"
    ): CephalonSession = withContext(Dispatchers.IO) {
        loginWithPhonePasswordRequest(phone = phone, areaCode = areaCode, password = password)
    }

    /**
     * The is_exist flag goes through optCephalonBoolean, so true, 1 and "yes" all count; a missing
     * or unreadable flag throws instead of defaulting to false.
     */
    suspend fun isPhoneRegistered(phone: String): Boolean = withContext(Dispatchers.IO) {
        val payload = perform(
            path = "/v1/is-phone-exist",
            method = "GET",
            query = mapOf("phone" to phone)
        )
        payload.optCephalonBoolean("is_exist")
            ?: throw IOException("账号服务手机号存在性响应缺少 is_exist")
    }

    /**
     * Pass captchaSolution after a click captcha has been solved, so that its secret key and point
     * dots go with the request.
     */
    suspend fun sendPhoneLoginVerificationCode(
        phone: String,
        areaCode: String = "+86",
        captchaSolution: CephalonCaptchaSolution? = null
    ): String = withContext(Dispatchers.IO) {
        requestPhoneLoginCode(phone = phone, areaCode = areaCode, captchaSolution = captchaSolution)
    }

    suspend fun sendPhoneRegisterVerificationCode(
        phone: String,
        areaCode: String = "+86",
        captchaSolution: CephalonCaptchaSolution? = null
    ): String = withContext(Dispatchers.IO) {
        requestPhoneRegisterCode(phone = phone, areaCode = areaCode, captchaSolution = captchaSolution)
    }

    suspend fun loginWithPhoneCode(
        phone: String,
        verificationCode: String,
        areaCode: String = "+86"
    ): CephalonSession = withContext(Dispatchers.IO) {
        loginWithPhoneCodeRequest(phone = phone, areaCode = areaCode, code = verificationCode)
    }

    /**
     * confirmPassword defaults to password, so callers that do not ask the user twice still send a
     * matching confirmation.
     */
    suspend fun registerWithPhonePassword(
        phone: String,
        password: String,
        confirmPassword: String = password,
        code: String,
        areaCode: String = "+86"
    ): CephalonSession = withContext(Dispatchers.IO) {
        registerWithPhonePasswordRequest(
            phone = phone,
            areaCode = areaCode,
            password = password,
            confirmPassword = confirmPassword,
            code = code
        )
    }

    /**
     * The email is trimmed and lowercased before sending, while the password goes as typed; the
     * response must carry an access token for sessionFromTokenPayload to succeed.
     */
    suspend fun loginWithEmailPassword(email: String, password: String): CephalonSession = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("way", "email_pwd")
            .put("email", email.normalizedEmail())
            .put("pwd", password)
            .put("app_type", "lucy")
        val data = perform(path = "/v1/login", method = "POST", body = payload)
        sessionFromTokenPayload(data)
    }

    suspend fun sendEmailRegisterVerificationCode(
        email: String,
        captchaSolution: CephalonCaptchaSolution? = null
    ): String = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("email", email.normalizedEmail())
            .put("action_type", "register")
            .put("app_type", "lucy")
        // Captcha fields are added only when a solution is given; without one the body carries
        // just email, action type and app type.
        captchaSolution?.let { solution ->
            payload.put("secret_key", solution.secretKey)
            payload.put("point_dots", solution.pointDots)
        }
        val data = perform(path = "/v1/code", method = "POST", body = payload)
        // Returns the server's message when present, and a fixed confirmation text otherwise.
        data.firstString("msg", "message") ?: "验证码已发送"
    }

    /**
     * All three fields are required and come back trimmed, so a challenge missing either image or
     * the key throws IOException rather than returning a partial challenge.
     */
    suspend fun fetchClickCaptchaChallenge(): CephalonClickCaptchaChallenge = withContext(Dispatchers.IO) {
        val payload = perform(path = "/v1/get_secret_picture", method = "GET")
        CephalonClickCaptchaChallenge(
            imageBase64 = payload.firstString("b64") ?: throw IOException("Cephalon 人机验证信息不完整"),
            thumbnailBase64 = payload.firstString("tb64") ?: throw IOException("Cephalon 人机验证信息不完整"),
            secretKey = payload.firstString("secret_key") ?: throw IOException("Cephalon 人机验证信息不完整")
        )
    }

    /**
     * Sends the same password as confirm_pwd, and trims the verification code but not the
     * password.
     */
    suspend fun registerWithEmailPassword(email: String, password: String, code: String): CephalonSession = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("email", email.normalizedEmail())
            .put("pwd", password)
            .put("confirm_pwd", password)
            .put("code", code.trim())
            .put("app_type", "lucy")
        val data = perform(path = "/v1/register", method = "POST", body = payload)
        sessionFromTokenPayload(data)
    }

    /**
     * Makes two authenticated requests in sequence: balance first, then gift validity. The query
     * is written into the path, so buildUrl passes it through unchanged. A failure in either
     * request fails the whole call.
     */
    suspend fun fetchBrainBalance(accessToken: String, tokenType: String): CephalonBrainBalance = withContext(Dispatchers.IO) {
        val payload = perform(
            path = "/v1/user/balance?symbol_ids=1&symbol_ids=4",
            method = "GET",
            authorization = "$tokenType $accessToken"
        )
        CephalonBrainBalance.fromJson(
            payload,
            parseGiftValidityItems(
                perform(
                    path = "/v1/user/gift-validity",
                    method = "GET",
                    authorization = "$tokenType $accessToken"
                )
            )
        )
    }

    /**
     * Rejects a closed account with CephalonAccountClosedException; accounts still in the closing
     * period are returned.
     */
    suspend fun fetchProfile(accessToken: String, tokenType: String): CephalonProfile = withContext(Dispatchers.IO) {
        val payload = perform(
            path = "/v1/user/info",
            method = "GET",
            authorization = "$tokenType $accessToken"
        )
        parseProfile(payload).also { it.requireOpenProfile() }
    }

    suspend fun sendPhoneAccountClosureVerificationCode(
        phone: String,
        areaCode: String = "+86",
        captchaSolution: CephalonCaptchaSolution? = null
    ): String = withContext(Dispatchers.IO) {
        sendPhoneAccountClosureVerificationCodeRequest(phone = phone, areaCode = areaCode, captchaSolution = captchaSolution)
    }

    suspend fun requestAccountClosure(
        phone: String,
        code: String,
        accessToken: String,
        tokenType: String,
        areaCode: String = "+86"
    ): CephalonProfile = withContext(Dispatchers.IO) {
        // areaCode is passed on, so the delegated call uses the caller's area code.
        requestAccountClosureRequest(phone = phone, areaCode = areaCode, code = code, tokenType = tokenType, accessToken = accessToken)
    }

    /**
     * The PUT response is ignored beyond perform's checks, and the profile is fetched again to
     * confirm the new state. If the status still reads ToClose, an IOException is thrown. A Closed
     * account makes fetchProfile throw CephalonAccountClosedException.
     */
    suspend fun cancelAccountClosure(
        accessToken: String,
        tokenType: String
    ): CephalonProfile = withContext(Dispatchers.IO) {
        perform(
            path = "/v1/user/unclose",
            method = "PUT",
            authorization = "$tokenType $accessToken"
        )
        fetchProfile(accessToken = accessToken, tokenType = tokenType).also { profile ->
            if (profile.userStatus == CephalonUserStatus.ToClose) {
                throw IOException("账号注销取消后仍处于冷静期，请稍后刷新账号状态。")
            }
        }
    }

    /**
     * Requests only the first page of up to 100 records; later pages are not fetched.
     */
    suspend fun fetchModelUsageRecords(
        accessToken: String,
        tokenType: String
    ): List<CephalonModelUsageRecord> = withContext(Dispatchers.IO) {
        val payload = perform(
            path = "/v1/model/record",
            method = "GET",
            query = mapOf("page_index" to "1", "page_size" to "100"),
            authorization = "$tokenType $accessToken"
        )
        parseCephalonModelUsageRecords(payload)
    }

    /**
     * granted is mandatory and its absence throws; the amount falls back from reward_amount to
     * rewardAmount, then to 0.
     */
    suspend fun claimDailyReward(
        accessToken: String,
        tokenType: String
    ): CephalonDailyRewardClaimResult = withContext(Dispatchers.IO) {
        val payload = perform(
            path = "/v1/channels/lucy-app/daily-reward",
            method = "POST",
            authorization = "$tokenType $accessToken"
        )
        CephalonDailyRewardClaimResult(
            granted = payload.optBooleanOrNull("granted", "每日奖励响应") ?: throw IOException("账号服务每日奖励响应缺少 granted"),
            rewardAmount = payload.optLongOrNull("reward_amount")
                ?: payload.optLongOrNull("rewardAmount")
                ?: 0L
        )
    }

    /**
     * Reads only the first page of up to 100 tokens; tokens that fail parseCephalonAPIToken are
     * left out of the list.
     */
    suspend fun listAPITokens(
        accessToken: String,
        tokenType: String
    ): List<CephalonAPIToken> = withContext(Dispatchers.IO) {
        val payload = perform(
            path = "/v1/api_token",
            method = "GET",
            query = mapOf("page_index" to "1", "page_size" to "100"),
            authorization = "$tokenType $accessToken"
        )
        parseCephalonAPITokens(payload)
    }

    suspend fun createAPIToken(
        name: String,
        accessToken: String,
        tokenType: String
    ): CephalonAPIToken = withContext(Dispatchers.IO) {
        createAPITokenRequest(name = name, tokenType = tokenType, accessToken = accessToken)
    }

    // Reuses a usable token with the Lucy model key name, otherwise creates one.
    suspend fun fetchOrCreateLucyModelAPIToken(
        accessToken: String,
        tokenType: String
    ): CephalonAPIToken {
        // Matching needs the exact name and isUsable, so a same-named key that is not usable is
        // passed over and a new key is created.
        val existing = listAPITokens(accessToken = accessToken, tokenType = tokenType)
            .firstOrNull { it.name == LUCY_MODEL_API_TOKEN_NAME && it.isUsable }
        if (existing != null) {
            return existing
        }
        return createAPIToken(
            name = LUCY_MODEL_API_TOKEN_NAME,
            accessToken = accessToken,
            tokenType = tokenType
        )
    }

    suspend fun createRechargeOrder(
        accessToken: String,
        tokenType: String,
        baseCepAmount: Int,
        paymentType: String
    ): CephalonRechargeOrder = withContext(Dispatchers.IO) {
        createRechargeOrderRequest(baseCepAmount = baseCepAmount, paymentType = paymentType, tokenType = tokenType, accessToken = accessToken)
    }

    suspend fun createThirdPartyPayment(
        accessToken: String,
        tokenType: String,
        orderId: String,
        paymentType: String
    ): ThirdPartyPaymentResponse = withContext(Dispatchers.IO) {
        createThirdPartyPaymentRequest(paymentType = paymentType, orderId = orderId, tokenType = tokenType, accessToken = accessToken)
    }

    suspend fun queryRechargeOrder(
        accessToken: String,
        tokenType: String,
        orderId: String
    ): CephalonRechargeOrder = withContext(Dispatchers.IO) {
        val payload = perform(
            path = "/v1/orders/transfers/$orderId",
            method = "GET",
            authorization = "$tokenType $accessToken"
        )
        CephalonRechargeOrder.fromJson(payload)
    }

    /**
     * Sends no authorization; asks for one page of up to 200 models and keeps only language models
     * that have a name.
     */
    suspend fun fetchAvailableModelOptions(): List<CephalonModelOption> = withContext(Dispatchers.IO) {
        val payload = perform(
            path = "/v1/model",
            method = "GET",
            query = mapOf("page_index" to "1", "page_size" to "200")
        )
        parseCephalonModelOptions(payload)
    }

    /**
     * Steps run in order. The access token is required and token_type defaults to Bearer. The
     * profile is then fetched with the new token, and requireOpenProfile throws for a closed
     * account before any session is built. firstExpiryMilliseconds may yield null when no expiry
     * field is positive. This is a blocking network call, so callers run it in the IO context.
     */
    internal fun sessionFromTokenPayload(payload: JSONObject): CephalonSession {
        val accessToken = payload.firstString("access_token", "token", "auth_token")
            ?: throw IOException("账号服务登录响应缺少访问凭证")
        val tokenType = payload.firstString("token_type") ?: "Bearer"
        val profile = fetchProfileAllowingClosed(accessToken = accessToken, tokenType = tokenType)
        profile.requireOpenProfile()
        return CephalonSession(
            baseUrl = baseUrl,
            accessToken = accessToken,
            tokenType = tokenType,
            refreshToken = payload.firstString("refresh_token"),
            expiresAtMilliseconds = normalizeCephalonExpiryMilliseconds(payload.firstExpiryMilliseconds()),
            profile = profile
        )
    }

    private fun String.normalizedEmail(): String = trim().lowercase(Locale.ROOT)

    /**
     * Only the user id is mandatory; every other field may be null, and the status comes from
     * CephalonUserStatus.fromWireValue applied to the first present status key.
     */
    private fun parseProfile(payload: JSONObject): CephalonProfile {
        return CephalonProfile(
            userId = payload.firstString("user_id", "id") ?: throw IOException("账号服务用户信息缺少账号标识"),
            phone = payload.firstString("phone"),
            email = payload.firstString("email"),
            nickname = payload.firstString("nickname", "display_name", "name", "nick_name"),
            userStatus = CephalonUserStatus.fromWireValue(
                payload.firstString("user_status", "userStatus", "status", "account_status", "accountStatus")
            ),
            accountClosure = payload.parseAccountClosure()
        )
    }

    /**
     * Reads closure details from a nested object under one of three keys, or from the profile
     * itself when none exists. It returns null only when no closure field is present, no nested
     * object exists and the status is not ToClose. An empty nested object therefore still yields a
     * closure with every field null.
     */
    private fun JSONObject.parseAccountClosure(): CephalonAccountClosure? {
        val nested = optJSONObject("account_closure")
            ?: optJSONObject("accountClosure")
            ?: optJSONObject("closure")
        val closureScope = nested ?: this
        val userStatus = closureScope.firstString("user_status", "userStatus", "status", "account_status", "accountStatus")
        val closeRequestedAt = closureScope.firstString(
            "close_requested_at",
            "closeRequestedAt",
            "delete_requested_at",
            "deleteRequestedAt",
            "to_close_since",
            "toCloseSince",
            "to_close_at",
            "toCloseAt"
        )
        val scheduledCloseAt = closureScope.firstString(
            "scheduled_close_at",
            "scheduledCloseAt",
            "close_at",
            "closeAt",
            "closed_at",
            "closedAt",
            "delete_at",
            "deleteAt",
            "delete_after_at",
            "deleteAfterAt",
            "close_after_at",
            "closeAfterAt"
        )
        // Uses a non-negative reader, so remaining_days=0 is kept, unlike the positive-only
        // readers used for expiry.
        val remainingDays = closureScope.firstNonNegativeLong(
            "remaining_days",
            "remainingDays",
            "cooling_off_remaining_days",
            "coolingOffRemainingDays",
            "close_remaining_days",
            "closeRemainingDays",
            context = "账号服务用户信息"
        )
        if (closeRequestedAt == null && scheduledCloseAt == null && remainingDays == null && nested == null &&
            CephalonUserStatus.fromWireValue(userStatus) != CephalonUserStatus.ToClose
        ) {
            return null
        }
        return CephalonAccountClosure(
            statusText = userStatus,
            requestedAt = closeRequestedAt,
            scheduledCloseAt = scheduledCloseAt,
            remainingDays = remainingDays
        )
    }

    /**
     * Does not check the status, so sessionFromTokenPayload can receive a closed profile and
     * reject it itself.
     */
    internal fun fetchProfileAllowingClosed(accessToken: String, tokenType: String): CephalonProfile {
        return parseProfile(
            perform(
                path = "/v1/user/info",
                method = "GET",
                authorization = "$tokenType $accessToken"
            )
        )
    }

    private fun CephalonProfile.requireOpenProfile() {
        if (userStatus == CephalonUserStatus.Closed) throw CephalonAccountClosedException()
    }

    private fun JSONObject.firstNonNegativeLong(vararg names: String, context: String): Long? =
        names.firstNotNullOfOrNull { name -> optLongOrNull(name, context)?.takeIf { it >= 0 } }

    /**
     * Skips a model whose model_type is present and is not "language" after lowercasing, so
     * "Language" stays, "image" is dropped and a missing type is kept. Models with no name under
     * any key are dropped too. The name serves both as the id and as the display-name fallback.
     */
    private fun parseCephalonModelOptions(payload: JSONObject): List<CephalonModelOption> {
        return arrayPayload(payload).mapNotNull { model ->
            if (model.firstString("model_type", "modelType")?.lowercase(Locale.ROOT).let {
                    it != null && it != "language"
                }
            ) {
                return@mapNotNull null
            }
            val name = model.firstString("name", "model", "model_name", "modelId", "model_id")
                ?: return@mapNotNull null
            val priceRows = modelPriceRows(model)
            val pricingSummary = pricingSummary(priceRows)
            CephalonModelOption(
                id = name,
                displayName = model.firstString("display_name", "name", "model_name", "model") ?: name,
                author = model.firstString("author", "owned_by", "author_en"),
                pricingSummary = pricingSummary.first,
                pricingDetails = pricingSummary.second
            )
        }
    }

    /**
     * Failures are caught per item: a token missing a required field, or holding a value
     * firstString rejects, is left out rather than failing the whole list.
     */
    private fun parseCephalonAPITokens(payload: JSONObject): List<CephalonAPIToken> {
        return arrayPayload(payload).mapNotNull { token ->
            runCatching { parseCephalonAPIToken(token) }.getOrNull()
        }
    }

    internal fun parseCephalonAPIToken(payload: JSONObject): CephalonAPIToken {
        return CephalonAPIToken(
            id = payload.firstString("id") ?: throw IOException("Cephalon API token 响应缺少必要字段"),
            name = payload.firstString("name") ?: throw IOException("Cephalon API token 响应缺少必要字段"),
            token = payload.firstString("token") ?: throw IOException("Cephalon API token 响应缺少必要字段"),
            status = payload.firstString("status").orEmpty()
        )
    }

    /**
     * Accepts only a single price object, so it gives at most one row. An absent or null price
     * gives none, and any other type, such as an array, throws IOException.
     */
    private fun modelPriceRows(model: JSONObject): List<JSONObject> {
        if (!model.has("price") || model.isNull("price")) {
            return emptyList()
        }
        return when (val price = model.opt("price")) {
            is JSONObject -> {
                // A price without an invoke type is treated as the API price.
                val priceRow = JSONObject(price.toString())
                    .takeIf { !it.firstString("invoke_type", "invokeType").isNullOrBlank() }
                    ?: JSONObject(price.toString()).put("invoke_type", "api")
                listOf(priceRow)
            }
            else -> throw IOException("账号服务模型列表 price 不是对象")
        }
    }

    /**
     * Returns a pair of compact text and details. For example, a row with billing_type=token,
     * input_gpu_price=2 and output_gpu_price=8, marked api by modelPriceRows, gives compact
     * "api/token · input_gpu_price=2 · output_gpu_price=8". The same row gives details
     * "invoke_type=api · billing_type=token · input_gpu_price=2 · output_gpu_price=8". With no
     * rows, both halves are the missing text.
     */
    private fun pricingSummary(priceRows: List<JSONObject>): Pair<String, String> {
        val missingText = "暂无计价字段"
        if (priceRows.isEmpty()) {
            return missingText to missingText
        }
        // API rows come first; without any API row only the first sorted row is used.
        val selectedRows = priceRows.sortedWith { first, second ->
            val firstInvoke = first.firstString("invoke_type", "invokeType").orEmpty().lowercase(Locale.ROOT)
            val secondInvoke = second.firstString("invoke_type", "invokeType").orEmpty().lowercase(Locale.ROOT)
            when {
                // Rows with the same lowercased invoke type are ordered by raw billing type text;
                // differing non-api types fall back to plain string order.
                firstInvoke == secondInvoke -> {
                    val firstBilling = first.firstString("billing_type", "billingType").orEmpty()
                    val secondBilling = second.firstString("billing_type", "billingType").orEmpty()
                    firstBilling.compareTo(secondBilling)
                }
                firstInvoke == "api" -> -1
                secondInvoke == "api" -> 1
                else -> firstInvoke.compareTo(secondInvoke)
            }
        }.let { sorted ->
            sorted.filter { priceRow ->
                priceRow.firstString("invoke_type", "invokeType").orEmpty().lowercase(Locale.ROOT) == "api"
            }.ifEmpty { sorted.take(1) }
        }
        // Produces one detail line per selected row, joined by newlines; the four price keys
        // appear only when present, always in this fixed order.
        val priceText = selectedRows.map { priceRow ->
            (
                listOfNotNull(
                    priceRow.firstString("invoke_type", "invokeType")?.let { "invoke_type=$it" },
                    priceRow.firstString("billing_type", "billingType")?.let { "billing_type=$it" }
                ) +
                (
                    listOf("input_gpu_price", "output_gpu_price", "cache_create_price", "cache_hit_price")
                        .mapNotNull { key -> priceRow.firstString(key)?.let { value -> "$key=$value" } }
                )
                ).joinToString(" · ")
        }.filter { it.isNotBlank() }.joinToString("\n")
        // The compact form uses only the first selected row and joins invoke and billing type with
        // a slash; a row with none of these fields falls back to the missing text.
        val compactPrice = selectedRows.first().let { priceRow ->
            val invokeAndBilling = listOfNotNull(
                priceRow.firstString("invoke_type", "invokeType"),
                priceRow.firstString("billing_type", "billingType")
            ).joinToString("/")
            val fields = listOf("input_gpu_price", "output_gpu_price", "cache_create_price", "cache_hit_price")
                .mapNotNull { key -> priceRow.firstString(key)?.let { value -> "$key=$value" } }
            (listOfNotNull(invokeAndBilling.takeIf { it.isNotBlank() }) + fields).joinToString(" · ").ifBlank { missingText }
        }
        return compactPrice to priceText.ifBlank { missingText }
    }

    /**
     * Entries lacking either amount or expiry are dropped rather than failing the balance fetch.
     */
    private fun parseGiftValidityItems(payload: JSONObject): List<CephalonGiftValidityItem> {
        return arrayPayload(payload).mapNotNull { item ->
            val amount = item.firstString("amount") ?: return@mapNotNull null
            val expiredAt = item.firstString("expired_at", "expiredAt") ?: return@mapNotNull null
            CephalonGiftValidityItem(amount = amount, expiredAt = expiredAt)
        }
    }

    /**
     * Unlike the other list parsers, nothing is dropped here: every record yields an entry, and
     * its position feeds the fallback id.
     */
    private fun parseCephalonModelUsageRecords(payload: JSONObject): List<CephalonModelUsageRecord> {
        return arrayPayload(payload).mapIndexed { index, record ->
            parseCephalonModelUsageRecord(record, index)
        }
    }

    /**
     * Every field has a fallback chain ending in a fixed default, so a missing field never fails a
     * record. A present key holding a boolean, object or array still throws through firstString.
     */
    private fun parseCephalonModelUsageRecord(record: JSONObject, index: Int): CephalonModelUsageRecord {
        val edges = record.optJSONObject("edges")
        val edgeModel = edges?.optJSONObject("model")
        val model = record.firstString("model_name", "modelName", "model", "app_name")
            ?: edgeModel?.firstString("name", "model_name", "model", "model_id")
            ?: record.firstString("model_id", "modelId", "id")
            ?: "未知模型"
        val invokeType = record.firstString(
            "invoke_type",
            "invokeType",
            "call_way",
            "callWay",
            "usage",
            "type",
            "front_type"
        ) ?: "未知调用"
        val recordTime = record.firstString(
            "record_time",
            "recordTime",
            "created_at",
            "createdAt",
            "time",
            "timestamp",
            "started_at",
            "finished_at",
            "updated_at"
        ) ?: "-"
        val brainCost = modelUsageBrainCostString(record) ?: "0"
        // Without an id key, the id is built from the other fields plus the list index. For
        // example, model m1, type api, no time and index 3 give "m1-api---3". The index keeps
        // otherwise equal records apart within one response.
        return CephalonModelUsageRecord(
            id = record.firstString("id", "record_id", "recordId", "serial_number", "serialNumber")
                ?: "$model-$invokeType-$recordTime-$index",
            modelName = model,
            invocationType = invokeType,
            createdAtText = recordTime,
            brainCostText = brainCost
        )
    }

    /**
     * A direct cost field wins when present. Otherwise input and output cep costs are summed, with
     * a missing side counted as 0, so input 12 and output 30 give "42". The result is null only
     * when none of these fields exist, and the caller then shows "0".
     */
    private fun modelUsageBrainCostString(record: JSONObject): String? {
        record.firstString(
            "brain_cost",
            "brainCost",
            "consume_amount",
            "consumeAmount",
            "consumption",
            "cost_amount",
            "costAmount",
            "amount",
            "total_consume",
            "current_consume"
        )?.takeIf { it.isNotBlank() }?.let { return it }

        val inputCost = record.optLongOrNull("input_cep_cost") ?: record.optLongOrNull("inputCepCost")
        val outputCost = record.optLongOrNull("output_cep_cost") ?: record.optLongOrNull("outputCepCost")
        return if (inputCost == null && outputCost == null) {
            null
        } else {
            ((inputCost ?: 0L) + (outputCost ?: 0L)).toString()
        }
    }

    /**
     * Finds the record array. list is checked before data, and a data object is searched
     * recursively, so {"data":{"list":[...]}} works. A payload with neither key yields an empty
     * list, and a wrong type under either key throws IOException. perform returns the root when
     * data is an array, and that array is then found here through the data key.
     */
    private fun arrayPayload(payload: JSONObject): List<JSONObject> {
        if (payload.has("list") && !payload.isNull("list")) {
            return when (val rawList = payload.opt("list")) {
                is JSONArray -> rawList.toJSONObjectList("账号服务模型列表 list")
                else -> throw IOException("账号服务模型列表 list 不是数组")
            }
        }
        if (payload.has("data") && !payload.isNull("data")) {
            return when (val data = payload.opt("data")) {
                is JSONArray -> data.toJSONObjectList("账号服务模型列表 data")
                is JSONObject -> arrayPayload(data)
                else -> throw IOException("账号服务模型列表 data 不是数组或对象")
            }
        }
        return emptyList()
    }

    /**
     * Issues one request and returns its payload. A non-2xx status throws CephalonServiceException
     * with the status and at most 240 body characters. A 2xx body must parse as a JSON object, and
     * its code must be in acceptedBusinessCodes, which defaults to 200 and 20000. The result is
     * the data object when data holds one, otherwise the whole root.
     */
    internal fun perform(
        path: String,
        method: String,
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        authorization: String? = null,
        acceptedBusinessCodes: Set<Int> = LUCY_SUCCESS_CODES
    ): JSONObject {
        val fullUrl = URL(buildUrl(path, query))
        Log.d("CephalonClient", ">>> $method $fullUrl")

        // A fresh interceptor layer on each call supplies this request's authorization value; the
        // read timeout is 20 seconds.
        val response = transport
            .withInterceptors(listOf(LucyHttpAuthorizationInterceptor { authorization }))
            .execute(
                LucyHttpRequest(
                    url = fullUrl,
                    method = method,
                    body = body?.toString()?.toByteArray(Charsets.UTF_8),
                    readTimeoutMilliseconds = 20_000
                )
            )

        Log.d("CephalonClient", "<<< $method $fullUrl status=${response.statusCode}")

        if (response.statusCode !in 200..299) {
            throw CephalonServiceException(
                message = "账号服务 HTTP ${response.statusCode}: ${response.bodyText.take(240)}",
                httpStatus = response.statusCode
            )
        }
        val root = JSONObject(response.bodyText)
        val code = root.optionalStrictCode()
        // The error message prefers msg or message from the body and falls back to the numeric
        // code.
        if (code !in acceptedBusinessCodes) {
            throw CephalonServiceException(
                message = root.firstErrorMessage() ?: "账号服务 code=$code",
                businessCode = code
            )
        }
        return root.opt("data") as? JSONObject ?: root
    }

    /**
     * A trailing slash on baseUrl and a missing leading slash on path are both handled, so a base
     * ending in / and the path v1/model join with exactly one slash. Query names and values are
     * form-encoded with URLEncoder, so a space becomes "+".
     */
    private fun buildUrl(path: String, query: Map<String, String>): String {
        val base = baseUrl.trimEnd('/')
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        if (query.isEmpty()) {
            return base + normalizedPath
        }
        val queryString = query.entries.joinToString("&") { (name, value) ->
            val encodedName = URLEncoder.encode(name, "UTF-8")
            val encodedValue = URLEncoder.encode(value, "UTF-8")
            "$encodedName=$encodedValue"
        }
        return "$base$normalizedPath?$queryString"
    }

    // A missing code counts as success; a present code must be numeric.
    private fun JSONObject.optionalStrictCode(): Int {
        if (!has("code")) {
            return LUCY_SUCCESS_CODE
        }
        // A present but null code is rejected rather than treated as missing.
        if (isNull("code")) {
            throw IOException("账号服务响应 code 不是数字")
        }
        // Only JSON numbers pass the cast, so the string "200" throws; a fractional code is
        // truncated by toInt.
        val number = opt("code") as? Number ?: throw IOException("账号服务响应 code 不是数字")
        return number.toInt()
    }

    /**
     * Catches the JSONException firstString raises for a non-string msg, so the caller falls back
     * to the code-based message instead of surfacing a parse error.
     */
    private fun JSONObject.firstErrorMessage(): String? {
        return runCatching { firstString("msg", "message") }.getOrNull()
    }

    companion object {
        private const val LUCY_SUCCESS_CODE = 200
        /**
         * Default accepted set for perform; other sets can be passed through
         * acceptedBusinessCodes.
         */
        private val LUCY_SUCCESS_CODES = setOf(200, 20000)
    }
}
