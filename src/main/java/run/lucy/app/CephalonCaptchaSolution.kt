package run.lucy.app

/**
 * Pairs a captcha secret key with its point string as an immutable value.
 */
data class CephalonCaptchaSolution(
    val secretKey: String,
    val pointDots: String
)
