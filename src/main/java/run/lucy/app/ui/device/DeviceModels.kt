/*
 * Turns raw device and app records into UI decisions: which artwork target a device gets, whether
 * an app is the terminal helper or Hermes, and whether the helper is running. It also supplies
 * fixed Chinese labels per claim target and per app operation.
 */
package run.lucy.app.ui.device

import java.util.Locale

/**
 * Picks the artwork target for a device from its type and display name.
 * Returns null when neither matches a known kind.
 */
fun deviceArtworkTarget(
    deviceType: String?,
    displayName: String,
): DeviceClaimTarget? {
    // A null type becomes empty, so only the display name can still match, and only in the cloud
    // branch.
    val type = deviceType.orEmpty()
    return when {
        // Branches are tried in order, so a type such as "lucy_npc_pi" resolves to AiNpc, not
        // LucyPi.
        type.equals("nas_npc", ignoreCase = true) ||
            type.equals("lucy_npc", ignoreCase = true) ||
            type.contains("npc", ignoreCase = true) -> DeviceClaimTarget.AiNpc
        // The match can come from either field, e.g. a null type with name "Cephalon X" gives
        // CephalonHermes.
        type.contains("cloud", ignoreCase = true) ||
            displayName.contains("cephalon", ignoreCase = true) ->
            DeviceClaimTarget.CephalonHermes
        // Any type containing "pi" that passed the earlier branches lands here, e.g. "pi4".
        type.equals("lucy_pi5", ignoreCase = true) ||
            type.equals("raspberry_pi", ignoreCase = true) ||
            type.contains("pi", ignoreCase = true) -> DeviceClaimTarget.LucyPi
        else -> null
    }
}

/**
 * Trimming and lowercasing first means " Running " counts; any other value, including empty, is
 * false.
 */
fun DeviceAppRecordState.isTerminalHelperRunning(): Boolean =
    state.trim().lowercase(Locale.US) in setOf(
        "running",
        "started",
        "active",
        "enabled",
    )

fun DeviceAppRecordState.isTerminalHelperApp(): Boolean {
    // An exact id match returns early, before the search text is built.
    if (appId.trim().equals("app.terminal", ignoreCase = true)) return true
    // Fields are joined with spaces, so appId "terminal" plus packageId "helper" still matches
    // "terminal helper".
    val haystack = listOf(appId, packageId, displayName, manifestPath)
        .joinToString(" ")
        .lowercase(Locale.US)
    return haystack.contains("terminal helper") ||
        haystack.contains("terminal.helper") ||
        haystack.contains("terminal-helper") ||
        haystack.contains("terminal_helper") ||
        haystack.contains("lucy-terminal-helper")
}

fun DeviceAppRecordState.isHermesApp(): Boolean =
    appId.trim().equals("app.hermes", ignoreCase = true)

val DeviceClaimTarget.title: String
    get() = when (this) {
        DeviceClaimTarget.LucyPi -> "龙虾派"
        DeviceClaimTarget.AiNpc -> "AI NPC"
        DeviceClaimTarget.CephalonHermes -> "端脑云"
    }

val DeviceClaimTarget.bindingHeroSubtitle: String
    get() = when (this) {
        DeviceClaimTarget.LucyPi -> "通过蓝牙发现龙虾派，完成 Wi\u2011Fi 配网后读取绑定信息。"
        DeviceClaimTarget.AiNpc -> "通过蓝牙发现附近 AI NPC，完成网络确认后绑定到当前账号。"
        DeviceClaimTarget.CephalonHermes -> "云端领养。"
    }

/**
 * Unlike title, LucyPi gets a label here that differs from its name.
 */
val DeviceClaimTarget.kindLabel: String
    get() = when (this) {
        DeviceClaimTarget.LucyPi -> "设备"
        DeviceClaimTarget.AiNpc -> "AI NPC"
        DeviceClaimTarget.CephalonHermes -> "端脑云"
    }

/**
 * Unknown operations fall back to the raw string, e.g. "restart" stays "restart".
 */
fun deviceAppOperationTitle(operation: String): String =
    when (operation) {
        "install" -> "安装"
        "upgrade" -> "升级"
        "start" -> "启动"
        "stop" -> "停止"
        "health_check" -> "健康检查"
        "discover" -> "发现"
        "uninstall" -> "卸载"
        else -> operation
    }
