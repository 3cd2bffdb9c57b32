/*
 * IOException subtype that also carries an HTTP status code, so IOException handlers still catch
 * it.
 */
package run.lucy.app

import java.io.IOException

class FeedbackServiceHttpException(
    val statusCode: Int,
    message: String
) : IOException(message)
