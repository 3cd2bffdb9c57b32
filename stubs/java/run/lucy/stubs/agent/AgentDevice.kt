/*
 * Stand-in for the device's system side (not the real device): device.info from the machine it runs
 * on (OS, CPU, memory, disk of its folder, network interfaces), software update check/apply on its
 * own version state, an app list with lifecycle operations and delete, the data-plane speed test,
 * Hermes privileges and the remote-terminal switch.
 */
package run.lucy.stubs.agent

import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class AgentDevice(private val agent: DeviceAgentStandIn) {
    private val startedAtMs = System.currentTimeMillis()
    private var currentVersion = "1.4.0"
    private var buildNumber = 140
    private val availableVersion get() = if (currentVersion == "1.4.0") "1.5.0" else null
    private var privilegesEnabled = false
    var terminalEnabled = true
        private set

    private class App(val appId: String, val displayName: String, var state: String, val builtIn: Boolean, var lastOperation: String? = null)

    private val apps = linkedMapOf(
        "app.hermes" to App("app.hermes", "Hermes 智能体", "running", true),
        "app.terminal" to App("app.terminal", "远程终端", "running", true),
        "app.updater" to App("app.updater", "系统更新", "running", true),
        "app.clock" to App("app.clock", "时钟", "stopped", false),
    )

    fun handle(request: JSONObject): JSONObject {
        val payload = request.optJSONObject("payload") ?: JSONObject()
        return synchronized(this) {
            when (request.text("kind")) {
                "device.info" -> DeviceAgentStandIn.okEnvelope(request, info())
                "device.update.check" -> DeviceAgentStandIn.okEnvelope(request, updateCheck())
                "device.update.apply" -> {
                    val target = availableVersion
                    if (target != null) {
                        currentVersion = target
                        buildNumber += 10
                    }
                    DeviceAgentStandIn.okEnvelope(
                        request,
                        JSONObject().put("accepted", target != null)
                            .put("message", target?.let { "已更新到 $it。" } ?: "已是最新版本 $currentVersion。"),
                    )
                }
                "device.apps.list" -> DeviceAgentStandIn.okEnvelope(
                    request,
                    JSONObject().put("apps", JSONArray(apps.values.map(::appJson))).put("refreshed_at_ms", System.currentTimeMillis()),
                )
                "device.apps.lifecycle", "device.app.delete" -> lifecycle(request, payload)
                "data_plane.speedtest" -> speedTest(request, payload)
                "runtime.hermes_privileges.status.v1" -> DeviceAgentStandIn.okEnvelope(request, privileges())
                "runtime.hermes_privileges.set.v1" -> {
                    if (payload.text("sudo_password").isBlank()) {
                        DeviceAgentStandIn.errorEnvelope(request, "sudo_password_required", "需要设备的管理员密码。")
                    } else {
                        privilegesEnabled = payload.optBoolean("enabled", payload.optBoolean("enable_all_permissions"))
                        DeviceAgentStandIn.okEnvelope(request, privileges())
                    }
                }
                "runtime.terminal_config.set.v1" -> {
                    terminalEnabled = payload.optBoolean("enable_terminal")
                    DeviceAgentStandIn.okEnvelope(request, JSONObject().put("enabled", terminalEnabled))
                }
                else -> DeviceAgentStandIn.errorEnvelope(request, "unknown_kind", "设备不支持 ${request.text("kind")}。")
            }
        }
    }

    private fun info(): JSONObject {
        val runtime = Runtime.getRuntime()
        val os = ManagementFactory.getOperatingSystemMXBean()
        val totalMemory = (os as? com.sun.management.OperatingSystemMXBean)?.totalMemorySize ?: runtime.maxMemory()
        val freeMemory = (os as? com.sun.management.OperatingSystemMXBean)?.freeMemorySize ?: runtime.freeMemory()
        val load = os.systemLoadAverage
        return JSONObject()
            .put("software_version", currentVersion)
            .put("software_build_number", buildNumber.toString())
            .put("release_path", "stable")
            .put("version_format", "semver")
            .put("refreshed_at_ms", System.currentTimeMillis())
            .put(
                "runtime",
                JSONObject()
                    .put(
                        "system",
                        JSONObject()
                            .put("os_name", System.getProperty("os.name"))
                            .put("os_version", System.getProperty("os.version"))
                            .put("kernel_name", System.getProperty("os.name"))
                            .put("kernel_release", System.getProperty("os.version"))
                            .put("host_name", runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost"))
                            .put("architecture", System.getProperty("os.arch")),
                    )
                    .put(
                        "hardware",
                        JSONObject()
                            .put("model_name", "Lucy stand-in device")
                            .put("cpu_cores", runtime.availableProcessors())
                            .put("total_memory_bytes", totalMemory),
                    )
                    .put(
                        "resources",
                        JSONObject()
                            .apply { if (load >= 0) put("load_average_1m", load) }
                            .put("memory_total_bytes", totalMemory)
                            .put("memory_available_bytes", freeMemory)
                            .put("disk_total_bytes", agent.root.totalSpace)
                            .put("disk_available_bytes", agent.root.usableSpace)
                            .put("uptime_seconds", (System.currentTimeMillis() - startedAtMs) / 1000),
                    )
                    .put("network", network())
                    .put("updater", updater())
                    .put("distribution", JSONObject().put("name", "Lucy OS（替身）").put("update_strategy", "package")),
            )
    }

    private fun network(): JSONObject {
        val interfaces = JSONArray()
        val lan = JSONArray()
        runCatching { NetworkInterface.getNetworkInterfaces().toList() }.getOrDefault(emptyList()).filter { it.isUp }.forEach { nic ->
            val v4 = nic.inetAddresses.toList().filter { it.address.size == 4 }.map { it.hostAddress }
            val v6 = nic.inetAddresses.toList().filter { it.address.size == 16 }.map { it.hostAddress.substringBefore('%') }
            if (!nic.isLoopback) v4.forEach(lan::put)
            interfaces.put(
                JSONObject().put("name", nic.name).put("kind", if (nic.isLoopback) "loopback" else "ethernet")
                    .put("ipv4_addresses", JSONArray(v4)).put("ipv6_addresses", JSONArray(v6))
                    .put("is_loopback", nic.isLoopback).put("is_default_route", false),
            )
        }
        return JSONObject().put("interfaces", interfaces).put("lan_addresses", lan)
    }

    private fun updater(): JSONObject = JSONObject()
        .put("status", if (availableVersion != null) "update_available" else "up_to_date")
        .put("current_version", currentVersion)
        .put("channel", "stable")
        .apply { availableVersion?.let { put("available_version", it) } }

    private fun updateCheck(): JSONObject = JSONObject()
        .put("software_version", currentVersion)
        .put("software_build_number", buildNumber.toString())
        .put("release_path", "stable")
        .put("version_format", "semver")
        .put("updater", updater())
        .put("checked_at_ms", System.currentTimeMillis())

    private fun appJson(app: App): JSONObject {
        val operations = when (app.state) {
            "running" -> listOf("stop", "health_check") + if (app.builtIn) emptyList() else listOf("uninstall")
            "stopped" -> listOf("start", "health_check") + if (app.builtIn) emptyList() else listOf("uninstall")
            else -> listOf("install")
        }
        return JSONObject()
            .put("package_id", "lucy.${app.appId}")
            .put("package_version", currentVersion)
            .put("app_id", app.appId)
            .put("display_name", app.displayName)
            .put("state", app.state)
            .put("manifest_path", if (app.builtIn) "built-in" else "/opt/lucy/apps/${app.appId}/manifest.json")
            .put("source", if (app.builtIn) "built_in" else "external_package")
            .put("available_operations", JSONArray(operations.map { JSONObject().put("operation", it) }))
            .put(
                "health",
                JSONObject().put("status", if (app.state == "running") "healthy" else "stopped")
                    .put("message", if (app.state == "running") "运行正常" else "未运行")
                    .put("checked_at_ms", System.currentTimeMillis()),
            )
            .apply { app.lastOperation?.let { put("last_operation", it) } }
            .put("updated_at_ms", System.currentTimeMillis())
    }

    private fun lifecycle(request: JSONObject, payload: JSONObject): JSONObject {
        val appId = payload.text("app_id")
        val app = apps[appId] ?: return DeviceAgentStandIn.errorEnvelope(request, "app_not_found", "设备上没有应用 $appId。")
        val operation = if (request.text("kind") == "device.app.delete") "uninstall" else payload.text("operation")
        if (operation == "uninstall" && app.builtIn) {
            return DeviceAgentStandIn.errorEnvelope(request, "built_in_app", "内置应用不能删除。")
        }
        val message = when (operation) {
            "start" -> { app.state = "running"; "已启动 ${app.displayName}。" }
            "stop" -> { app.state = "stopped"; "已停止 ${app.displayName}。" }
            "install", "upgrade" -> { app.state = "running"; "已安装 ${app.displayName}。" }
            "uninstall" -> { apps.remove(appId); app.state = "uninstalled"; "已删除 ${app.displayName}。" }
            "health_check", "discover" -> "${app.displayName} 状态：${app.state}。"
            else -> return DeviceAgentStandIn.errorEnvelope(request, "unknown_operation", "不支持的操作 $operation。")
        }
        app.lastOperation = operation
        return DeviceAgentStandIn.okEnvelope(
            request,
            JSONObject()
                .put("app_id", appId)
                .put("operation", operation)
                .put("status", app.state)
                .put("message", message)
                .put("ok", true)
                .put("record", appJson(app)),
        )
    }

    private fun speedTest(request: JSONObject, payload: JSONObject): JSONObject {
        val uploadBytes = payload.optLong("upload_bytes")
        val received = payload.text("upload_payload_base64").takeIf { it.isNotEmpty() }
            ?.let { Base64.getDecoder().decode(it).size.toLong() } ?: 0L
        if (received != uploadBytes) {
            return DeviceAgentStandIn.errorEnvelope(request, "size_mismatch", "上传字节数与声明不符。")
        }
        val downloadBytes = payload.optInt("download_bytes").coerceIn(0, 8 * 1024 * 1024)
        val download = ByteArray(downloadBytes) { index -> (index * 7 + 3).toByte() }
        return DeviceAgentStandIn.okEnvelope(
            request,
            JSONObject().put("upload_bytes", received).put("download_bytes", downloadBytes)
                .put("download_payload_base64", Base64.getEncoder().encodeToString(download)),
        )
    }

    private fun privileges(): JSONObject = JSONObject()
        .put("enabled", privilegesEnabled)
        .put("app_id", "app.hermes")
        .put("approved_grants", JSONArray(if (privilegesEnabled) listOf("cap.terminal", "cap.files") else emptyList()))
        .put("required_grants", JSONArray(listOf("cap.terminal", "cap.files")))
        .put("updated_at_ms", System.currentTimeMillis())
}
