/*
 * Immutable record pairing approved and required grant lists with an enabled flag.
 */
package run.lucy.app

data class HermesPrivilegeStatus(
  val enabled: Boolean,
  val appId: String,
  val approvedGrants: List<String>,
  val requiredGrants: List<String>,
  val updatedAtMilliseconds: Long
)
