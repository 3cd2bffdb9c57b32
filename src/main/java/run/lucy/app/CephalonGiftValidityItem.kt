/*
 * Holds one gift expiry entry. fromJson fills defaults, unlike parseGiftValidityItems in
 * CephalonClient, which drops entries missing either field.
 */
package run.lucy.app

import org.json.JSONObject

data class CephalonGiftValidityItem(
    val amount: String,
    val expiredAt: String,
) {
    companion object {
        fun fromJson(payload: JSONObject): CephalonGiftValidityItem =
            CephalonGiftValidityItem(
                amount = payload.firstString("amount") ?: "0",
                expiredAt = payload.firstString("expired_at") ?: "",
            )
    }
}
