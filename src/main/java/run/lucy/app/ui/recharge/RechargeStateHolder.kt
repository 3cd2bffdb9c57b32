/*
 * Drives an in-app recharge: Compose-observable fields hold the chosen preset, payment method,
 * progress flag and messages, and two coroutine jobs on the supplied scope do the work.
 * submitOrder creates a local recharge order, then a third-party payment order, then hands the pay
 * info to the PaymentBridge for WeChat Pay or Alipay. The SDK result reaches handlePaymentResult,
 * which on success polls the order every 3 seconds, up to 20 times, while handlePolledOrderStatus
 * turns each status into messages and decides when to stop. open resets state, and each new
 * submission cancels both jobs.
 */
package run.lucy.app.ui.recharge

import android.app.Activity
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import run.lucy.app.CephalonClient
import run.lucy.app.CephalonRechargePreset
import run.lucy.app.CephalonSession
import run.lucy.app.DefaultPaymentBridge
import run.lucy.app.PaymentBridge
import run.lucy.app.PaymentMethod
import run.lucy.app.PaymentResult

private const val TAG = "RechargeStateHolder"

/**
 * onRefreshBalance runs only when a polled order reports succeed; the bridge defaults to
 * DefaultPaymentBridge.
 */
class RechargeStateHolder(
    private val scope: CoroutineScope,
    private val paymentBridge: PaymentBridge = DefaultPaymentBridge(),
    private val onRefreshBalance: () -> Unit = {},
) {
    // Set true only by open and false only by close.
    var isVisible by mutableStateOf(false)
        private set

    // Starts at the first fixed preset, or null when that list is empty; null makes submitOrder a
    // no-op.
    var selectedPresetId by mutableStateOf(CephalonRechargePreset.androidFixedPresets.firstOrNull()?.id)
        private set

    var selectedPaymentMethod by mutableStateOf(PaymentMethod.WechatPay)
        private set

    var isCreatingOrder by mutableStateOf(false)
        private set

    // Module-internal setters let code outside this class overwrite the messages directly.
    var statusMessage by mutableStateOf<String?>(null)
        internal set

    var errorMessage by mutableStateOf<String?>(null)
        internal set

    // rechargeJob runs order creation and the SDK launch; pollingJob runs status queries; both are
    // cancelled before a new submission.
    private var rechargeJob: Job? = null
    private var pollingJob: Job? = null

    // With no session only a short toast appears and nothing changes; otherwise every field
    // returns to its default so a previous attempt's messages or method do not carry over.
    fun open(session: CephalonSession?, activity: Activity) {
        if (session == null) {
            Toast.makeText(activity, "请先登录端脑云账户。", Toast.LENGTH_SHORT).show()
            return
        }
        selectedPresetId = CephalonRechargePreset.androidFixedPresets.firstOrNull()?.id
        selectedPaymentMethod = PaymentMethod.WechatPay
        isCreatingOrder = false
        statusMessage = null
        errorMessage = null
        isVisible = true
    }

    fun close() {
        // Ignored while an order is being created; otherwise closing also cancels any polling, so
        // the order's result is no longer reported here.
        if (isCreatingOrder) return
        rechargeJob?.cancel()
        pollingJob?.cancel()
        isVisible = false
    }

    // The id is not checked against the preset list; an unknown id makes submitOrder return at the
    // lookup.
    fun selectPreset(presetId: String) {
        selectedPresetId = presetId
        statusMessage = null
        errorMessage = null
    }

    fun selectPaymentMethod(method: PaymentMethod) {
        selectedPaymentMethod = method
    }

    // Returns silently when there is no session, no selected preset, no preset with that id, or an
    // order already being created.
    fun submitOrder(session: CephalonSession?, activity: Activity) {
        if (session == null) return
        val presetId = selectedPresetId ?: return
        val preset = CephalonRechargePreset.androidFixedPresets.firstOrNull { it.id == presetId } ?: return
        if (isCreatingOrder) return

        rechargeJob?.cancel()
        pollingJob?.cancel()
        // Captured before launching so a method change during the flow does not alter the running
        // payment.
        val paymentMethod = selectedPaymentMethod
        rechargeJob = scope.launch {
            // Set inside the coroutine and cleared in finally, so every exit from the order flow,
            // error or not, resets it.
            isCreatingOrder = true
            errorMessage = null

            val client = CephalonClient("https://prod.unicorn.org.cn/cephalon/user-center")
            try {
                // Step 1: Create local order
                statusMessage = "正在创建充值订单……"
                android.util.Log.i("RechargeStateHolder", "[Payment] Step 1: Creating local order, amount=${preset.payCepAmount}, type=recharge")
                val order = client.createRechargeOrder(
                    accessToken = session.accessToken,
                    tokenType = session.tokenType,
                    baseCepAmount = preset.payCepAmount,
                    paymentType = "recharge",
                )
                val orderId = order.orderId
                // Without an order id neither payment nor polling can proceed, so the flow ends
                // with an error.
                if (orderId.isNullOrBlank()) {
                    android.util.Log.e(
                        "RechargeStateHolder",
                        "[Payment] Step 1 FAILED: orderId is null/blank, order=$order",
                    )
                    errorMessage = "充值订单创建失败，请稍后重试。"
                    statusMessage = null
                    return@launch
                }
                android.util.Log.i("RechargeStateHolder", "[Payment] Step 1 OK: orderId=$orderId, serialNumber=${order.serialNumber}, status=${order.status}")

                // Step 2: Create third-party payment order
                statusMessage = "正在获取${paymentMethod.displayName}支付参数……"
                android.util.Log.i("RechargeStateHolder", "[Payment] Step 2: Creating third-party payment, orderId=$orderId, type=${paymentMethod.apiType}")
                val paymentResponse = client.createThirdPartyPayment(
                    accessToken = session.accessToken,
                    tokenType = session.tokenType,
                    orderId = orderId,
                    paymentType = paymentMethod.apiType,
                )
                if (!paymentResponse.isSuccess) {
                    // Falls back from the server message to its error code to a generic text.
                    val errMsg = paymentResponse.errMsg ?: paymentResponse.errCode ?: "未知错误"
                    android.util.Log.e(
                        "RechargeStateHolder",
                        "[Payment] Step 2 FAILED: status=${paymentResponse.status}, resultCode=${paymentResponse.resultCode}, errCode=${paymentResponse.errCode}, errMsg=${paymentResponse.errMsg}",
                    )
                    errorMessage = "第三方支付下单失败：$errMsg"
                    statusMessage = null
                    return@launch
                }
                val payInfo = paymentResponse.payInfo
                // The payment SDK needs non-blank pay info; a successful response without it still
                // ends the flow.
                if (payInfo.isNullOrBlank()) {
                    android.util.Log.e("RechargeStateHolder", "[Payment] Step 2 FAILED: pay_info is null/blank")
                    errorMessage = "${paymentMethod.displayName}支付参数缺失，请稍后重试。"
                    statusMessage = null
                    return@launch
                }
                android.util.Log.i("RechargeStateHolder", "[Payment] Step 2 OK: tokenId=${paymentResponse.tokenId}, serialNumber=${paymentResponse.serialNumber}, payInfo length=${payInfo.length}")

                // Step 3: Launch payment SDK
                statusMessage = "正在拉起${paymentMethod.displayName}……"
                android.util.Log.i("RechargeStateHolder", "[Payment] Step 3: Launching ${paymentMethod.name} SDK")
                // The SDK's outcome arrives only through the callback, which forwards it with the
                // order id to handlePaymentResult.
                when (paymentMethod) {
                    PaymentMethod.WechatPay -> paymentBridge.launchWechatPay(activity, payInfo) { result ->
                        android.util.Log.i("RechargeStateHolder", "[Payment] Step 3 WeChat SDK result: $result")
                        handlePaymentResult(result, session, orderId, activity)
                    }
                    PaymentMethod.Alipay -> paymentBridge.launchAlipay(activity, payInfo) { result ->
                        android.util.Log.i("RechargeStateHolder", "[Payment] Step 3 Alipay SDK result: $result")
                        handlePaymentResult(result, session, orderId, activity)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation of the job is rethrown so it ends instead of being reported as an
                // error.
                throw e
            } catch (e: Throwable) {
                android.util.Log.e("RechargeStateHolder", "[Payment] Exception during order flow", e)
                // Any other failure shows at most the first 120 characters of its message, or a
                // generic text when it has none.
                errorMessage = e.message?.take(120) ?: "充值订单创建失败，请稍后重试。"
                statusMessage = null
            } finally {
                isCreatingOrder = false
            }
        }
    }

    // Copies the fields together with the full fixed preset list into one immutable value.
    internal fun currentState(): RechargeScreenState = RechargeScreenState(
        presets = CephalonRechargePreset.androidFixedPresets,
        selectedPresetId = selectedPresetId,
        selectedPaymentMethod = selectedPaymentMethod,
        isCreatingOrder = isCreatingOrder,
        statusMessage = statusMessage,
        errorMessage = errorMessage,
    )

    // Success from the SDK only means payment was submitted; the order is confirmed by polling.
    // Failed shows the SDK message as the error and Cancelled clears it.
    private fun handlePaymentResult(
        result: PaymentResult,
        session: CephalonSession,
        orderId: String,
        activity: Activity,
    ) {
        when (result) {
            is PaymentResult.Success -> {
                statusMessage = "支付已发起，正在确认支付结果……"
                errorMessage = null
                startPollingOrderStatus(session, orderId, activity)
            }
            is PaymentResult.Failed -> {
                android.util.Log.e("RechargeStateHolder", "[Payment] SDK returned failure: ${result.message}")
                errorMessage = result.message
                statusMessage = null
            }
            is PaymentResult.Cancelled -> {
                android.util.Log.i("RechargeStateHolder", "[Payment] SDK returned cancelled")
                statusMessage = "已取消支付。"
                errorMessage = null
            }
        }
    }

    private fun startPollingOrderStatus(
        session: CephalonSession,
        orderId: String,
        activity: Activity,
    ) {
        // Only one poll loop runs at a time; a new one replaces the old.
        pollingJob?.cancel()
        pollingJob = scope.launch {
            val client = CephalonClient("https://prod.unicorn.org.cn/cephalon/user-center")
            // 20 attempts 3 seconds apart give about a minute of waiting, plus request time,
            // before the timeout message.
            val maxAttempts = 20
            val intervalMs = 3_000L

            android.util.Log.i("RechargeStateHolder", "[Payment] Step 4: Starting order status polling, orderId=$orderId, maxAttempts=$maxAttempts, interval=${intervalMs}ms")
            for (attempt in 1..maxAttempts) {
                // The wait comes first, so the first query goes out 3 seconds after the SDK
                // reports success.
                delay(intervalMs)
                try {
                    val order = client.queryRechargeOrder(
                        accessToken = session.accessToken,
                        tokenType = session.tokenType,
                        orderId = orderId,
                    )
                    val status = order.status
                    android.util.Log.i("RechargeStateHolder", "[Payment] Poll attempt $attempt/$maxAttempts: status=$status")
                    if (handlePolledOrderStatus(status, orderId, attempt, maxAttempts, activity)) {
                        return@launch
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // A failed query is logged and still uses up its attempt; the loop goes on.
                    android.util.Log.e("RechargeStateHolder", "[Payment] Poll attempt $attempt failed", e)
                }
            }

            // Timeout
            android.util.Log.w("RechargeStateHolder", "[Payment] Polling timeout after $maxAttempts attempts for orderId=$orderId")
            // Reached only after every attempt returned a non-final status or failed.
            statusMessage = "支付结果确认中，请稍后在余额页刷新查看。"
            errorMessage = null
            Toast.makeText(activity, "支付结果确认中，请稍后刷新余额查看。", Toast.LENGTH_LONG).show()
        }
    }

    // Returns true when the order reached a final state and polling should stop.
    internal fun handlePolledOrderStatus(
        status: String?,
        orderId: String,
        attempt: Int,
        maxAttempts: Int,
        activity: Activity,
    ): Boolean {
        // Maps the server status: succeed, failed, reject and canceled are final, while pending
        // and anything else, null included, keep polling. For example pending on attempt 4 of 20
        // shows a (4/20) progress text and returns false.
        when (status) {
            "succeed" -> {
                android.util.Log.i("RechargeStateHolder", "[Payment] Order SUCCEEDED! orderId=$orderId")
                statusMessage = "充值成功！脑力值已到账。"
                errorMessage = null
                // The balance refresh runs before the success toast, and only on this branch.
                onRefreshBalance()
                Toast.makeText(activity, "充值成功！脑力值已到账。", Toast.LENGTH_LONG).show()
                return true
            }
            "failed", "reject" -> {
                android.util.Log.e("RechargeStateHolder", "[Payment] Order FAILED: status=$status, orderId=$orderId")
                errorMessage = "支付失败，请稍后重试。"
                statusMessage = null
                return true
            }
            "pending" -> {
                statusMessage = "正在确认支付结果（$attempt/$maxAttempts）……"
                return false
            }
            "canceled" -> {
                android.util.Log.i("RechargeStateHolder", "[Payment] Order CANCELLED: orderId=$orderId")
                statusMessage = "订单已取消。"
                errorMessage = null
                return true
            }
            else -> {
                android.util.Log.w("RechargeStateHolder", "[Payment] Unknown order status: $status")
                statusMessage = "支付确认中……"
                return false
            }
        }
    }
}
