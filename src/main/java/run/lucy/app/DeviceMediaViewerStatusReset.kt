package run.lucy.app

import kotlinx.coroutines.delay

internal class DeviceMediaViewerStatusReset(
    private val activity: MainActivity,
    private val requestId: Long,
) {
    /**
     * After 1.6 s the status clears, but only if this request is still current and nothing is
     * opening.
     */
    suspend fun run() {
        delay(1_600)
        val activityState = activity
        // Only clear the status if no newer open request has started since.
        if (activityState.deviceMediaOpenRequestId == requestId && !activityState.deviceMediaOpening) {
            activityState.deviceMediaOpenStatus = null
            activityState.refreshComposeChrome()
        }
    }
}
