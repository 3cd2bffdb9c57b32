package run.lucy.app.ui.auth

internal class CephalonAuthScreen8CancelAuth(private val onCancel: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        // Delegates to cancelAuth so the caller's onCancel runs through one path.
        cancelAuth(onCancel)
    }
}
