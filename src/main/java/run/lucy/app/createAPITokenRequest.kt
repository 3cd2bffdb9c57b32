/*
 * Posts a token name to /v1/api_token with the caller's authorization header and parses the reply
 * into a CephalonAPIToken.
 */
package run.lucy.app

import org.json.JSONObject

internal suspend fun CephalonClient.createAPITokenRequest(
    name: String,
    tokenType: String,
    accessToken: String,
): CephalonAPIToken {
    val body = JSONObject().put("name", name)
    val json = perform("/v1/api_token", "POST", body = body, authorization = "$tokenType $accessToken")
    return parseCephalonAPIToken(json)
}
