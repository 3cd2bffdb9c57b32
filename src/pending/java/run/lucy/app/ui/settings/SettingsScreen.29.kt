/*
 * Connects the settings screen's feedback form to shared Compose state: MutableState holders for
 * the text, attached image drafts, uploading and submitting flags, an image error, a notice flag
 * and a report id. Picked URIs go to an injected upload function whose callbacks toggle the
 * uploading flag, report errors and finally merge the returned drafts through applyPickedImages.
 * Submitting passes the trimmed text and current drafts to an injected submit function; on success
 * the form is cleared and the returned id is stored. Nearly every edit clears the report id, so a
 * shown id only matches the form that was just sent.
 */
package run.lucy.app.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.FeedbackImageDraft

// Feedback page helpers, header card and text editor of the settings screen.
// Declared elsewhere in this file and used here:
//
// @Composable fun getTertiaryFill(): Color
// @Composable fun getPrimaryText(): Color
// @Composable fun getSecondaryText(): Color
// @Composable fun SettingsGlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit)
// @Composable fun FeedbackImagePickerCard(images: List<FeedbackImageDraft>, maxImages: Int, busy: Boolean, onAdd: () -> Unit, onRemove: (FeedbackImageDraft) -> Unit)
// fun writeText(state: MutableState<String>, value: String)
// fun writeImages(state: MutableState<List<FeedbackImageDraft>>, value: List<FeedbackImageDraft>)
// fun writeImageError(state: MutableState<String?>, value: String?)
// fun writeReportId(state: MutableState<String?>, value: String?)

private fun readText(state: MutableState<String>): String = state.value

private fun readUploading(state: MutableState<Boolean>): Boolean = state.value

private fun writeSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun writeUploading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNoticeShown(state: MutableState<Boolean>): Boolean = state.value

private fun writeNoticeShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readImages(state: MutableState<List<FeedbackImageDraft>>): List<FeedbackImageDraft> = state.value

private fun readImageError(state: MutableState<String?>): String? = state.value

private fun readReportId(state: MutableState<String?>): String? = state.value

/**
 * Forwards a picker result to the injected upload function and maps its three callbacks onto the
 * shared state: a busy flag, an error message with a flag, and the finished drafts.
 */
private fun pickedImagesHandler(
    upload: (List<Uri>, Int, (Boolean) -> Unit, (String?, Boolean) -> Unit, (List<FeedbackImageDraft>) -> Unit) -> Unit,
    images: MutableState<List<FeedbackImageDraft>>,
    uploading: MutableState<Boolean>,
    imageError: MutableState<String?>,
    noticeShown: MutableState<Boolean>,
    reportId: MutableState<String?>,
    maxImages: Int,
    uris: List<Uri>
) {
    // An empty pick adds nothing, so upload is never called and no state changes.
    if (uris.isEmpty()) return
    // The count passed here is the number of images already attached, read once before the upload
    // starts.
    upload(
        uris,
        readImages(images).size,
        { value -> writeUploading(uploading, value) },
        { error, isError ->
            writeImageError(imageError, error)
            writeNoticeShown(noticeShown, isError)
            // Only an error clears the report id; a message sent with isError false keeps any
            // earlier id and hides the notice.
            if (isError) writeReportId(reportId, null)
        },
        { drafts -> applyPickedImages(maxImages, uris, images, imageError, noticeShown, reportId, drafts) }
    )
}

private fun applyPickedImages(
    maxImages: Int,
    uris: List<Uri>,
    images: MutableState<List<FeedbackImageDraft>>,
    imageError: MutableState<String?>,
    noticeShown: MutableState<Boolean>,
    reportId: MutableState<String?>,
    drafts: List<FeedbackImageDraft>
) {
    // Drafts are appended after existing images and then cut to maxImages, so the oldest ones win;
    // e.g. maxImages 3 with 2 attached and 2 new drafts keeps the 2 old ones plus the first new
    // one.
    writeImages(images, (readImages(images) + drafts).take(maxImages))
    // The limit message is set only when fewer drafts came back than URIs were picked and the list
    // is full after the write; e.g. 3 URIs, 1 draft and 2 already attached with maxImages 3 gives
    // 3 images and the message.
    writeImageError(
        imageError,
        if (uris.size > drafts.size && readImages(images).size >= maxImages) {
            "最多只能提交 $maxImages 张图片，已保留前 $maxImages 张。"
        } else {
            null
        }
    )
    // The notice is shown exactly when the write above left a message.
    writeNoticeShown(noticeShown, readImageError(imageError) != null)
    writeReportId(reportId, null)
}

