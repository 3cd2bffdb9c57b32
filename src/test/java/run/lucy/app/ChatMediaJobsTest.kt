package run.lucy.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowMediaPlayer
import run.lucy.app.ui.chat.ChatDeviceStatusKind
import run.lucy.stubs.StandIns

// Chat media and inbox jobs (attachments, voice, opening attachments, inbox, notifications, device chip) from the start: signed in, a cloud-adopted device, the
// activity's own handlers and the composer's buttons, against the device-agent stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatMediaJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val activity get() = compose.activity
    private val chat get() = activity.chatUiState

    private fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) = compose.runUntil("the chat", timeoutMs, done)

    private fun signIn() {
        // Android installs the manifest's providers when the app starts, Robolectric does not: without
        // this FileProvider keeps the paths of the first test's application.
        Robolectric.buildContentProvider(FileProvider::class.java).create()
        compose.signIn(registeredPhone("137"))
        // A thread of its own: the device stand-in is shared with other classes' conversations.
        click("chatNewThreadButton")
    }

    private fun adoptDevice() {
        compose.adoptDeviceFromCloud()
        // The device's chat scope starts again from the shared default thread: a thread of its own.
        click("chatNewThreadButton")
        compose.waitForIdle()
    }

    /** A picker of the composer opens; the system picker hands back [file]. */
    private fun pick(file: File, open: MainActivity.() -> Unit) {
        compose.runOnUiThread { activity.open() }
        val request = shadowOf(activity).nextStartedActivityForResult
        compose.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { !activity.isComposerOperationBusy() && chat.attachmentUploads.none { it.isUploading } }
    }

    private fun file(name: String, bytes: ByteArray) = File(activity.filesDir, name).apply { writeBytes(bytes) }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { setRGB(1, 1, 0xFF0000) }, "png", it)
    }.toByteArray()

    /** A tap on the screen as it stands now (the paused Compose clock draws one frame first). */
    private fun click(tag: String) {
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithTag(tag).performClick()
    }

    private fun send(text: String) {
        compose.runOnUiThread {
            activity.updateComposerDraftFromShell(text)
            activity.sendComposerMessageFromShell()
        }
    }

    private fun sentUserMessage(): AndroidChatMessage.User {
        waitFor { chat.currentRun?.terminal != false && chat.selectedThread.messages.any { it is AndroidChatMessage.Assistant } }
        return chat.selectedThread.messages.filterIsInstance<AndroidChatMessage.User>().last()
    }

    @Test
    fun e4FailedUploadIsDismissedOrRetriedAndACameraPhotoUploads() {
        signIn()
        // Picked before any device is ready: both uploads fail and stay in the composer.
        pick(file("first.txt", "first".toByteArray())) { pickFileAttachmentFromShell() }
        pick(file("second.txt", "second".toByteArray())) { pickFileAttachmentFromShell() }
        assertTrue(chat.attachmentUploads.size == 2 && chat.attachmentUploads.none { it.isUploading })
        val (dismissed, retried) = chat.attachmentUploads
        adoptDevice()
        compose.runOnUiThread {
            activity.dismissAttachmentUploadFromShell(dismissed)
            activity.retryAttachmentUploadFromShell(retried)
        }
        waitFor { chat.attachmentUploads.isEmpty() && chat.pendingAttachments.isNotEmpty() }
        assertEquals("second", File(chat.pendingAttachments.single().absolutePath!!).readText())
        // The camera button: a camera app writes the photo to the URI the app hands it (lucy_file_paths' "cache").
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Capture" } },
        )
        click("chatComposerCameraButton")
        val capture = shadowOf(activity).nextStartedActivityForResult
        val photo = png()
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(activity.cacheDir, output.path!!.removePrefix("/cache/")).writeBytes(photo)
        compose.runOnUiThread { shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null) }
        waitFor { chat.pendingAttachments.size == 2 && chat.attachmentUploads.isEmpty() }
        send("刚拍的照片")
        val sent = sentUserMessage().attachments.single { it.kind == "image" }
        assertArrayEquals(photo, File(sent.absolutePath!!).readBytes())
    }

    @Test
    fun e5RecordedVoiceMessageIsSent() {
        signIn()
        adoptDevice()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("chatComposerMicButton")
        waitFor { activity.isRecordingAudio }
        // Robolectric's MediaRecorder records nothing: the microphone's bytes go where the recorder writes.
        val voice = ByteArray(4096) { (it % 251).toByte() }
        activity.audioRecordingFile!!.writeBytes(voice)
        click("chatComposerMicButton")
        waitFor { !activity.isRecordingAudio && chat.pendingAttachments.isNotEmpty() }
        send("听听这段语音")
        val sent = sentUserMessage().attachments.single()
        assertEquals("audio", sent.kind)
        assertArrayEquals(voice, File(sent.absolutePath!!).readBytes())
    }

    @Test
    fun e6AttachmentsInAMessageOpenFromTheDevice() {
        signIn()
        adoptDevice()
        val image = png()
        val audio = ByteArray(2048) { it.toByte() }
        pick(file("photo.png", image)) { pickImageAttachmentFromShell() }
        pick(file("voice.m4a", audio)) { pickAudioAttachmentFromShell() }
        pick(file("notes.txt", "device document".toByteArray())) { pickFileAttachmentFromShell() }
        send("看看这些附件")
        val attachments = sentUserMessage().attachments.associateBy { it.kind }
        // The local previews are cleared, so the image comes from the device.
        compose.runOnUiThread { activity.clearDeviceConversationMediaRenderCacheFromDeviceSheet() }
        compose.runOnUiThread { activity.openChatImageAttachmentPreviewFromShell(attachments.getValue("image")) }
        waitFor { activity.activeChatImageAttachmentPreview?.localPath != null }
        assertArrayEquals(image, File(activity.activeChatImageAttachmentPreview!!.localPath!!).readBytes())
        // Robolectric's player plays any media for a second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        compose.runOnUiThread { activity.openChatAudioAttachmentFromShell(attachments.getValue("audio")) }
        waitFor { activity.chatAudioPlaybackStates.values.any { it.playing } }
        assertArrayEquals(audio, File(activity.cacheDir, "lucy-chat-audio-viewer").listFiles()!!.single().readBytes())
        compose.runOnUiThread { activity.openChatDocumentAttachmentFromShell(attachments.getValue("document")) }
        waitFor { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val viewer = shadowOf(activity).nextStartedActivity
        // The viewer is handed the downloaded copy under the cache root that lucy_file_paths shares as "cache".
        assertEquals("device document", File(activity.cacheDir, viewer.data!!.path!!.removePrefix("/cache/")).readText())
    }

    @Test
    fun e12DurableInboxBringsInAConversationAndReadsIt() {
        signIn()
        adoptDevice()
        // Another phone of the account talks to the device in a conversation this phone lacks.
        val conversation = "other-phone-${System.nanoTime()}"
        runBlocking {
            HermesChatClient(bridge = NativeAndroidIrohBridge())
                .send(activity.claimedDevice!!, activity.sessionStore.loadRuntimeBootstrap()!!, "other-phone", "6 * 7", threadId = conversation)
        }
        // The foreground polling finds it unread and pulls its messages.
        waitFor(60_000) {
            chat.threads.any { thread ->
                thread.matchesDurableConversationId(conversation) && thread.hasUnreadMessages &&
                    thread.messages.any { it is AndroidChatMessage.Assistant && it.snapshot.assistantText.contains("= 42") }
            }
        }
        val thread = chat.threads.first { it.matchesDurableConversationId(conversation) }
        compose.runOnUiThread { activity.selectChatThreadFromShell(thread.id) }
        assertTrue(!chat.selectedThread.hasUnreadMessages)
        // The device takes the read receipt: its inbox no longer lists the conversation as unread.
        waitFor {
            runBlocking {
                HermesDurableMessageClient(bridge = NativeAndroidIrohBridge()).listUnreadConversations(
                    device = activity.claimedDevice!!,
                    bootstrap = activity.sessionStore.loadRuntimeBootstrap()!!,
                    requesterInstallId = activity.requesterInstallId(),
                ).conversations.none { it.conversationId == conversation }
            }
        }
    }

    @Test
    fun e13ReplyNotificationOpensItsThread() {
        signIn()
        adoptDevice()
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        send("等待 1 秒")
        val threadId = chat.currentRun!!.threadId
        // The user moves on to a new thread while the device works; its reply then comes as a notification.
        click("chatNewThreadButton")
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }
        assertTrue(chat.selectedThreadId != threadId)
        // The tap: the running single-top activity receives the notification's intent.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        val launch = activity.intent
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tap) }
        // The rule's scenario knows its activity by the launch intent (onNewIntent set another one).
        activity.intent = launch
        assertEquals(threadId, chat.selectedThreadId)
    }

    @Test
    fun e14DeviceChipShowsTheDeviceState() {
        signIn()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("顶部设备连接状态：未导入设备激活链接").assertExists()
        adoptDevice()
        // A tap on the chip opens the device sheet, whose data-plane calls find the transport path.
        click("chatDeviceStatusChip")
        waitFor {
            activity.currentChatDeviceChromeState().kind == ChatDeviceStatusKind.Ready
        }
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("顶部设备连接状态：已绑定设备：${activity.claimedDevice!!.effectiveDisplayName}").assertExists()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            StandIns.start()
        }
    }
}
