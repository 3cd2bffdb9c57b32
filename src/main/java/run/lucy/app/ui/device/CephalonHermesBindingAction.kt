/*
 * Suspend action that runs the bound callback, then always reports success.
 */
package run.lucy.app.ui.device

class CephalonHermesBindingAction(
    private val onBound: () -> Unit,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        onBound()
        return true
    }
}
