/*
 * An IOException that also carries the failed HTTP status code.
 */
package run.lucy.app

import java.io.IOException

internal class LucyServiceHttpException(
  val statusCode: Int,
  message: String,
) : IOException(message)
