/*
 * Stand-in for the device's media library (not the real device): a real folder of files under the
 * agent's temp folder. Managed folders are sub-folders ("Lucy" is the default one), the index is a
 * scan of them, uploads go through begin / LMB1 chunks / commit with their checksum checked,
 * downloads are LMB1 range reads answered with LMR1 frames, thumbnails are scaled with ImageIO,
 * and deletes remove the file. Both request generations the clients send are answered
 * (media.list_assets + media.*.v2 and media.assets.list.v1 / media.asset.*.v1).
 */
package run.lucy.stubs.agent

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.URLConnection
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class AgentMedia(private val agent: DeviceAgentStandIn, private val root: File) {
    private class Asset(val id: String, val file: File, val storageMode: String, val createdAtMs: Long, val displayName: String, val kind: String, val mime: String)
    private class Upload(val id: String, val assetId: String, val part: File, val sizeBytes: Long, val sha256: String, val displayName: String, val kind: String, val mime: String, val storageMode: String)

    private val chatFolder = File(root, ".chat").apply { mkdirs() }
    private val uploadFolder = File(root, ".uploads").apply { mkdirs() }
    private val defaultRoot = File(root, "Lucy").apply { mkdirs() }
    private val roots = linkedSetOf(defaultRoot.canonicalFile)
    private val assets = linkedMapOf<String, Asset>()
    private val uploads = mutableMapOf<String, Upload>()

    init {
        refreshIndex()
    }

    // ---- JSON kinds ---------------------------------------------------------------------------

    fun handleJson(request: JSONObject): JSONObject = synchronized(this) {
        val payload = request.optJSONObject("payload") ?: JSONObject()
        val ok = { body: JSONObject -> DeviceAgentStandIn.okEnvelope(request, body) }
        val fail = { code: String, message: String -> DeviceAgentStandIn.errorEnvelope(request, code, message) }
        when (request.text("kind")) {
            "media.list_assets" -> {
                val start = payload.text("cursor").toIntOrNull() ?: 0
                val limit = payload.optInt("limit", 100).coerceIn(1, 500)
                val all = assets.values.toList()
                val page = all.drop(start).take(limit)
                ok(JSONObject().put("assets", JSONArray(page.map(::assetJson))).apply {
                    if (start + page.size < all.size) put("next_cursor", (start + page.size).toString())
                })
            }
            "media.assets.list.v1" -> ok(JSONObject().put("items", JSONArray(assets.values.map(::assetJson))))
            "media.asset.get_content.v1" -> {
                val asset = assets[payload.text("asset_id")] ?: return@synchronized fail("asset_not_found", "设备上没有这个媒体文件。")
                val (bytes, mime, size) = rendition(asset, payload.text("rendition"), payload.optLong("max_bytes", 256 * 1024))
                    ?: return@synchronized fail("too_large", "媒体文件超过预览大小。")
                ok(
                    JSONObject().put("asset_id", asset.id).put("mime", mime).put("byte_size", bytes.size)
                        .put("width", size.first).put("height", size.second).put("truncated", false)
                        .put("data_uri", "data:$mime;base64," + Base64.getEncoder().encodeToString(bytes)),
                )
            }
            "media.asset.delete.v1", "media.delete_asset.v2" -> {
                val id = payload.text("asset_id")
                val asset = assets.remove(id) ?: return@synchronized fail("asset_not_found", "设备上没有这个媒体文件。")
                asset.file.delete()
                ok(JSONObject().put("asset_id", id).put("deleted", true))
            }
            "media.get_playback_plan.v2" -> {
                val asset = assets[payload.text("asset_id")] ?: return@synchronized fail("asset_not_found", "设备上没有这个媒体文件。")
                ok(JSONObject().put("asset_id", asset.id).put("mode", "direct").put("direct_mime_type", asset.mime))
            }
            "media.library_roots.list.v1" -> ok(rootsJson())
            "media.library_roots.add.v1", "media.library_roots.remove.v1" -> {
                val folder = resolveRoot(payload.text("path")) ?: return@synchronized fail("invalid_path", "文件夹路径必须在设备媒体目录内。")
                if (request.text("kind").endsWith("add.v1")) {
                    folder.mkdirs()
                    roots += folder
                } else {
                    if (folder == defaultRoot.canonicalFile) return@synchronized fail("default_root", "默认文件夹不能移除。")
                    if (!roots.remove(folder)) return@synchronized fail("not_managed", "这个文件夹不在管理列表中。")
                }
                refreshIndex()
                ok(rootsJson())
            }
            "media.library_index.refresh.v1" -> ok(JSONObject().put("indexed_changes", refreshIndex()))
            "media.upload.begin.v2" -> beginUpload(request, payload)
            "media.upload.commit.v2" -> commitUpload(request, payload)
            else -> fail("unknown_kind", "设备不支持 ${request.text("kind")}。")
        }
    }

    private fun beginUpload(request: JSONObject, payload: JSONObject): JSONObject {
        val sha = payload.text("sha256").lowercase()
        val size = payload.optLong("size_bytes", -1)
        if (size < 0 || sha.length != 64) return DeviceAgentStandIn.errorEnvelope(request, "invalid_upload", "上传请求缺少大小或校验值。")
        val storageMode = payload.text("storage_mode").ifBlank { "chat_temporary" }
        assets.values.firstOrNull { it.file.length() == size && it.storageMode == storageMode && sha256(it.file) == sha }?.let { existing ->
            return DeviceAgentStandIn.okEnvelope(
                request,
                JSONObject().put("session", JSONObject().put("asset_id", existing.id).put("already_exists", true))
                    .put("asset", assetJson(existing)).put("absolute_path", existing.file.absolutePath),
            )
        }
        val upload = uploads.values.firstOrNull { it.sha256 == sha && it.sizeBytes == size && it.storageMode == storageMode }
            ?: Upload(
                id = "upload-${UUID.randomUUID()}",
                assetId = "asset-${UUID.randomUUID()}",
                part = File(uploadFolder, "${UUID.randomUUID()}.part").apply { createNewFile() },
                sizeBytes = size,
                sha256 = sha,
                displayName = File(payload.text("display_name").ifBlank { "upload.bin" }).name,
                kind = payload.text("kind").ifBlank { "file" },
                mime = payload.text("mime_type").ifBlank { "application/octet-stream" },
                storageMode = storageMode,
            ).also { uploads[it.id] = it }
        val pending = JSONObject().put("asset_id", upload.assetId).put("display_name", upload.displayName)
            .put("kind", upload.kind).put("mime_type", upload.mime).put("size_bytes", upload.sizeBytes)
        return DeviceAgentStandIn.okEnvelope(
            request,
            JSONObject().put(
                "session",
                JSONObject().put("asset_id", upload.assetId).put("upload_id", upload.id).put("already_exists", false)
                    .put("received_bytes", upload.part.length()),
            ).put("asset", pending),
        )
    }

    private fun commitUpload(request: JSONObject, payload: JSONObject): JSONObject {
        val upload = uploads[payload.text("upload_id")]
            ?: return DeviceAgentStandIn.errorEnvelope(request, "upload_not_found", "上传会话不存在。")
        if (upload.part.length() != upload.sizeBytes || sha256(upload.part) != upload.sha256) {
            return DeviceAgentStandIn.errorEnvelope(request, "checksum_mismatch", "上传内容与校验值不符。")
        }
        val folder = if (upload.storageMode == "nas_library") defaultRoot else chatFolder
        var target = File(folder, upload.displayName)
        var counter = 1
        while (target.exists()) {
            target = File(folder, "${upload.displayName.substringBeforeLast('.')}-${counter++}" +
                upload.displayName.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" })
        }
        upload.part.renameTo(target)
        uploads.remove(upload.id)
        val asset = Asset(upload.assetId, target, upload.storageMode, System.currentTimeMillis(), target.name, upload.kind, upload.mime)
        assets[asset.id] = asset
        return DeviceAgentStandIn.okEnvelope(request, JSONObject().put("asset", assetJson(asset)).put("absolute_path", target.absolutePath))
    }

    // ---- LMB1 binary kinds --------------------------------------------------------------------

    fun handleBinary(frame: ByteArray, sink: DeviceAgentStandIn.FrameSink) {
        val headerLength = ((frame[4].toInt() and 0xff) shl 24) or ((frame[5].toInt() and 0xff) shl 16) or
            ((frame[6].toInt() and 0xff) shl 8) or (frame[7].toInt() and 0xff)
        if (headerLength < 0 || 8 + headerLength > frame.size) {
            sink.frame(binary(JSONObject().put("ok", false).put("error_code", "bad_frame"), ByteArray(0)))
            return
        }
        val header = JSONObject(String(frame, 8, headerLength, Charsets.UTF_8))
        val body = frame.copyOfRange(8 + headerLength, frame.size)
        val (responseHeader, responseBody) = synchronized(this) { binaryAnswer(header, body) }
        sink.frame(binary(responseHeader.put("request_id", header.text("request_id")).put("kind", header.text("kind")), responseBody))
    }

    private fun binaryAnswer(header: JSONObject, body: ByteArray): Pair<JSONObject, ByteArray> {
        fun fail(code: String, message: String) = JSONObject().put("ok", false).put("error_code", code).put("error_message", message) to ByteArray(0)
        return when (header.text("kind")) {
            "media.upload.chunk.v2" -> {
                val upload = uploads[header.text("upload_id")] ?: return fail("invalid_upload", "上传会话不存在。")
                if (upload.assetId != header.text("asset_id")) return fail("invalid_upload", "上传会话与媒体不符。")
                val offset = header.optLong("offset", -1)
                if (offset != upload.part.length() || offset + body.size > upload.sizeBytes || header.optInt("chunk_len", body.size) != body.size) {
                    return fail("invalid_range", "分块位置与设备已收到的字节数不符。")
                }
                upload.part.appendBytes(body)
                val ack = JSONObject().put("upload_id", upload.id).put("asset_id", upload.assetId).put("received_bytes", upload.part.length())
                JSONObject().put("ok", true).put("upload_id", upload.id).put("asset_id", upload.assetId) to ack.toString().toByteArray(Charsets.UTF_8)
            }
            "media.read_asset_range.v2" -> {
                val asset = assets[header.text("asset_id")] ?: return fail("asset_not_found", "设备上没有这个媒体文件。")
                val size = asset.file.length()
                val offset = header.optLong("offset", -1)
                val length = header.optLong("length", 0)
                if (offset < 0 || length <= 0 || offset > size) return fail("invalid_range", "读取范围超出文件。")
                val count = minOf(length, size - offset, 8L * 1024 * 1024).toInt()
                val chunk = ByteArray(count)
                RandomAccessFile(asset.file, "r").use { file -> file.seek(offset); file.readFully(chunk) }
                JSONObject().put("ok", true).put("asset_id", asset.id).put("offset", offset).put("length", count)
                    .put("size_bytes", size).put("eof", offset + count >= size)
                    .put("display_name", asset.displayName).put("mime_type", asset.mime) to chunk
            }
            "media.get_asset_content.v2" -> {
                val asset = assets[header.text("asset_id")] ?: return fail("asset_not_found", "设备上没有这个媒体文件。")
                val (bytes, mime, _) = rendition(asset, header.text("rendition"), header.optLong("max_bytes", 256 * 1024))
                    ?: return fail("too_large", "媒体文件超过预览大小。")
                JSONObject().put("ok", true).put("asset_id", asset.id).put("display_name", asset.displayName)
                    .put("mime_type", mime).put("size_bytes", bytes.size) to bytes
            }
            else -> fail("unknown_kind", "设备不支持 ${header.text("kind")}。")
        }
    }

    private fun binary(header: JSONObject, body: ByteArray): ByteArray {
        val headerBytes = header.toString().toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream(8 + headerBytes.size + body.size)
        out.write("LMR1".toByteArray(Charsets.US_ASCII))
        val n = headerBytes.size
        out.write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
        out.write(headerBytes)
        out.write(body)
        return out.toByteArray()
    }

    // ---- library state ------------------------------------------------------------------------

    /** Rescans the managed folders; returns how many assets were added or dropped. */
    private fun refreshIndex(): Int {
        var changes = 0
        val onDisk = roots.flatMap { folder -> folder.walkTopDown().filter { it.isFile && !it.name.startsWith(".") }.toList() }
            .map { it.canonicalFile }.toSet()
        val known = assets.values.filter { it.storageMode == "nas_library" }
        known.filter { it.file.canonicalFile !in onDisk }.forEach { assets.remove(it.id); changes++ }
        val indexed = assets.values.map { it.file.canonicalFile }.toSet()
        onDisk.filter { it !in indexed }.forEach { file ->
            val id = "asset-" + sha256(file.absolutePath.toByteArray()).take(24)
            val mime = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            assets[id] = Asset(id, file, "nas_library", file.lastModified(), file.name, kindOf(mime), mime)
            changes++
        }
        return changes
    }

    private fun kindOf(mime: String) = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "file"
    }

    private fun assetJson(asset: Asset): JSONObject = JSONObject()
        .put("asset_id", asset.id)
        .put("device_id", agent.deviceId)
        .put("display_name", asset.displayName)
        .put("kind", asset.kind)
        .put("mime_type", asset.mime)
        .put("size_bytes", asset.file.length())
        .put("storage_mode", asset.storageMode)
        .put("created_at_ms", asset.createdAtMs.coerceAtLeast(0))

    private fun rootsJson(): JSONObject = JSONObject().put(
        "roots",
        JSONArray(
            roots.map { folder ->
                val isDefault = folder == defaultRoot.canonicalFile
                JSONObject().put("path", folder.absolutePath).put("relative_path", folder.relativeTo(root.canonicalFile).path)
                    .put("is_default", isDefault).put("can_remove", !isDefault)
            },
        ),
    )

    private fun resolveRoot(path: String): File? {
        val trimmed = path.trim().ifEmpty { return null }
        val candidate = (if (File(trimmed).isAbsolute) File(trimmed) else File(root, trimmed)).canonicalFile
        val base = root.canonicalFile
        return candidate.takeIf { it != base && it.path.startsWith(base.path + File.separator) && !it.name.startsWith(".") }
    }

    /** The requested rendition: a scaled JPEG for "grid"/"thumbnail" images, else the original bytes. */
    private fun rendition(asset: Asset, rendition: String, maxBytes: Long): Triple<ByteArray, String, Pair<Int, Int>>? {
        val image: BufferedImage? = if (asset.kind == "image") runCatching { ImageIO.read(asset.file) }.getOrNull() else null
        if (image != null && rendition != "original") {
            val edge = if (rendition == "preview") 1024 else 256
            val scale = minOf(1.0, edge.toDouble() / maxOf(image.width, image.height))
            val width = maxOf(1, (image.width * scale).toInt())
            val height = maxOf(1, (image.height * scale).toInt())
            val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            scaled.createGraphics().apply { drawImage(image, 0, 0, width, height, null); dispose() }
            val out = ByteArrayOutputStream()
            ImageIO.write(scaled, "jpg", out)
            if (out.size() <= maxBytes) return Triple(out.toByteArray(), "image/jpeg", width to height)
        }
        if (asset.file.length() > maxBytes) return null
        return Triple(asset.file.readBytes(), asset.mime, (image?.width ?: 0) to (image?.height ?: 0))
    }

    private fun sha256(file: File): String = file.inputStream().use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
