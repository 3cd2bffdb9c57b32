/*
 * Pairs each payment method with its API type string and display label.
 */
package run.lucy.app

enum class PaymentMethod(val apiType: String, val displayName: String) {
    WechatPay("recharge_vx_app", "微信支付"),
    Alipay("recharge_alipay_app", "支付宝"),
}