@Composable
private fun ColumnScope.feedbackImageSection(
    maxImages: Int,
    launcher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    images: MutableState<List<FeedbackImageDraft>>,
    uploading: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    imageError: MutableState<String?>,
    noticeShown: MutableState<Boolean>,
    reportId: MutableState<String?>
) {
    val current = readImages(images)
    // The picker card is treated as busy while either an upload or a submit is running.
    val busy = readSubmitting(submitting) || readUploading(uploading)
    // Keyed only on launcher, so maxImages and the state holders stay as captured when this lambda
    // was first built.
    val onAdd = remember(launcher) { { onAddImageClick(maxImages, launcher, images, imageError, noticeShown, reportId) } }
    // Built once with no keys, it keeps the first images and reportId holders it saw.
    val onRemove = remember { { draft: FeedbackImageDraft -> removeFeedbackImage(draft, images, reportId) } }
    FeedbackImagePickerCard(
        images = current,
        maxImages = maxImages,
        busy = busy,
        onAdd = onAdd,
        onRemove = onRemove
    )
}

private fun onAddImageClick(
    maxImages: Int,
    launcher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    images: MutableState<List<FeedbackImageDraft>>,
    imageError: MutableState<String?>,
    noticeShown: MutableState<Boolean>,
    reportId: MutableState<String?>
) {
    // At or above the limit the picker is not opened; the notice explains why instead.
    if (readImages(images).size >= maxImages) {
        writeImageError(imageError, "最多只能提交 $maxImages 张图片。")
        writeNoticeShown(noticeShown, true)
        writeReportId(reportId, null)
        return
    }
    // The picker is limited to image MIME types; its result arrives through the launcher's
    // callback.
    launcher.launch("image/*")
}

private fun removeFeedbackImage(
    draft: FeedbackImageDraft,
    images: MutableState<List<FeedbackImageDraft>>,
    reportId: MutableState<String?>
) {
    // Removal matches by id, so every draft sharing that id is dropped.
    writeImages(images, readImages(images).filterNot { it.id == draft.id })
    writeReportId(reportId, null)
}

private fun submitFeedback(
    submit: (String, List<FeedbackImageDraft>, (Boolean) -> Unit, (String?, Boolean) -> Unit, (String) -> Unit) -> Unit,
    text: MutableState<String>,
    images: MutableState<List<FeedbackImageDraft>>,
    submitting: MutableState<Boolean>,
    imageError: MutableState<String?>,
    noticeShown: MutableState<Boolean>,
    reportId: MutableState<String?>
) {
    // Text is trimmed before sending, while the image list goes as it stands.
    submit(
        readText(text).trim(),
        readImages(images),
        { value -> writeSubmitting(submitting, value) },
        { error, isError ->
            writeImageError(imageError, error)
            writeNoticeShown(noticeShown, isError)
            if (isError) writeReportId(reportId, null)
        },
        { id ->
            writeText(text, "")
            writeImages(images, emptyList())
            writeImageError(imageError, null)
            writeNoticeShown(noticeShown, false)
            writeReportId(reportId, id)
        }
    )
}

/**
 * Static card with two notes in the secondary colour about how attachments are uploaded and
 * handled.
 */
@Composable
private fun FeedbackHeaderCard() {
    SettingsGlassCard {
        Text("无图纯文字反馈直接提交；附图反馈会先 COS 签名并用 PUT 上传，再由服务端确认。", color = getSecondaryText())
        Text("图片只作为反馈证据上传，不会加入聊天记录；Token 可能暴露在反馈附件或日志中时，请打码后再提交。", color = getSecondaryText())
    }
}

@Composable
private fun FeedbackTextEditor(value: String, enabled: Boolean, onValueChange: (String) -> Unit) {
    // Size and line height match the placeholder so both lines of text line up.
    val textStyle = TextStyle(color = getPrimaryText(), fontSize = 15.sp, lineHeight = 21.sp)
    // The test tag lets UI tests find this field.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().heightIn(min = 132.dp).clip(RoundedCornerShape(12.dp))
            .background(getTertiaryFill()).padding(10.dp).testTag("chatSettingsFeedbackTextField"),
        textStyle = textStyle,
        enabled = enabled,
        decorationBox = { inner -> TextEditorDecoration(value, inner) }
    )
}

@Composable
private fun TextEditorDecoration(text: String, inner: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Placeholder shown while the field is empty
        if (text.isEmpty()) {
            // The placeholder is faded to 55% alpha of the secondary colour so it reads as a hint.
            Text(
                "写下你遇到的问题、想投诉的内容，或希望开发者改进的地方",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                color = getSecondaryText().copy(alpha = 0.55f),
                fontSize = 15.sp,
                lineHeight = 21.sp
            )
        }
        // Drawn after the placeholder so the editable text sits on top of it in the Box;
        // BasicTextField expects its decorationBox to call this once.
        inner()
    }
}
