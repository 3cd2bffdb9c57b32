/*
 * Holds a remote terminal's column and row counts and converts them to and from JSON.
 */
package run.lucy.app

import org.json.JSONObject

data class RemoteTerminalSize(
    val columns: Int,
    val rows: Int
) {
    /**
     * Clamps values while writing, so 0 columns becomes 2 and 0 rows becomes 1.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("columns", columns.coerceAtLeast(2))
        .put("rows", rows.coerceAtLeast(1))

    companion object {
        fun fromJson(payload: JSONObject): RemoteTerminalSize = RemoteTerminalSize(
            columns = payload.requiredPositiveInt("columns", "远程终端尺寸"),
            rows = payload.requiredPositiveInt("rows", "远程终端尺寸")
        )
    }
}
