/*
 * Declares the payment contract: an availability check per wallet app, and launches that report a
 * PaymentResult through a callback.
 */
package run.lucy.app

import android.app.Activity

interface PaymentBridge {
    fun isWechatPayAvailable(activity: Activity): Boolean
    fun isAlipayAvailable(activity: Activity): Boolean

    fun launchWechatPay(activity: Activity, payInfo: String, onResult: (PaymentResult) -> Unit)
    fun launchAlipay(activity: Activity, payInfo: String, onResult: (PaymentResult) -> Unit)
}
