/*
 * Pairs a click captcha challenge with the purpose it was requested for.
 */
package run.lucy.app.ui.auth

import run.lucy.app.CephalonClickCaptchaChallenge

internal data class PendingCaptchaRequest(
    val purpose: CaptchaPurpose,
    val challenge: CephalonClickCaptchaChallenge,
)
