package run.lucy.app.ui.device

/**
 * Returns an error message for a bad token, or null when it is valid.
 */
object ManualInstallBindingValidator : (String) -> String? {
    override fun invoke(token: String): String? = manualBindValidationMessage(token)
}
