/*
 * Groups two base URLs, authorization and token strings, and an account id.
 */
package run.lucy.app

data class AccountDeviceAccessContext(
  val userCenterBaseUrl: String,
  val controlBaseUrl: String,
  val authorization: String,
  val authToken: String,
  val accountId: String
)
