/*
 * Normalised QR login states; Unknown covers any missing or unrecognised status string.
 */
package run.lucy.app

enum class HermesPlatformQrLoginStatus {
  Pending,
  Confirmed,
  Expired,
  Error,
  Unknown
}
