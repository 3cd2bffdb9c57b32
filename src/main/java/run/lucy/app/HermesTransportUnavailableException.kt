/*
 * IOException subtype carrying only a message, so existing IOException handlers also catch it.
 */
package run.lucy.app

import java.io.IOException

class HermesTransportUnavailableException(message: String) : IOException(message)
