package run.lucy.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.IOException

/**
 * Cancels both jobs before clearing state so neither can write results back afterwards; selection
 * falls back to Feishu and counters reset to 0.
 */
fun MainActivity.clearPlatformProvisioningRuntimeState() {
    platformProvisioningJob?.cancel()
    platformProvisioningJob = null
    weixinPlatformQrPollingJob?.cancel()
    weixinPlatformQrPollingJob = null
    hermesPlatformWeixinQrLogin = null
    observedHermesPlatformConfigs = emptyMap()
    selectedHermesPlatform = HermesPlatformKind.Feishu
    platformProvisioningSuccessVersion = 0
    platformProvisioningLastSucceededPlatform = null
    hasUserSelectedHermesPlatform = false
    platformProvisioningStatusMessage = null
    platformProvisioningStatusIsError = false
    platformProvisioningBusy = false
}

fun MainActivity.requestWeixinPlatformQrLoginFromDeviceSheet(values: Map<String, String>) {
    configureHermesPlatformFromDeviceSheet(
        HermesPlatformProvisioningRequest(
            platform = HermesPlatformKind.Weixin,
            mode = HermesPlatformProvisioningMode.QrLogin,
            values = values
                .mapValues { (_, value) -> value.trim() }
                .filterValues { value -> value.isNotEmpty() },
            pollQrStatus = false
        )
    )
}

fun MainActivity.checkWeixinPlatformQrStatusFromDeviceSheet() {
    val qrLogin = hermesPlatformWeixinQrLogin
    // Status polling needs the qrcode from an earlier QrLogin request; a missing or blank one
    // stops here instead of sending an empty query.
    val qrcode = qrLogin?.qrcode?.takeIf { value -> value.isNotBlank() }
    if (qrcode == null) {
        showDeviceUnavailableMessage("请先获取微信登录二维码。")
        return
    }
    configureHermesPlatformFromDeviceSheet(
        HermesPlatformProvisioningRequest(
            platform = HermesPlatformKind.Weixin,
            mode = HermesPlatformProvisioningMode.QrStatus,
            values = mapOf(
                "qrcode" to qrcode,
                "baseURL" to qrLogin.baseUrl.orEmpty()
            ).filterValues { value -> value.isNotBlank() },
            pollQrStatus = true
        )
    )
}

fun MainActivity.copyWeixinPlatformQrDataFromDeviceSheet() {
    val payload = hermesPlatformWeixinQrLogin?.scannablePayload?.takeIf { value -> value.isNotBlank() }
    if (payload == null) {
        showDeviceUnavailableMessage("当前没有可复制的微信扫码数据。")
        return
    }

    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("微信 iLink Bot 扫码数据", payload))
    Toast.makeText(this, "已复制微信扫码数据。", Toast.LENGTH_SHORT).show()
}

fun MainActivity.shareWeixinPlatformQrFromDeviceSheet() {
    val payload = hermesPlatformWeixinQrLogin?.scannablePayload?.takeIf { it.isNotBlank() }
    if (payload == null) {
        showDeviceUnavailableMessage("当前没有可分享的微信二维码。")
        return
    }
    runCatching {
        val qrFile = writeWeixinPlatformQrBitmapToCache(payload)
        val qrUri: Uri = FileProvider.getUriForFile(
            this@shareWeixinPlatformQrFromDeviceSheet,
            "${packageName}.fileprovider",
            qrFile
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, qrUri)
            putExtra(Intent.EXTRA_TEXT, payload)
            // Without the read grant the receiving app cannot open the FileProvider URI; the
            // payload also goes as text for targets that ignore the image.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, "分享微信 iLink Bot 二维码"))
    }.onFailure { throwable ->
        showDeviceUnavailableMessage(throwable.message?.takeIf { it.isNotBlank() } ?: "微信二维码分享失败。")
    }
}

fun MainActivity.saveWeixinPlatformQrToPhotoLibraryFromDeviceSheet() {
    val payload = hermesPlatformWeixinQrLogin?.scannablePayload?.takeIf { it.isNotBlank() }
    if (payload == null) {
        showDeviceUnavailableMessage("当前没有可保存的微信二维码。")
        return
    }
    // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY are only available from API 29 (Q), so
    // older systems stop here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        showDeviceUnavailableMessage("当前系统版本不支持直接保存到手机相册。")
        return
    }
    runCatching {
        val qrBitmap = renderPlatformQrBitmap(payload)
        // The entry stays pending (hidden) until the image has been fully written.
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "lucy-weixin-ilink-qr-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Lucy")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val imageUri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: throw IOException("无法写入手机相册，请稍后重试。")
        try {
            contentResolver.openOutputStream(imageUri)?.use { outputStream ->
                if (!qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                    throw IOException("二维码图片编码失败。")
                }
            } ?: throw IOException("无法写入手机相册，请稍后重试。")
            // Reuses the same ContentValues to flip only IS_PENDING to 0, which makes the finished
            // image visible in the gallery.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            contentResolver.update(imageUri, values, null, null)
        } catch (throwable: Throwable) {
            // Removes the pending row if encoding, opening or publishing fails, so no empty,
            // hidden entry is left behind; a failed delete is ignored so the original error is the
            // one reported.
            runCatching { contentResolver.delete(imageUri, null, null) }
            throw throwable
        }
        Toast.makeText(this, "已保存到手机相册。", Toast.LENGTH_SHORT).show()
    }.onFailure { throwable ->
        showDeviceUnavailableMessage(throwable.message?.takeIf { it.isNotBlank() } ?: "微信二维码保存失败。")
    }
}

fun MainActivity.saveHermesPlatformConfigurationFromDeviceSheet(
    platform: HermesPlatformKind,
    values: Map<String, String>
) {
    configureHermesPlatformFromDeviceSheet(
        HermesPlatformProvisioningRequest(
            platform = platform,
            mode = HermesPlatformProvisioningMode.Configure,
            values = values
                .mapValues { (_, value) -> value.trim() }
                .filterValues { value -> value.isNotEmpty() }
        )
    )
}

fun MainActivity.disconnectHermesPlatformFromDeviceSheet(platform: HermesPlatformKind) {
    configureHermesPlatformFromDeviceSheet(
        HermesPlatformProvisioningRequest(
            platform = platform,
            mode = HermesPlatformProvisioningMode.Disconnect,
            values = if (platform == HermesPlatformKind.Weixin) {
                // Weixin disconnect sends the observed account id when one is known; with none,
                // the map is empty, the same as other platforms.
                mapOf(
                    "WEIXIN_ACCOUNT_ID" to observedHermesPlatformConfigs[platform]
                        ?.fields
                        ?.get("WEIXIN_ACCOUNT_ID")
                        ?.value
                        .orEmpty()
                ).filterValues { value -> value.isNotBlank() }
            } else {
                emptyMap()
            }
        )
    )
}
