/*
 * Signals model provisioning failures as an IOException, so IOException handlers also catch it.
 */
package run.lucy.app

import java.io.IOException

class ModelProvisioningException(message: String) : IOException(message)
