/*
 * Holds optional account-closure details and turns them into one cooling-off message.
 */
package run.lucy.app

data class CephalonAccountClosure(
    val statusText: String? = null,
    val requestedAt: String? = null,
    val scheduledCloseAt: String? = null,
    val remainingDays: Long? = null
) {
    val coolingOffSummary: String
        get() {
            val remaining = remainingDays
            // Branch order sets precedence: remaining days of zero or more win, then the scheduled
            // date, then the request date. Both dates keep only their first 10 characters, and
            // negative days fall through.
            return when {
                remaining != null && remaining >= 0L -> "账号正在注销冷静期内，剩余约 $remaining 天。"
                !scheduledCloseAt.isNullOrBlank() -> "账号正在注销冷静期内，预计 ${scheduledCloseAt.take(10)} 后正式注销。"
                !requestedAt.isNullOrBlank() -> "账号正在 30 天注销冷静期内，开始于 ${requestedAt.take(10)}。"
                else -> "账号正在注销冷静期内，可在到期前取消注销。"
            }
        }
}
