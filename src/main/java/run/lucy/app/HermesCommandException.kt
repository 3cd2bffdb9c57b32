/*
 * An IOException subtype that carries only a message, with no cause.
 */
package run.lucy.app

import java.io.IOException

class HermesCommandException(
    message: String,
) : IOException(message)
