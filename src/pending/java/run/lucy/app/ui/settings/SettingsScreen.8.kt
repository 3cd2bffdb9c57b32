/*
 * Renders the account-closure page of the settings screen: a top bar, a warning card, a
 * phone-verification card with a status line, a destructive confirm button and a closing note. The
 * page reads the phone number, request state and status message from the passed
 * SettingsScreenState and keeps only the country code and the typed code as its own saved state.
 * Sending a code and submitting are delegated to the caller's callbacks. While either request is
 * in progress the top bar, the panel and the button are all disabled.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import run.lucy.app.ui.blockPointerPassThrough

/**
 * Horizontal inset applied to the whole scrolling content column, so every card and text below
 * shares the same side margin.
 */
private val CardHorizontalMargin = 16.dp

/**
 * Calls onSubmit with the current country code, phone and code only through the confirm button.
 * onSendCode's third argument receives a message from which the page extracts the verification
 * code.
 */
@Composable
private fun AccountClosurePage(
    state: SettingsScreenState,
    onBack: () -> Unit,
    onCloseSettings: () -> Unit,
    onSendCode: (countryCode: String, phone: String, onMessage: (String) -> Unit) -> Unit,
    onSubmit: (countryCode: String, phone: String, code: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A missing phone becomes an empty string, which keeps the confirm button disabled because
    // that button requires a non-blank phone.
    val phone = state.phone ?: ""
    // Starts at "+86" and is never changed here, because the panel gets a no-op
    // onCountryCodeChange and countryCodeEditable = false. rememberSaveable keeps it across
    // configuration changes.
    var countryCode by rememberSaveable { mutableStateOf("+86") }
    var code by rememberSaveable { mutableStateOf("") }
    // Covers both in-flight states, so the user cannot navigate back, resend or resubmit while any
    // request is pending.
    val submitting = state.accountClosureRequestState == AccountClosureRequestState.Submitting ||
        state.accountClosureRequestState == AccountClosureRequestState.SendingCode
    // The background comes before systemBarsPadding, so it fills the area under the system bars
    // while the content stays inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .blockPointerPassThrough()
            .background(pageBackground)
            .systemBarsPadding()
            .testTag("chatSettingsAccountClosurePage")
            .semantics { contentDescription = "注销账号" },
        verticalArrangement = Arrangement.Top,
    ) {
        AccountClosureTopBar(
            onBack = onBack,
            onCloseSettings = onCloseSettings,
            enabled = !submitting,
        )
        // weight(1f) gives this column all height left below the top bar. The padding follows
        // verticalScroll, so it scrolls with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = CardHorizontalMargin)
                .padding(top = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            SettingsCard(contentPadding = 12.dp) {
                SettingsWarningRow(
                    title = "注销后你的 Lucy 分身会永久删除",
                    body = "Lucy 会冻结 7 天后再执行最终删除。冻结期内可以取消注销并随时恢复。",
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "验证手机号",
                    modifier = Modifier.padding(start = 4.dp),
                    color = secondaryText,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                SettingsCard(contentPadding = 12.dp) {
                    // The agreement is fixed as accepted and not editable.
                    AccountClosurePhoneCodePanel(
                        phone = phone,
                        countryCode = countryCode,
                        countryCodeEditable = false,
                        onCountryCodeChange = {},
                        agreed = true,
                        onAgreementChanged = {},
                        agreementEditable = false,
                        code = code,
                        onCodeChange = { code = it },
                        showSendCodeButton = true,
                        onSendCode = {
                            onSendCode(countryCode, phone) { message ->
                                code = message.filter(Char::isDigit).take(6)
                            }
                        },
                        enabled = !submitting,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Shown only for a non-null, non-blank message. It turns destructive-coloured when
                // accountClosureMessageIsError is set.
                state.accountClosureMessage?.takeIf { it.isNotBlank() }?.let { message ->
                    Text(
                        message,
                        modifier = Modifier
                            .padding(start = 4.dp, top = 4.dp)
                            .testTag("chatSettingsAccountClosureStatus"),
                        color = if (state.accountClosureMessageIsError) {
                            destructiveColor
                        } else {
                            secondaryText
                        },
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                }
            }
            // Submitting requires a phone number and a full 6-digit code.
            SettingsBlockButton(
                text = if (state.accountClosureRequestState == AccountClosureRequestState.Submitting) "提交中" else "确认注销账号",
                tone = SettingsButtonTone.Destructive,
                enabled = !submitting && phone.isNotBlank() && code.length == 6,
                fullWidth = true,
                testTag = "chatSettingsSubmitAccountClosureButton",
                onClick = { onSubmit(countryCode, phone, code) },
            )
            // Always shown, whatever the request state.
            Text(
                "注销冷静期不会退出当前 App；你会在聊天页看到剩余时间和取消入口。",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = secondaryText,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
    }
}
