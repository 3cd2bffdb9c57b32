/*
 * Lists the chat platforms that can be provisioned, each pairing a lowercase stored key with a
 * display label.
 */
package run.lucy.app

enum class HermesPlatformKind(val storageValue: String, val displayName: String) {
    Feishu(
        storageValue = "feishu",
        displayName = "飞书/Lark"
    ),
    DingTalk(
        storageValue = "dingtalk",
        displayName = "钉钉"
    ),
    WeCom(
        storageValue = "wecom",
        displayName = "企业微信 AI Bot"
    ),
    QqBot(
        storageValue = "qqbot",
        displayName = "QQ Bot"
    ),
    Weixin(
        storageValue = "weixin",
        displayName = "微信 iLink Bot"
    );

    companion object {
        /**
         * Lookup searches only this list, so an entry left out of it could never be parsed back.
         */
        val configurableEntries = listOf(Feishu, DingTalk, WeCom, QqBot, Weixin)

        fun fromStorageValue(value: String?): HermesPlatformKind? {
            // Trimming and lowercasing first lets " DingTalk " match DingTalk; null or unknown
            // keys give null.
            val stored = value?.trim()?.lowercase()
            return configurableEntries.firstOrNull { it.storageValue == stored }
        }
    }
}
