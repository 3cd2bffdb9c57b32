/*
 * Builds the settings feedback page, where the user writes a description, attaches images and
 * submits both through callbacks supplied by the caller. FeedbackPage owns all form state and
 * passes it down to display pieces such as the editor, the image picker card, the status card and
 * the submit button. Image preparation and submission run outside the page. Each one reports back
 * through callbacks that update the same notice, truncation, draft-error and busy flags.
 * FeedbackImagePickerCard only lays out the image section and forwards pick and remove events to
 * the page.
 */
package run.lucy.app.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.FeedbackImageDraft
import run.lucy.app.ui.blockPointerPassThrough

// Feedback form: description text capped at 4000 characters, optional images,
// a status card and the submit button.
@Composable
private fun FeedbackPage(
    onClose: () -> Unit,
    onPrepareFeedbackImages: (
        List<Uri>,
        Int,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (List<FeedbackImageDraft>) -> Unit
    ) -> Unit,
    onSubmitFeedback: (
        String,
        List<FeedbackImageDraft>,
        onSuccess: (Boolean) -> Unit,
        onError: (String, Boolean) -> Unit,
        (String) -> Unit
    ) -> Unit
) {
    // Only the text uses rememberSaveable, so it survives recreation; the busy flags, images and
    // notices start over from their defaults.
    val text = rememberSaveable { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    val selectedImages = remember { mutableStateOf<List<FeedbackImageDraft>>(emptyList()) }
    val notice = remember { mutableStateOf<String?>(null) }
    val isTextTruncated = remember { mutableStateOf(false) }
    val inFlightDraftError = remember { mutableStateOf<String?>(null) }

    // The picker hands every chosen URI, plus the limit of 6, to onPrepareFeedbackImages. The page
    // reacts through three callbacks: one for the uploading flag, one for a message with a
    // truncation flag, and one that receives the finished drafts.
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
        onResult = { uris ->
            onPrepareFeedbackImages(
                uris,
                6,
                { uploading ->
                    isUploading.value = uploading
                    // Starting an upload clears any notice still showing from an earlier action.
                    if (uploading) notice.value = null
                },
                { message, truncated ->
                    notice.value = message
                    // An error message from image preparation can also mark the notice as a
                    // truncation notice, so the next edit under the limit will clear it.
                    isTextTruncated.value = truncated
                    inFlightDraftError.value = null
                },
                { drafts ->
                    selectedImages.value = drafts
                    // The new draft list replaces the old selection rather than being added to it,
                    // and every earlier notice is cleared.
                    isTextTruncated.value = false
                    notice.value = null
                    inFlightDraftError.value = null
                }
            )
        }
    )

    val maxLen = 4000
    // Once the editor has capped the text, remain never goes below 0 there. For example, 3850
    // characters gives 150, which is under 200 and switches the hint and counter to the warning
    // colour.
    val remain = maxLen - text.value.length
    // Text made only of whitespace does not count. With "   " and no images, submitting is
    // disabled. It is also disabled while an upload or a submission is running.
    val canSubmit =
        !isSubmitting.value &&
            !isUploading.value &&
            (text.value.trim().isNotEmpty() || selectedImages.value.isNotEmpty())

    Column(
        modifier = Modifier
            .fillMaxSize()
            .blockPointerPassThrough()
            .background(getPageBackground())
            .systemBarsPadding()
    ) {
        SettingsDetailTopBar(
            title = "反馈与投诉",
            backTestTag = "chatSettingsFeedbackBackButton",
            onBack = onClose
        )
        // weight(1f) gives this column the height left below the top bar, so only the form scrolls
        // and the bar stays fixed.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 14.dp)
                    .padding(top = 10.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                FeedbackHeaderCard()
                SettingsGlassCard {
                    SectionTitle("问题描述")
                    Spacer(modifier = Modifier.height(10.dp))
                    // Editing is locked while an upload or a submission is in flight, so the text
                    // cannot change under a running request.
                    FeedbackTextEditor(
                        value = text.value,
                        enabled = !isSubmitting.value && !isUploading.value,
                        onValueChange = { next ->
                            if (next.length > maxLen) {
                                // Input longer than maxLen is cut rather than rejected. Pasting
                                // text that would make 4100 characters keeps the first 4000 and
                                // shows the truncation notice.
                                notice.value = "文字已截断到 $maxLen 字以内。"
                                isTextTruncated.value = true
                                inFlightDraftError.value = null
                                text.value = next.take(maxLen)
                            } else {
                                // The notice is cleared only when it came from truncation, so a
                                // success or error message stays visible while the user keeps
                                // typing.
                                if (isTextTruncated.value) {
                                    notice.value = null
                                    isTextTruncated.value = false
                                }
                                text.value = next
                            }
                        }
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "最多 $maxLen 字，超出会自动截断。",
                            color = if (remain < 200) Color(0xFFFF9500) else getSecondaryText(),
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            remain.coerceAtLeast(0).toString(),
                            color = if (remain < 200) Color(0xFFFF9500) else getSecondaryText(),
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                SettingsGlassCard {
                    FeedbackImagePickerCard(
                        images = selectedImages.value,
                        disabled = isSubmitting.value || isUploading.value,
                        maxImages = 6,
                        onPick = { imagePicker.launch("image/*") },
                        onRemove = { index ->
                            if (index in selectedImages.value.indices) {
                                // A new list is assigned instead of the held list being changed in
                                // place, so the state object sees a new value and the UI
                                // recomposes. The index check above ignores stale indices.
                                selectedImages.value = selectedImages.value.toMutableList().apply {
                                    removeAt(index)
                                }
                                inFlightDraftError.value = null
                                isTextTruncated.value = false
                                notice.value = null
                            }
                        }
                    )
                }
                // The status card receives the raw flags and decides for itself how to show
                // submission progress, a draft error, a notice and truncation.
                FeedbackStatusCard(
                    isSubmitting = isSubmitting.value,
                    draftError = inFlightDraftError.value,
                    notice = notice.value,
                    isTruncated = isTextTruncated.value
                )
                // Every path back from onSubmitFeedback resets isSubmitting. If none of the three
                // callbacks runs, the editor, the picker and this button stay disabled.
                SettingsBlockButton(
                    text = if (isSubmitting.value) "提交中" else "提交反馈",
                    testTag = "chatSettingsFeedbackSubmitButton",
                    enabled = canSubmit,
                    onClick = {
                        isSubmitting.value = true
                        inFlightDraftError.value = null
                        onSubmitFeedback(
                            text.value.take(maxLen),
                            selectedImages.value,
                            { success ->
                                inFlightDraftError.value = null
                                // Only a success clears the text and images. A failed result keeps
                                // the draft so the user can retry without typing it again.
                                if (success) {
                                    notice.value = "反馈已提交，感谢你的支持。"
                                    isTextTruncated.value = false
                                    text.value = ""
                                    selectedImages.value = emptyList()
                                } else {
                                    notice.value = "反馈提交失败，请稍后重试。"
                                }
                                isSubmitting.value = false
                            },
                            { message, truncated ->
                                notice.value = message
                                // The error callback sets the truncation flag from its second
                                // argument, so a message reporting truncation is treated like the
                                // editor's own truncation notice.
                                inFlightDraftError.value = null
                                isTextTruncated.value = truncated
                                isSubmitting.value = false
                            },
                            { draftError ->
                                inFlightDraftError.value = draftError
                                isSubmitting.value = false
                            }
                        )
                    }
                )
            }
        }
    }
}

/**
 * Lays out the attached-images section: a title, a hint naming maxImages, an add button and a row
 * of the current drafts with 86 dp items. When disabled is true, both adding and removing are
 * turned off. maxImages appears only in the hint text here; the card does not enforce the limit
 * itself. Removal passes the tapped draft's index back through onRemove, and the caller must check
 * that index against its own list.
 */
@Composable
private fun FeedbackImagePickerCard(
    images: List<FeedbackImageDraft>,
    disabled: Boolean,
    maxImages: Int,
    onPick: () -> Unit,
    onRemove: (Int) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SectionTitle("附加图片")
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "最多选择 $maxImages 张图片（图片支持水平滑动查看）",
                color = getSecondaryText(),
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier.weight(1f)
            )
            SettingsInlineTinyButton(
                text = "添加图片",
                enabled = !disabled,
                onClick = onPick
            )
        }
        FeedbackImageDraftRow(
            images = images,
            enabled = !disabled,
            keyPrefix = "chatSettingsFeedbackImagePicker",
            onRemove = onRemove,
            horizontalPadding = 0.dp,
            itemSize = 86.dp,
            itemGap = 8.dp,
            verticalContentPadding = 0.dp
        )
    }
}
