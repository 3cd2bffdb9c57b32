/*
 * Copies a cached file into a chosen output document and returns the number of bytes copied.
 */
package run.lucy.app

import android.net.Uri

import java.io.File
import java.io.FileInputStream
import java.io.IOException

internal class ExportDeviceMediaCopy(
    private val activity: MainActivity,
    private val outputUri: Uri,
    private val cacheFile: File,
) {
    fun copyToOutput(): Long {
        val activityState = activity
        val resolver = activityState.contentResolver
        // A null output stream becomes an IOException prompting a new folder choice.
        return resolver.openOutputStream(outputUri)?.use { output ->
            FileInputStream(cacheFile).use { input ->
                input.copyTo(output)
            }
        } ?: throw IOException("无法写入选择的文件夹，请重新选择。")
    }
}
