/*
 * Holds the parameters for opening a remote terminal and turns them into snake_case JSON.
 */
package run.lucy.app

import org.json.JSONObject

data class RemoteTerminalOpenRequest(
    val shell: String? = null,
    val workingDirectory: String? = null,
    val size: RemoteTerminalSize,
    val environment: Map<String, String> = emptyMap(),
) {
    fun toJson(): JSONObject {
        val environmentJson = JSONObject()
        environment.forEach { (key, value) ->
            environmentJson.put(key, value)
        }
        // A null shell or working directory is written as an explicit JSON null, not left out, so
        // both keys are always present.
        return JSONObject()
            .putNullableLocal("shell", shell)
            .putNullableLocal("working_directory", workingDirectory)
            .put("size", size.toJson())
            .put("environment", environmentJson)
    }
}
