package run.lucy.app.ui.recharge

/**
 * Log tag for this file, kept private to it.
 */
private const val TAG = "RechargeStateHolder"
