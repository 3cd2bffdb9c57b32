/*
 * Runs end-to-end chat flows against a launched MainActivity talking to the StandIns services,
 * which start once for the class. Every test first calls signInWithDevice, which accepts consent,
 * logs in with a phone code, adopts a device, opens a fresh thread and pauses the Compose clock.
 * From then on time moves only through explicit advanceTimeBy steps or through waitFor, which
 * steps the Robolectric main looper and the Compose clock together until a condition holds.
 * Assertions read the activity's chatUiState directly, or read the semantics tree through shows,
 * drawerRow and test tags.
 */
package run.lucy.app

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import run.lucy.app.ui.chat.ChatPromptSuggestionBehavior
import run.lucy.app.ui.chat.ChatPromptSuggestionItem
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import run.lucy.stubs.StandIns

// Chat jobs (send, busy input, slash commands, threads, search, approvals, edits, suggestions) from a launched MainActivity: signed in through the auth screen, a
// cloud-adopted device, the chat shell's composer and message list against the agent stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = LucyApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChatActionsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the activity the rule currently holds, including after a
     * recreate.
     */
    private val activity get() = compose.activity

    /** Runs the main looper's clock (the app's delays and polls) until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The limit is wall-clock time. The failure message carries the last reply's snapshot so a
        // stalled run can be seen.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${lastReply()}" }
            compose.applyState()
            // Runs looper tasks due within the next 200 ms of Robolectric's clock, so the app's
            // delayed posts and polling loops fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // Before sign-in pauses it, the Compose clock advances on its own. After that it has
            // to be stepped here as well.
            if (!compose.mainClock.autoAdvance) compose.mainClock.advanceTimeBy(200)
            // The short real sleep lets work on other threads, such as requests to StandIns, make
            // progress between steps.
            Thread.sleep(20)
        }
        // The screen is drawn from the state that ended the wait.
        if (!compose.mainClock.autoAdvance) compose.mainClock.advanceTimeBy(200)
    }

    /**
     * Unlike onNodeWithText, this neither fails when the text is absent nor when it matches
     * several nodes. Substring matching lets a reply line contain the text.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * True while a node labelled 获取验证码 is shown disabled.
     */
    private fun busy() = compose.onAllNodes(hasText("获取验证码") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty()

    /**
     * onFirst tolerates several nodes with the same label. The scroll brings the node into view
     * before the click.
     */
    private fun tap(label: String) = compose.onAllNodesWithText(label).onFirst().performScrollTo().performClick()

    /** Signs in by phone code through CephalonAuthScreen, then adopts a device from the cloud. */
    private fun signInWithDevice() {
        val phone = registeredPhone("137", "Lucy-chat-1")
        // Dismisses the first-run consent prompt so the auth screen can take input.
        compose.onNodeWithText("同意").performClick()
        compose.onNodeWithContentDescription("同意用户协议和隐私政策").performScrollTo().performClick()
        compose.onNodeWithText("手机号").performTextInput(phone)
        // The code held before the request, possibly null, so the wait below can tell when a new
        // code has been issued.
        val registerCode = StandIns.lastCode(phone)
        tap("获取验证码")
        // The login button ignores taps until the code request has returned.
        waitFor("the login code") { StandIns.lastCode(phone) != registerCode && !busy() }
        compose.onNodeWithText("验证码").performTextInput(StandIns.lastCode(phone)!!)
        tap("登录")
        // A non-null session marks a completed login.
        waitFor("the session") { activity.session != null }
        // The chat composer's placeholder rotates on a timer, so Compose is never idle on its own clock.
        compose.mainClock.autoAdvance = false
        compose.adoptDeviceFromCloud()
        // A thread of its own: the device stand-in is shared with other classes' conversations.
        compose.onNodeWithTag("chatNewThreadButton").performClick()
        compose.applyState()
        // Steps the paused clock so the new empty thread is drawn before the test goes on.
        compose.mainClock.advanceTimeBy(500)
    }

    /**
     * The latest assistant reply's snapshot in the selected thread, or null before any reply
     * exists.
     */
    private fun lastReply() = activity.chatUiState.selectedThread.messages.filterIsInstance<AndroidChatMessage.Assistant>().lastOrNull()?.snapshot

    /**
     * Requiring a terminal snapshot keeps a streamed partial that already contains the text from
     * ending the wait early.
     */
    private fun awaitReply(text: String) = waitFor("the reply $text") { lastReply()?.terminal == true && shows(text) }

    /** A live run whose first status frame has arrived, so the agent stand-in holds it. */
    private fun awaitRunning() = waitFor("the live run") {
        // The run must still be open and have received at least one event.
        activity.chatUiState.currentRun?.terminal == false && lastReply()?.events?.isNotEmpty() == true
    }

    /**
     * Limited to drawer rows, so the same title in the message list or top bar is never picked.
     */
    private fun drawerRow(title: String) = compose.onNode(hasTestTag("chatDrawerThread") and hasText(title))

    private fun openDrawer() {
        compose.onNodeWithContentDescription("对话列表").performClick()
        // One second on the paused clock lets the drawer finish opening.
        compose.mainClock.advanceTimeBy(1_000)
    }

    private fun threadMenu(title: String, item: String) {
        // A long press opens the row's menu. The 500 ms steps let the menu appear and then close
        // after the choice.
        drawerRow(title).performTouchInput { longClick() }
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText(item).performClick()
        compose.mainClock.advanceTimeBy(500)
    }

    private fun send(prompt: String) {
        compose.onNodeWithTag("chatComposerInput").performTextInput(prompt)
        // The paused clock is stepped so the typed text is drawn before the send button is tapped.
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithTag("chatComposerSendButton").performClick()
    }

    @Test
    fun promptSentFromTheComposerShowsTheAgentsReply() {
        signInWithDevice()
        send("12 * 7")
        // 12 * 7 is 84, so this text only appears once the agent has answered.
        waitFor("the reply") { shows("12 * 7 = 84") }
    }

    @Test
    fun busyInputInterruptsTheRunAndTheSendButtonStopsTheNext() {
        signInWithDevice()
        // The mode change touches activity state, so it runs on the UI thread.
        compose.runOnUiThread { activity.selectBusyInputModeFromDeviceSheet(BusyInputMode.Interrupt) }
        // A prompt that keeps the run open for 20 seconds, long enough for a second message to
        // arrive during it.
        send("等待 20 秒")
        awaitRunning()
        // In Interrupt mode this prompt replaces the waiting run, so 6 * 7 = 42 arrives without
        // the 20 seconds passing first.
        send("6 * 7")
        awaitReply("6 * 7 = 42")
        send("等待 20 秒")
        awaitRunning()
        // While a run is live, the send button's description names the stop action, and tapping it
        // cancels the run.
        compose.onNodeWithContentDescription("发送消息：停止当前执行").performClick()
        waitFor("the stopped run") { lastReply()?.terminalFrameType == "cancelled" }
        // `!= false` also accepts a null run, so the check holds whether the run was cleared or
        // only marked ended.
        assertTrue(activity.chatUiState.currentRun?.terminal != false)
        // Queue: one message waits for the run's end; a second one stays in the composer.
        compose.runOnUiThread { activity.selectBusyInputModeFromDeviceSheet(BusyInputMode.Queue) }
        send("等待 3 秒")
        awaitRunning()
        send("1 + 1")
        // The first message sent during the run is held and labelled as waiting for the reply to
        // end.
        waitFor("the queued message") { shows("当前回复结束后发送") }
        send("2 + 2")
        waitFor("the queue's refusal") { shows("已有一条消息在排队") }
        // The refused second message stays in the composer draft instead of being lost.
        assertEquals("2 + 2", activity.chatUiState.composer.draftText)
        // The queued 1 + 1 goes out once the 3-second run ends.
        awaitReply("1 + 1 = 2")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun slashMenuOffersTheDevicesCommandsAndSteersTheRun() {
        signInWithDevice()
        // The device's command list arrives asynchronously; clarify is one of its commands.
        waitFor("the device's command catalogue") { activity.dynamicSlashCommands.any { it.key == "clarify" } }
        send("等待 3 秒")
        awaitRunning()
        val input = compose.onNodeWithTag("chatComposerInput")
        // Typing "/cla" filters the slash menu by prefix.
        input.performTextInput("/cla")
        compose.mainClock.advanceTimeBy(200)
        // The device's own commands join the built-in catalogue in the menu.
        compose.onNodeWithContentDescription("/clarify", substring = true).assertExists()
        // Replacement swaps the whole field, so the filter starts again from "/ste".
        input.performTextReplacement("/ste")
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithContentDescription("/steer", substring = true).performClick()
        compose.mainClock.advanceTimeBy(200)
        // "/steer" is 6 characters, so offset 7 puts the cursor one character past it, where the
        // arguments are typed.
        input.performTextInputSelection(TextRange(7))
        input.performTextInput("3 + 4")
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithTag("chatComposerSendButton").performClick()
        // The steered run's answer must be the one for the typed arguments.
        awaitReply("3 + 4 = 7")
    }

    @Test
    fun threadsAreCreatedRenamedSelectedArchivedRestoredAndDeleted() {
        signInWithDevice()
        send("1 + 1")
        awaitReply("1 + 1 = 2")
        // The first thread's id, kept for lookups after it is renamed, archived and deleted.
        val first = activity.chatUiState.selectedThreadId
        // The reply titled the thread; the inbox sync that follows keeps that title.
        waitFor("the inbox sync") { activity.chatUiState.selectedThread.hasUnreadMessages }
        assertEquals("1 + 1", activity.chatUiState.selectedThread.title)
        // Starts a second thread, so the drawer has two rows and selecting the first is a real
        // switch.
        compose.onNodeWithContentDescription("清空并新建对话").performClick()
        compose.mainClock.advanceTimeBy(500)
        send("2 + 2")
        awaitReply("2 + 2 = 4")
        openDrawer()
        threadMenu("1 + 1", "重命名")
        // The rename dialog's editable field is the node that still holds the old title.
        compose.onNode(hasSetTextAction() and hasText("1 + 1")).performTextReplacement("算术一")
        compose.onNodeWithText("保存").performClick()
        compose.mainClock.advanceTimeBy(500)
        drawerRow("算术一").performClick()
        // Tapping the renamed row must select the first thread again and show its earlier reply.
        waitFor("the renamed thread") { activity.chatUiState.selectedThreadId == first && shows("1 + 1 = 2") }
        openDrawer()
        threadMenu("算术一", "归档")
        // Archiving sets the flag in state and removes the row from the drawer.
        assertTrue(activity.chatUiState.threads.first { it.id == first }.isArchived)
        assertEquals(0, compose.onAllNodes(hasTestTag("chatDrawerThread") and hasText("算术一")).fetchSemanticsNodes().size)
        // Settings' archived-threads page hands the restore back to the shell.
        compose.runOnUiThread { activity.restoreArchivedChatThreadFromShell(first) }
        compose.mainClock.advanceTimeBy(500)
        // The restored thread is back in the drawer, so its menu can be opened again.
        threadMenu("算术一", "删除")
        // Deletion asks for confirmation. The tap goes to the first node labelled 删除.
        compose.onAllNodesWithText("删除").onFirst().performClick()
        // Deletion is awaited because the thread leaves state only after the change has been
        // applied.
        waitFor("the deletion") { activity.chatUiState.threads.none { it.id == first } }
        assertEquals(0, compose.onAllNodes(hasTestTag("chatDrawerThread") and hasText("算术一")).fetchSemanticsNodes().size)
    }

    @Test
    fun drawerSearchOpensTheMatchingMessageHighlighted() {
        signInWithDevice()
        send("37 * 3")
        awaitReply("37 * 3 = 111")
        val first = activity.chatUiState.selectedThreadId
        compose.onNodeWithContentDescription("清空并新建对话").performClick()
        compose.mainClock.advanceTimeBy(500)
        send("4 * 4")
        awaitReply("4 * 4 = 16")
        openDrawer()
        // "= 111" matches only the first thread's reply (37 * 3 = 111), not 4 * 4 = 16.
        compose.onNodeWithTag("chatDrawerSearchField").performTextInput("= 111")
        compose.mainClock.advanceTimeBy(500)
        compose.onNode(hasTestTag("chatDrawerSearchResult") and hasText("37 * 3 = 111", substring = true)).performClick()
        // The highlight request carries the search query before the matching thread has finished
        // opening.
        assertEquals("= 111", activity.chatUiState.pendingSearchHighlightRequest?.query)
        waitFor("the opened result") { activity.chatUiState.selectedThreadId == first && shows("37 * 3 = 111") }
    }

    /** Each run in a thread of its own, so its buttons stand in the visible part of the list. */
    private fun sendInNewThread(prompt: String) {
        // Substring match, since the button's description contains more than this label.
        compose.onNodeWithContentDescription("新建对话", substring = true).performClick()
        compose.mainClock.advanceTimeBy(500)
        send(prompt)
        awaitRunning()
    }

    @Test
    fun runsAskForApprovalAndClarificationWhichAreAnsweredInTheReply() {
        signInWithDevice()
        sendInNewThread("执行：echo lucy-approved")
        // The run waits for approval, and after approval its reply carries the command's output.
        compose.onNodeWithText("批准").performClick()
        awaitReply("lucy-approved")
        sendInNewThread("执行：echo never")
        // Rejecting ends the run with a reply saying the command was not executed.
        compose.onNodeWithText("拒绝").performClick()
        awaitReply("已拒绝，未执行")
        sendInNewThread("澄清：算什么？")
        // The clarification answer field is the only editable node that is neither the composer
        // nor the drawer search field.
        compose.onNode(hasSetTextAction() and !hasTestTag("chatComposerInput") and !hasTestTag("chatDrawerSearchField")).performTextInput("2 * 21")
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithText("回复").performClick()
        awaitReply("2 * 21 = 42")
    }

    @Test
    fun editedUserMessageIsSentAgain() {
        signInWithDevice()
        send("8 + 1")
        awaitReply("8 + 1 = 9")
        // Editing the user message puts its text back in the composer draft.
        compose.onNodeWithContentDescription("编辑").performClick()
        compose.mainClock.advanceTimeBy(200)
        assertEquals("8 + 1", activity.chatUiState.composer.draftText)
        compose.onNodeWithTag("chatComposerInput").performTextReplacement("8 + 2")
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithTag("chatComposerSendButton").performClick()
        // The edited prompt is sent as a new message and gets its own answer.
        awaitReply("8 + 2 = 10")
    }

    @Test
    fun emptyStateAndFollowUpSuggestionsFillTheComposer() {
        signInWithDevice()
        // A prefill card among those the empty state shows (its row may leave some out of view).
        lateinit var card: ChatPromptSuggestionItem
        waitFor("the empty state") {
            // Picks the first prefill suggestion whose title is on screen; some cards in the row
            // may be out of view.
            val shown = activity.currentChatPromptSuggestions().firstOrNull { it.behavior == ChatPromptSuggestionBehavior.Prefill && shows(it.title) }
            // `also` stores the card as a side effect. The expression is non-null only when such a
            // card was found.
            shown?.also { card = it } != null
        }
        compose.onNodeWithText(card.title).performClick()
        compose.mainClock.advanceTimeBy(200)
        // Choosing the card marks it as the current skill in the composer.
        compose.onNodeWithContentDescription("当前技能：${card.title}").assertExists()
        send("9 - 4")
        awaitReply("9 - 4 = 5")
        // After sending, the card's template text appears on screen alongside the user's prompt.
        assertTrue(shows(card.template))
        compose.onNodeWithText("再详细说说").performScrollTo().performClick()
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithTag("chatComposerSendButton").performClick()
        // Sending the follow-up chip's text gets a reply that quotes it back.
        awaitReply("你说的是「再详细说说」")
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // Runs once before any test in the class, so all tests share one set of StandIns
            // services.
            StandIns.start()
        }
    }
}
