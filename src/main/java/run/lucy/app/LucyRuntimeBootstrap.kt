/*
 * Holds runtime connection settings: control and media endpoints, tokens, ids, relay URLs, backend
 * mode and a proxy flag. They are built from deep-link URI query parameters or from a JSON
 * payload, and written back to JSON. fromUri reads the URI, optionally keeping only the control
 * base URL. fromJson parses with strict type checks. toJson writes the same snake_case keys that
 * fromJson reads, and hasAnyValue tells whether anything was supplied at all.
 */
package run.lucy.app

import android.net.Uri
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class LucyRuntimeBootstrap(
  val controlBaseUrl: String?,
  val authToken: String?,
  val mediaBaseUrl: String?,
  val mediaAuthToken: String?,
  val accountId: String?,
  val installId: String?,
  val controlDeviceId: String?,
  val mediaDeviceId: String?,
  val relayUrls: List<String>,
  val relayUrlsExplicitlyConfigured: Boolean,
  val backendMode: String?,
  val disableSystemProxy: Boolean?,
) {
  /**
   * An explicitly configured relay list counts even when it is empty, so a bootstrap that only
   * sets relay_urls to nothing is not treated as blank.
   */
  val hasAnyValue: Boolean
    get() {
      return controlBaseUrl != null ||
        authToken != null ||
        mediaBaseUrl != null ||
        mediaAuthToken != null ||
        accountId != null ||
        installId != null ||
        controlDeviceId != null ||
        mediaDeviceId != null ||
        relayUrlsExplicitlyConfigured ||
        relayUrls.isNotEmpty() ||
        backendMode != null ||
        disableSystemProxy != null
    }

  /**
   * relay_urls and relay_urls_explicitly_configured are always written, while every other key goes
   * through putNullable.
   */
  fun toJson(): JSONObject {
    return JSONObject()
      .putNullable("control_base_url", controlBaseUrl)
      .putNullable("auth_token", authToken)
      .putNullable("media_base_url", mediaBaseUrl)
      .putNullable("media_auth_token", mediaAuthToken)
      .putNullable("account_id", accountId)
      .putNullable("install_id", installId)
      .putNullable("control_device_id", controlDeviceId)
      .putNullable("media_device_id", mediaDeviceId)
      .put("relay_urls", JSONArray(relayUrls))
      .put("relay_urls_explicitly_configured", relayUrlsExplicitlyConfigured)
      .putNullable("backend_mode", backendMode)
      .putNullable("disable_system_proxy", disableSystemProxy)
  }

  companion object {
    /**
     * With claimTokenOnly set, only control_base_url is read; every other field becomes null, an
     * empty list or false, so tokens and ids in the URI are ignored.
     */
    fun fromUri(uri: Uri, claimTokenOnly: Boolean = false): LucyRuntimeBootstrap {
      // relayUrlsExplicitlyConfigured tests the raw parameter with getQueryParameter, so an empty
      // relay_urls value still counts as explicitly set while the parsed list is empty.
      return LucyRuntimeBootstrap(
        controlBaseUrl = uri.queryParam("control_base_url"),
        authToken = if (claimTokenOnly) null else uri.queryParam("auth_token"),
        mediaBaseUrl = if (claimTokenOnly) null else uri.queryParam("media_base_url"),
        mediaAuthToken = if (claimTokenOnly) null else uri.queryParam("media_auth_token"),
        accountId = if (claimTokenOnly) null else uri.queryParam("account_id"),
        installId = if (claimTokenOnly) null else uri.queryParam("install_id"),
        controlDeviceId = if (claimTokenOnly) null else uri.queryParam("control_device_id"),
        mediaDeviceId = if (claimTokenOnly) null else uri.queryParam("media_device_id"),
        relayUrls = if (claimTokenOnly) emptyList() else parseRelayUrls(uri.queryParam("relay_urls")),
        relayUrlsExplicitlyConfigured = !claimTokenOnly && uri.getQueryParameter("relay_urls") != null,
        backendMode = if (claimTokenOnly) null else uri.queryParam("backend_mode"),
        disableSystemProxy = if (claimTokenOnly) null else uri.queryParam("disable_system_proxy")?.isTruthy(),
      )
    }

    /**
     * Declared to throw JSONException, with errors labelled by the connection-config context. A
     * payload without relay_urls_explicitly_configured treats its relay list as explicitly
     * configured, because the default is true.
     */
    @Throws(JSONException::class)
    fun fromJson(payload: JSONObject): LucyRuntimeBootstrap {
      return LucyRuntimeBootstrap(
        controlBaseUrl = payload.optStringStrictOrNull("control_base_url", "设备连接配置"),
        authToken = payload.optStringStrictOrNull("auth_token", "设备连接配置"),
        mediaBaseUrl = payload.optStringStrictOrNull("media_base_url", "设备连接配置"),
        mediaAuthToken = payload.optStringStrictOrNull("media_auth_token", "设备连接配置"),
        accountId = payload.optStringStrictOrNull("account_id", "设备连接配置"),
        installId = payload.optStringStrictOrNull("install_id", "设备连接配置"),
        controlDeviceId = payload.optStringStrictOrNull("control_device_id", "设备连接配置"),
        mediaDeviceId = payload.optStringStrictOrNull("media_device_id", "设备连接配置"),
        relayUrls = payload.optJSONArrayStrictOrNull(
          "relay_urls",
          "设备连接配置",
        ).toStringList("设备连接配置 relay_urls"),
        relayUrlsExplicitlyConfigured = payload
          .optOptionalBooleanStrict(
            "relay_urls_explicitly_configured",
            defaultValue = true,
            context = "设备连接配置",
          ),
        backendMode = payload.optStringStrictOrNull("backend_mode", "设备连接配置"),
        disableSystemProxy = payload.optBooleanOrNull("disable_system_proxy", "设备连接配置"),
      )
    }

    /**
     * Splits on commas, trims each entry and drops blanks: " a, ,b " gives [a, b], and null gives
     * an empty list.
     */
    private fun parseRelayUrls(raw: String?): List<String> {
      return raw
        ?.split(',')
        ?.map { it.trim() }
        ?.filter { it.isNotBlank() }
        .orEmpty()
    }
  }
}
