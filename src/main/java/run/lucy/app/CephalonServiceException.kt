/*
 * An I/O error with an optional HTTP status and business code.
 */
package run.lucy.app

import java.io.IOException

class CephalonServiceException(
    message: String,
    val httpStatus: Int? = null,
    val businessCode: Int? = null,
) : IOException(message)
