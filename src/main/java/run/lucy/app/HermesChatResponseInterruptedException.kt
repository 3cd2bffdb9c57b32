/*
 * IOException for a chat response that was interrupted, carrying only a message.
 */
package run.lucy.app

import java.io.IOException

class HermesChatResponseInterruptedException(message: String) : IOException(message)
