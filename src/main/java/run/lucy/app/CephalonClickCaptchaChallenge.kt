package run.lucy.app

/**
 * Holds a click captcha's image and thumbnail as Base64 text, plus its secret key.
 */
data class CephalonClickCaptchaChallenge(
    val imageBase64: String,
    val thumbnailBase64: String,
    val secretKey: String
)
