/*
 * Turns preview-preparation fractions into the activity's open-status text for one request, then
 * refreshes the UI.
 */
package run.lucy.app

internal class DeviceMediaPreviewProgress(
    private val activity: MainActivity,
    private val requestId: Long,
    private val visibleName: String,
) {
    fun update(fraction: Float) {
        val activityState = activity
        // Updates from a superseded open request are dropped.
        if (activityState.deviceMediaOpenRequestId == requestId) {
            val pct = (fraction.coerceIn(0f, 1f) * 100).toInt()
            activityState.deviceMediaOpenStatus = "正在准备预览：$visibleName $pct%"
            activityState.refreshComposeChrome()
        }
    }
}
