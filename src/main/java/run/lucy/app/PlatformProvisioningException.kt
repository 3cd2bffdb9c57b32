/*
 * IOException subtype for platform provisioning errors, carrying only a message.
 */
package run.lucy.app

import java.io.IOException

class PlatformProvisioningException(message: String) : IOException(message)
