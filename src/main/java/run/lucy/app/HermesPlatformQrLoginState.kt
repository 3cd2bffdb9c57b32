/*
 * Turns the qr_login object of an event payload into an immutable QR login snapshot; fromEvent
 * normalises the status and copies the QR fields, and scannablePayload picks which field to
 * render.
 */
package run.lucy.app

import org.json.JSONObject

data class HermesPlatformQrLoginState(
  val status: HermesPlatformQrLoginStatus,
  val qrcode: String?,
  val qrUrl: String?,
  val qrScanData: String?,
  val baseUrl: String?,
  val pollIntervalMilliseconds: Long?,
  val text: String?
) {
  /**
   * First non-blank of qrScanData, qrUrl, qrcode; for example, a blank qrScanData and a set qrUrl
   * yield qrUrl.
   */
  val scannablePayload: String?
    get() = qrScanData?.takeIf { it.isNotBlank() }
      ?: qrUrl?.takeIf { it.isNotBlank() }
      ?: qrcode?.takeIf { it.isNotBlank() }

  companion object {
    fun fromEvent(payload: JSONObject): HermesPlatformQrLoginState? {
      val qrLogin = payload.optJSONObjectStrictOrNull("qr_login", "微信扫码登录响应") ?: return null
      val rawStatus = qrLogin.optStringStrictOrNull("status", "微信扫码登录响应")
      // The status is trimmed and lowercased, so " Failed " maps to Error; missing or unrecognised
      // values become Unknown.
      val status = when (rawStatus?.trim()?.lowercase()) {
        "pending" -> HermesPlatformQrLoginStatus.Pending
        "confirmed" -> HermesPlatformQrLoginStatus.Confirmed
        "expired" -> HermesPlatformQrLoginStatus.Expired
        "failed", "error" -> HermesPlatformQrLoginStatus.Error
        else -> HermesPlatformQrLoginStatus.Unknown
      }
      return HermesPlatformQrLoginState(
        status = status,
        qrcode = qrLogin.optStringStrictOrNull("qrcode", "微信扫码登录响应"),
        qrUrl = qrLogin.optStringStrictOrNull("qr_url", "微信扫码登录响应"),
        qrScanData = qrLogin.optStringStrictOrNull("qr_scan_data", "微信扫码登录响应"),
        baseUrl = qrLogin.optStringStrictOrNull("base_url", "微信扫码登录响应")
          ?: qrLogin.optStringStrictOrNull("baseURL", "微信扫码登录响应"),
        pollIntervalMilliseconds = qrLogin.optLongOrNull("poll_interval_ms", "微信扫码登录响应"),
        text = payload.optStringStrictOrNull("text", "微信扫码登录响应")
      )
    }
  }
}
