/*
 * A sealed set of the phone and email login and registration steps that can be recorded as a
 * value. Every case is a stateless singleton except PhoneCodeSubmit, which carries an optional
 * code string, and a when over the set can be exhaustive without an else branch.
 */
package run.lucy.app.ui.auth

internal sealed interface PendingLegalConsentAction {
    data object PhoneLoginCode : PendingLegalConsentAction
    data object PhonePasswordLogin : PendingLegalConsentAction
    data class PhoneCodeSubmit(val codeOverride: String?) : PendingLegalConsentAction
    data object EmailLogin : PendingLegalConsentAction
    data object PhoneRegisterCode : PendingLegalConsentAction
    data object PhoneRegisterSubmit : PendingLegalConsentAction
    data object EmailRegisterCode : PendingLegalConsentAction
    data object EmailRegisterSubmit : PendingLegalConsentAction
    data object EmailRegisterOpen : PendingLegalConsentAction
}
