package run.lucy.app.ui.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

private val AttachmentCardRadius = 16.dp

@Composable
private fun AttachmentPreviewTile(
    kind: String,
    title: String,
    subtitle: String,
    localPreviewPath: String? = null,
    modifier: Modifier = Modifier,
) {
    // Decoding happens once per kind and path pair rather than on every recomposition. Any other
    // kind, or a null or blank path, gives null and the text layout.
    val imagePreview =
        remember(kind, localPreviewPath) {
            if (kind.equals("image", ignoreCase = true) &&
                !localPreviewPath.isNullOrBlank()
            ) {
                decodeLocalAttachmentPreview(localPreviewPath)
            } else {
                null
            }
        }
    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(AttachmentCardRadius))
                .background(composerAttachmentTileFill(kind))
                .border(1.dp, composerSoftStroke(), RoundedCornerShape(AttachmentCardRadius))
                .then(if (imagePreview == null) Modifier.padding(horizontal = 8.dp, vertical = 9.dp) else Modifier),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (imagePreview != null) {
            Image(
                bitmap = imagePreview.asImageBitmap(),
                contentDescription = "图片附件缩略图",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            AttachmentKindIcon(kind = kind)
            Text(
                text = title,
                modifier = Modifier.padding(top = 7.dp),
                color = composerPrimaryText(),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = composerSecondaryText(),
                fontSize = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

private fun decodeLocalAttachmentPreview(path: String, maxSide: Int = 512): Bitmap? {
    val file = File(path)
    // Missing paths, directories and empty files return null before any decode is tried.
    if (!file.isFile || file.length() <= 0L) return null
    // First pass reads only the dimensions and allocates no pixels, so the sample size is chosen
    // before any full bitmap is held in memory.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    // A file that is not a decodable image leaves the bounds at zero or below, so it gets no
    // preview and the tile falls back to the icon.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    // Double the sample size until both sides fit within maxSide.
    var sampleSize = 1
    // Powers of two match how BitmapFactory treats inSampleSize. Example: a 3000x2000 image with
    // maxSide 512 gives 2, 4 and then 8, so the decode is about 375x250. Integer division means a
    // side may equal maxSide but never exceed it.
    while (bounds.outWidth / sampleSize > maxSide || bounds.outHeight / sampleSize > maxSide) {
        sampleSize *= 2
    }

    return BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sampleSize.coerceAtLeast(1) },
    )
}

@Composable
private fun AttachmentKindIcon(kind: String) {
    // Matching ignores case, and any unlisted kind shows the document icon.
    ComposerMaterialIcon(
        when (kind.lowercase()) {
            "image" -> ComposerIconType.Image
            "video" -> ComposerIconType.Video
            "audio" -> ComposerIconType.Waveform
            else -> ComposerIconType.Document
        },
        34.dp,
        24.dp,
        1.8.dp,
        composerPrimaryText(),
    )
}

@Composable
private fun UploadProgressOverlay(
    progress: Float,
    label: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(AttachmentCardRadius))
                .background(Color.Black.copy(alpha = 0.22f)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            progress = { progress.coerceIn(0.04f, 1f) },
            modifier = Modifier.size(34.dp),
            color = Color.White,
            strokeWidth = 3.dp,
            trackColor = Color.White.copy(alpha = 0.22f),
        )
        Text(
            text = label,
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Any unlisted kind falls back to the generic file title.
 */
private fun attachmentTitle(kind: String): String = when (kind.lowercase()) {
    "image" -> "图片"
    "video" -> "视频"
    "audio" -> "音频"
    else -> "文件"
}
