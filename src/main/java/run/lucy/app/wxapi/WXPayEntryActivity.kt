/*
 * Receives WeChat SDK callbacks in an activity: onCreate and onNewIntent hand the incoming intent
 * to the IWXAPI, which reports back through onReq or onResp on this same object. onResp turns a
 * pay response's errCode into a WechatPayResult and stores it in the companion's
 * lastPaymentResult, where other code can read it. The activity then finishes itself. Because api
 * is created in onCreate, onNewIntent relies on onCreate having run first.
 */
package run.lucy.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

private const val TAG = "WXPayEntryActivity"

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "[WeChat] WXPayEntryActivity onCreate")
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        // Passing this as the handler routes the parsed intent to onReq or onResp.
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.i(TAG, "[WeChat] WXPayEntryActivity onNewIntent")
        // Replacing the stored intent makes later reads of intent see the newest one, not the one
        // that started the activity.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Log.i(TAG, "[WeChat] onReq type=${req?.type}")
    }

    override fun onResp(resp: BaseResp?) {
        Log.i(TAG, "[WeChat] onResp type=${resp?.type} errCode=${resp?.errCode} errStr=${resp?.errStr}")
        // Non-pay responses leave lastPaymentResult holding whatever it held before.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (resp.errCode) {
                0 -> {
                    Log.i(TAG, "[WeChat] Payment SUCCESS (errCode=0)")
                    lastPaymentResult = WechatPayResult.Success
                }
                -2 -> {
                    Log.i(TAG, "[WeChat] Payment CANCELLED by user (errCode=-2)")
                    lastPaymentResult = WechatPayResult.Cancelled
                }
                else -> {
                    // With a null errStr, errCode -1 gives a message that ends in "(errCode=-1)".
                    val errStr = resp.errStr ?: "未知错误 (errCode=${resp.errCode})"
                    Log.e(TAG, "[WeChat] Payment FAILED: errCode=${resp.errCode}, errStr=${resp.errStr}")
                    lastPaymentResult = WechatPayResult.Failed(errStr)
                }
            }
        } else {
            Log.w(TAG, "[WeChat] Received non-payment response type=${resp?.type}")
        }
        // Runs for every response, pay or not, so the activity closes after each callback.
        finish()
    }

    companion object {
        // Outcome of the most recent payment response; volatile so other threads see updates.
        @Volatile
        var lastPaymentResult: WechatPayResult = WechatPayResult.None
    }
}
