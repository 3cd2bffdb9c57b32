/*
 * Renders ChatComposer alone under LucyTheme, with its draft kept in a Compose state variable that
 * onDraftChanged writes and the chrome state reads. Typing therefore recomposes the composer with
 * the new text. The test first checks that an empty draft exposes no node tagged
 * chatComposerSendButton. It then types into the input and clicks send, and onSend records
 * whatever draft holds at that moment.
 */
package run.lucy.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import run.lucy.app.ui.LucyTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatComposerTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun sendGetsTheTypedTextAndNothingIsSentFromAnEmptyComposer() {
        // One entry per onSend call, so the final equality also shows the click fired exactly
        // once.
        val sent = mutableListOf<String>()
        // A delegated mutableStateOf is read inside setContent, so each write from onDraftChanged
        // recomposes the composer. A plain var would leave draftText at the empty string it had on
        // first composition.
        var draft by mutableStateOf("")
        compose.setContent {
            LucyTheme {
                ChatComposer(
                    state = ChatComposerChromeState(
                        draftText = draft, selectedSkillTitle = null, statusText = null, statusIsError = false,
                        isBusy = false, isUploadingAttachment = false, isExecuting = false, isRecordingAudio = false,
                        pendingAttachments = emptyList(), attachmentUploads = emptyList(), isThreadEmpty = true,
                        inputDescription = "input", attachmentDescription = "attach", cameraDescription = "camera",
                        micDescription = "mic", sendDescription = "send", placeholderPrompts = listOf("ask"),
                    ),
                    onDraftChanged = { draft = it },
                    onPickAttachment = {}, onRemoveAttachment = {}, onRetryUpload = {}, onDismissUpload = {},
                    onClearSkill = {}, onSlashCommandSelected = {}, onCameraCapture = {},
                    onToggleAudioRecording = { false },
                    onSend = { sent += draft },
                )
            }
        }
        // Empty draft: no send action is offered, so nothing can be sent.
        assertEquals(0, compose.onAllNodesWithTag("chatComposerSendButton").fetchSemanticsNodes().size)
        // The typed text reaches draft only through onDraftChanged. The send button is looked up
        // after this, so the query runs against the tree recomposed with the non-empty draft.
        compose.onNodeWithTag("chatComposerInput").performTextInput("hello lucy")
        compose.onNodeWithTag("chatComposerSendButton").performClick()
        // onSend reads draft instead of taking an argument, so this holds only if the typed text
        // was in the state before the click.
        assertEquals(listOf("hello lucy"), sent)
    }
}
