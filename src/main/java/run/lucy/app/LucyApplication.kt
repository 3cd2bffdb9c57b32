/*
 * Sets up process-wide state at startup: it hands the application context to the native bridge,
 * then creates and registers a WeChat API client and keeps it in a shared field.
 */
package run.lucy.app

import android.app.Application
import android.util.Log
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

private const val TAG = "LucyApplication"

class LucyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Any failure here is dropped without logging, so WeChat registration still runs if the
        // bridge setup throws.
        runCatching {
            NativeAndroidIrohBridge.initializeAndroidContext(this)
        }

        runCatching {
            val wxAppId = "YOUR_WECHAT_APP_ID"
            Log.i(TAG, "[WeChat] Registering IWXAPI globally with appId=$wxAppId")
            val api = WXAPIFactory.createWXAPI(this, wxAppId, true)
            api.registerApp(wxAppId)
            wxApi = api
            Log.i(TAG, "[WeChat] IWXAPI registered successfully")
        }.onFailure {
            Log.e(TAG, "[WeChat] Failed to register IWXAPI", it)
        }
    }

    companion object {
        /**
         * Stays null if registration threw, and only this class can assign it.
         */
        var wxApi: IWXAPI? = null
            private set
    }
}
