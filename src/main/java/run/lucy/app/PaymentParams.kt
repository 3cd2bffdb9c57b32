/*
 * Holds the payment fields a server response may carry for WeChat Pay, Alipay, a token, a trade
 * number and a payment URL; all are nullable. fromJson fills each field from a list of alternative
 * key spellings.
 */
package run.lucy.app

import org.json.JSONObject

data class PaymentParams(
    val wechatAppId: String?,
    val wechatPartnerId: String?,
    val wechatPrepayId: String?,
    val wechatNonceStr: String?,
    val wechatTimeStamp: String?,
    val wechatSign: String?,
    val wechatPackageValue: String?,
    val alipayOrderInfo: String?,
    val tokenId: String?,
    val outTradeNo: String?,
    val payUrl: String?,
) {
    companion object {
        /**
         * Each field passes firstString an ordered list of keys mixing prefixed, snake_case and
         * camelCase spellings plus aliases such as "mch_id" for the partner id and
         * "transaction_id" for outTradeNo.
         */
        fun fromJson(payload: JSONObject): PaymentParams =
            PaymentParams(
                wechatAppId = payload.firstString("wechat_app_id", "appid", "appId", "app_id"),
                wechatPartnerId = payload.firstString("wechat_partner_id", "partnerid", "partnerId", "mch_id"),
                wechatPrepayId = payload.firstString("wechat_prepay_id", "prepayid", "prepayId", "prepay_id"),
                wechatNonceStr = payload.firstString("wechat_nonce_str", "noncestr", "nonceStr", "nonce_str"),
                wechatTimeStamp = payload.firstString("wechat_time_stamp", "timestamp", "timeStamp", "time_stamp"),
                wechatSign = payload.firstString("wechat_sign", "sign", "paySign", "pay_sign"),
                wechatPackageValue = payload.firstString("wechat_package", "package", "packageValue"),
                alipayOrderInfo = payload.firstString("alipay_order_info", "order_info", "pay_info", "orderInfo"),
                tokenId = payload.firstString("token_id", "tokenId"),
                outTradeNo = payload.firstString("out_trade_no", "outTradeNo", "transaction_id"),
                payUrl = payload.firstString("pay_url", "payUrl", "pay_info_url"),
            )
    }
}
