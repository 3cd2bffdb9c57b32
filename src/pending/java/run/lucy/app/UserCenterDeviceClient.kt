package run.lucy.app

import java.io.IOException
import java.util.Locale

import org.json.JSONObject

/**
 * Fails unless the bootstrap mission id is present and non-blank, so callers can rely on it.
 */
private fun parseCloudAdoptionResponse(payload: JSONObject): LucyCloudAdoptionResponse {
  val response = LucyCloudAdoptionResponse.fromJson(payload)
  val bootstrapMissionId = response.bootstrapMissionId
  if (bootstrapMissionId.isNullOrBlank()) {
    throw IOException("端脑云领养响应缺少引导任务 ID。")
  }
  return response
}

private fun normalizedPathComponent(rawValue: String, fieldName: String, operation: String): String {
  val candidate = rawValue.trim()
  if (candidate.isEmpty()) {
    throw IOException("$operation 缺少$fieldName。")
  }
  // The value goes into a URL path, where a slash, '?' or '#' would change the addressed resource
  // or start a query.
  if (candidate.any { it == '/' || it == '?' || it == '#' }) {
    throw IOException("$operation 的$fieldName不能包含路径或查询分隔符。")
  }
  return candidate
}

/**
 * Builds a log line that reports the owner install id only as present or absent.
 */
private fun describeBindingPayload(payload: LucyCdiBindPayload): String {
  return "cdi=${payload.cdi?.trim()?.takeIf(String::isNotEmpty) ?: "<missing>"}, " +
    "device_type=${payload.deviceType}, " +
    "control_device_id=${payload.controlDeviceId}, " +
    "display_name=${payload.deviceDisplayName}, " +
    "owner_install_id_present=${payload.ownerInstallId.isNullOrBlank().not()}, " +
    "user_center_base_url=${payload.userCenterBaseUrl}"
}

private fun describeBindingRequestBody(body: JSONObject): String {
  val cdi = optStringStrictOrNull(body, "cdi", "User Center 设备绑定请求")?.trim().orEmpty().ifEmpty { "<missing>" }
  val type = optStringStrictOrNull(body, "type", "User Center 设备绑定请求") ?: "<missing>"
  val ownerPresent = optStringStrictOrNull(body, "owner_install_id", "User Center 设备绑定请求")?.isNotBlank() == true
  val installPresent = optStringStrictOrNull(body, "install_id", "User Center 设备绑定请求")?.isNotBlank() == true
  return "cdi=$cdi, type=$type, owner_install_id_present=$ownerPresent, install_id_present=$installPresent"
}

@Throws(IOException::class)
private fun JSONObject.optionalStrictCode(context: String): Int {
  // A missing code counts as success (200). An explicit null or a non-numeric code is an error.
  if (!has("code")) {
    return 200
  }
  if (isNull("code")) {
    throw IOException("$context 响应 code 不是数字")
  }
  return when (val raw = opt("code")) {
    is Number -> raw.toInt()
    is String -> raw.toIntOrNull() ?: throw IOException("$context 响应 code 不是数字")
    else -> throw IOException("$context 响应 code 不是数字")
  }
}

private fun JSONObject.optFlexibleStringOrNull(name: String, context: String): String? {
  if (!has(name) || isNull(name)) {
    return null
  }
  val value = when (val raw = opt(name)) {
    is String -> raw.trim()
    is Number -> raw.toString()
    else -> throw IOException("$context 字段 $name 不是字符串")
  }
  return value.takeIf(String::isNotEmpty)
}

private fun JSONObject.optLongFlexibleOrNull(name: String, context: String): Long? {
  if (!has(name) || isNull(name)) {
    return null
  }
  return when (val raw = opt(name)) {
    is Number -> raw.toLong()
    is String -> raw.trim().toLongOrNull() ?: throw IOException("$context 字段 $name 不是数字")
    else -> throw IOException("$context 字段 $name 不是数字")
  }
}

private fun JSONObject.optIntFlexibleOrNull(name: String, context: String): Int? {
  // Longs outside the Int range wrap rather than fail.
  return optLongFlexibleOrNull(name, context)?.toInt()
}

private fun JSONObject.firstErrorMessage(context: String): String? {
  // Keys are tried in this order, and the first present string wins.
  return listOf("msg", "message", "error", "detail").firstNotNullOfOrNull { key ->
    optStringStrictOrNull(this, key, "$context 响应")
  }
}

private fun String.isTokenExpiredBusinessMessage(): Boolean {
  // Matching runs on lowercased text, so "Token Expired" also counts.
  val normalized = trim().lowercase(Locale.ROOT)
  return normalized.contains("token 失效") ||
    normalized.contains("token失效") ||
    normalized.contains("token expired") ||
    normalized.contains("token invalid") ||
    normalized.contains("invalid token") ||
    normalized.contains("登录已失效") ||
    normalized.contains("登录失效") ||
    normalized.contains("token 过期") ||
    normalized.contains("token过期") ||
    normalized.contains("token 无效") ||
    normalized.contains("无效 token")
}

private fun Throwable.isDuplicateDeviceBindFailure(): Boolean {
  // Auth failures are never treated as duplicate binds, even when their message mentions a
  // conflict.
  if (isUnauthorizedHttpStatus(this)) {
    return false
  }
  // A 409 status alone is enough. Otherwise only IOException messages are inspected.
  if (this is LucyServiceHttpException && statusCode == 409) {
    return true
  }
  if (this !is IOException) {
    return false
  }
  val message = this.message.orEmpty().lowercase(Locale.ROOT)
  if (message.isBlank()) {
    return false
  }
  val duplicateHints = listOf(
    "already bound",
    "already_bound",
    "already exists",
    "duplicate",
    "conflict",
    "已绑定",
    "重复"
  )
  val deviceHints = listOf("device", "bind", "bound", "设备", "绑定")
  // Only a duplicate hint that also refers to the device binding counts.
  return duplicateHints.any(message::contains) && deviceHints.any(message::contains)
}
