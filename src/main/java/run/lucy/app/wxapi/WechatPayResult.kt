/*
 * Outcomes held in lastPaymentResult: None until a pay response arrives, and Failed carries its
 * message.
 */
package run.lucy.app.wxapi

sealed class WechatPayResult {
    data object None : WechatPayResult()
    data object Success : WechatPayResult()
    data object Cancelled : WechatPayResult()
    data class Failed(val message: String) : WechatPayResult()
}
