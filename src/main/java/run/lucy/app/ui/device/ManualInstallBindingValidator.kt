package run.lucy.app.ui.device

import run.lucy.app.LucyCdiBindPayload

/**
 * Returns an error message for a bad token, or null when it is valid.
 */
object ManualInstallBindingValidator : (String) -> String? {
    override fun invoke(token: String): String? = manualBindValidationMessage(token)
}

/**
 * The message of the first rule a pasted `lucy://bind` link breaks, as the binding parser words it.
 */
internal fun manualBindValidationMessage(token: String): String? =
    runCatching { LucyCdiBindPayload.parse(token) }.exceptionOrNull()?.message
