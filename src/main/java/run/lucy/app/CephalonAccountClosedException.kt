/*
 * An IOException that signals a closed account; its default message asks the user to log in again.
 */
package run.lucy.app

import java.io.IOException

class CephalonAccountClosedException(
    message: String = "账号已注销，请重新登录。"
) : IOException(message)
