/*
 * The error types extend IOException, so callers catching IOException also catch them.
 */
package run.lucy.app

import java.io.IOException

sealed class LucyLocalTransportClientError(message: String) : IOException(message) {
    data object InvalidBaseURL : LucyLocalTransportClientError("请输入有效的本地连接地址。")
    /**
     * A blank server message falls back to text containing the HTTP status.
     */
    class Http(val statusCode: Int, message: String) : LucyLocalTransportClientError(
        if (message.isBlank()) "本地设备返回 HTTP $statusCode" else message,
    )

    data object InvalidResponse : LucyLocalTransportClientError("本地设备返回了无法识别的响应。")
}
