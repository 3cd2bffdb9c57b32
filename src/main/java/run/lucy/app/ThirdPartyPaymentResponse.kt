/*
 * Parses a payment result from JSON into nullable strings and derives whether it succeeded. Each
 * field is read through firstString with a snake_case name and, for most fields, a camelCase name.
 */
package run.lucy.app

import org.json.JSONObject

data class ThirdPartyPaymentResponse(
    val status: String?,
    val resultCode: String?,
    val payInfo: String?,
    val tokenId: String?,
    val serialNumber: String?,
    val errCode: String?,
    val errMsg: String?
) {
    /**
     * Succeeds only when both status and resultCode are exactly "0". A null in either one gives
     * false.
     */
    val isSuccess: Boolean
        get() = status == "0" && resultCode == "0"

    companion object {
        fun fromJson(payload: JSONObject): ThirdPartyPaymentResponse =
            ThirdPartyPaymentResponse(
                status = payload.firstString("status"),
                resultCode = payload.firstString("result_code", "resultCode"),
                payInfo = payload.firstString("pay_info", "payInfo"),
                tokenId = payload.firstString("token_id", "tokenId"),
                serialNumber = payload.firstString("serial_number", "serialNumber"),
                errCode = payload.firstString("err_code", "errCode"),
                errMsg = payload.firstString("err_msg", "errMsg")
            )
    }
}
