/*
 * Passes a realtime path straight to the activity's recordDeviceTransportPath and adds no logic of
 * its own.
 */
package run.lucy.app

private fun recordDeviceTransportPathEntry(activity: MainActivity, path: AndroidRealtimePath) {
    activity.recordDeviceTransportPath(path)
}
