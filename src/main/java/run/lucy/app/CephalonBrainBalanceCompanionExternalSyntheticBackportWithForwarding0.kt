package run.lucy.app

/**
 * Declares an empty internal class with no members or constructor parameters.
 */
internal class CephalonBrainBalanceCompanionExternalSyntheticBackportWithForwarding0
