package run.lucy.app.ui.settings

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import run.lucy.app.userFacingAccountError

private const val AccountClosureVerificationCodeLength = 6

/**
 * The HTTP status checks run before the type checks, so a 401 or 403 inside any exception maps to
 * the re-login message.
 */
fun Throwable.userFacingBrainBalanceError(): String {
    val message = message ?: ""
    return when {
        message.contains("HTTP 401") || message.contains("HTTP 403") -> "登录状态已失效，请重新登录后查看脑力值。"
        this is UnknownHostException -> "网络不可用，请检查连接后重试。"
        this is SocketTimeoutException -> "脑力值请求超时，请稍后重试。"
        // Other HTTP failures get a generic retry message; every other error falls back to the
        // account error text.
        this is IOException && message.contains("HTTP ") -> "脑力值暂时无法获取，请稍后重试。"
        else -> userFacingAccountError()
    }
}
