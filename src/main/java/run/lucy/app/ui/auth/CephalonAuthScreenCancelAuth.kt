/*
 * Wraps cancelAuth with a fixed onCancel so it can serve as a no-argument callback.
 */
package run.lucy.app.ui.auth

internal class CephalonAuthScreenCancelAuth(private val onCancel: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        cancelAuth(onCancel)
    }
}
