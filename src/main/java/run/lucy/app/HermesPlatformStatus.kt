/*
 * Enumerates three platform states, from NotConfigured through WrittenPendingRestart to Effective.
 */
package run.lucy.app

enum class HermesPlatformStatus {
  NotConfigured,
  WrittenPendingRestart,
  Effective
}
