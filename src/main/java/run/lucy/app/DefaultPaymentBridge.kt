/*
 * Implements PaymentBridge by starting WeChat Pay through its open SDK and Alipay through a
 * URL-scheme intent. One IWXAPI is created lazily, cached in wxApi and shared by launchWechatPay
 * and isWechatPayAvailable. Each launch checks its input and the target app before sending
 * anything. Outcomes are reported through onResult as Failed with a user-facing message or as
 * Success. Success means the request was handed off, not that payment finished.
 */
package run.lucy.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

class DefaultPaymentBridge : PaymentBridge {
    companion object { private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID" }

    /**
     * Null until the first ensureWxApi call, then reused by every later WeChat call.
     */
    private var wxApi: IWXAPI? = null

    /**
     * Builds the API from the application context, so the cache does not hold the Activity passed
     * in. registerApp runs only on the first call.
     */
    private fun ensureWxApi(context: Context): IWXAPI {
        if (wxApi != null) return wxApi!!
        Log.i("PaymentBridge", "[WeChat] Registering IWXAPI with appId=$WECHAT_APP_ID")
        val api = WXAPIFactory.createWXAPI(context.applicationContext, WECHAT_APP_ID, true).apply {
            registerApp(WECHAT_APP_ID)
        }
        wxApi = api
        return api
    }

    override fun launchWechatPay(
        activity: Activity,
        payInfo: String,
        onResult: (PaymentResult) -> Unit
    ) {
        // payInfo is a JSON object containing appId, partnerId, prepayId, noncestr, timestamp, package, sign
        Log.i("PaymentBridge", "[WeChat] launchWechatPay called, payInfo length=${payInfo.length}")
        Log.d("PaymentBridge", "[WeChat] raw payInfo: ${payInfo.take(500)}")
        // Rejects empty input before the SDK is touched.
        if (payInfo.isBlank()) {
            Log.e("PaymentBridge", "[WeChat] payInfo is blank")
            return onResult(PaymentResult.Failed("微信支付参数缺失，请稍后重试。"))
        }
        return try {
            val api = ensureWxApi(activity)
            // The install check comes before JSON parsing, so a missing WeChat is reported even
            // when payInfo is malformed.
            if (!api.isWXAppInstalled) {
                Log.e("PaymentBridge", "[WeChat] WeChat app is NOT installed")
                return onResult(PaymentResult.Failed("未安装微信，请安装后重试。"))
            }
            Log.i("PaymentBridge", "[WeChat] WeChat app is installed")
            val json = JSONObject(payInfo)
            Log.i("PaymentBridge", "[WeChat] Parsed payInfo JSON keys: ${json.keys().asSequence().toList()}")
            val req = PayReq().apply {
                // Each field reads the lowercase key, then the camelCase key, then a default. For
                // example, {"prepayId":"wx1"} yields prepayId "wx1" because "prepayid" is absent.
                appId = json.optString("appid", json.optString("appId", WECHAT_APP_ID))
                partnerId = json.optString("partnerid", json.optString("partnerId", ""))
                prepayId = json.optString("prepayid", json.optString("prepayId", ""))
                nonceStr = json.optString("noncestr", json.optString("nonceStr", ""))
                timeStamp = json.optString("timestamp", json.optString("timeStamp", ""))
                // Only appId and packageValue get non-empty defaults; the other fields default to
                // an empty string.
                packageValue = json.optString("package", json.optString("packageValue", "Sign=WXPay"))
                sign = json.optString("sign", json.optString("paySign", ""))
            }
            Log.i("PaymentBridge", "[WeChat] PayReq built: appId=${req.appId}, partnerId=${req.partnerId}, prepayId=${req.prepayId}, nonceStr=${req.nonceStr}, timeStamp=${req.timeStamp}, package=${req.packageValue}, sign=${req.sign.take(10)}...")
            // prepayId is the only field validated, so a missing sign or nonce is still sent.
            if (req.prepayId.isNullOrBlank()) {
                Log.e("PaymentBridge", "[WeChat] prepayId is blank after parsing")
                return onResult(PaymentResult.Failed("微信支付参数解析失败：缺少 prepayId。"))
            }
            // sendReq reports only whether the request was dispatched to WeChat.
            val sendResult = api.sendReq(req)
            Log.i("PaymentBridge", "[WeChat] sendReq result=$sendResult")
            if (!sendResult) {
                Log.e("PaymentBridge", "[WeChat] sendReq returned false")
                onResult(PaymentResult.Failed("拉起微信支付失败，请确认微信已安装并重试。"))
            } else {
                Log.i("PaymentBridge", "[WeChat] Payment request sent successfully, waiting for WXPayEntryActivity callback")
                // The log states the real payment result is awaited in WXPayEntryActivity.
                onResult(PaymentResult.Success(req.prepayId.orEmpty()))
            }
        } catch (e: Exception) {
            Log.e("PaymentBridge", "[WeChat] Exception during launchWechatPay", e)
            onResult(PaymentResult.Failed("拉起微信支付失败：${e.message}"))
        }
    }

    override fun launchAlipay(
        activity: Activity,
        payInfo: String,
        onResult: (PaymentResult) -> Unit
    ) {
        Log.i("PaymentBridge", "[Alipay] launchAlipay called, payInfo length=${payInfo.length}")
        Log.d("PaymentBridge", "[Alipay] raw payInfo: ${payInfo.take(500)}")
        if (payInfo.isBlank()) {
            Log.e("PaymentBridge", "[Alipay] payInfo is blank")
            return onResult(PaymentResult.Failed("支付宝支付参数缺失，请稍后重试。"))
        }
        return try {
            // Try to interpret payInfo as a full alipay scheme URL first
            val schemeUrl = if (payInfo.startsWith("alipay", ignoreCase = true)) {
                payInfo
            } else {
                // Otherwise treat it as the orderStr query parameter value
                "alipays://platformapi/startapp?saId=10000007&orderStr=${Uri.encode(payInfo)}"
            }
            Log.i("PaymentBridge", "[Alipay] Launching scheme URL: ${schemeUrl.take(120)}...")
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(schemeUrl)
                // NEW_TASK lets the Alipay app start in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // resolveActivity returns null when no installed app handles the URL, which is
            // reported as Alipay not being installed.
            val resolved = intent.resolveActivity(activity.packageManager) != null
            if (resolved) {
                activity.startActivity(intent)
                Log.i("PaymentBridge", "[Alipay] Intent launched successfully")
                // Success carries only the first 64 characters of payInfo, and it means the app
                // was opened, not that payment completed.
                onResult(PaymentResult.Success(payInfo.take(64)))
            } else {
                Log.e("PaymentBridge", "[Alipay] No activity can handle alipays:// scheme")
                onResult(PaymentResult.Failed("未安装支付宝，请安装后重试。"))
            }
        } catch (e: Exception) {
            Log.e("PaymentBridge", "[Alipay] Exception during launchAlipay", e)
            onResult(PaymentResult.Failed("拉起支付宝失败：${e.message}"))
        }
    }

    /**
     * Any SDK exception counts as unavailable. The first call here also creates and registers the
     * cached API.
     */
    override fun isWechatPayAvailable(activity: Activity): Boolean {
        return try {
            ensureWxApi(activity).isWXAppInstalled.also {
                Log.i("PaymentBridge", "[WeChat] isWXAppInstalled=$it")
            }
        } catch (e: Exception) {
            Log.e("PaymentBridge", "[WeChat] Error checking WeChat availability", e)
            false
        }
    }

    override fun isAlipayAvailable(activity: Activity): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("alipays://"))
            val available = intent.resolveActivity(activity.packageManager) != null
            Log.i("PaymentBridge", "[Alipay] isAlipayAvailable=$available")
            available
        } catch (e: Exception) {
            Log.e("PaymentBridge", "[Alipay] Error checking Alipay availability", e)
            false
        }
    }
}
