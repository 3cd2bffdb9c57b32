/*
 * Builds the signed-out screen in Compose: sign-in by phone code, phone password or email, phone
 * and email registration, a click captcha and switching to a saved account. The form lives in
 * remembered state, and every network step is handed to a caller lambda along with remembered
 * callbacks that wrap the shared busy and status states, so progress and errors come back into
 * this screen. A button press runs a local check such as validPhone, then withConsent, which
 * either runs perform at once or parks the action until the consent dialog is confirmed. perform
 * routes each action to its handler or to requestCode, and when a code request answers with a
 * click captcha, the challenge is kept with its CaptchaPurpose so the solved captcha repeats that
 * same request. While the screen is composed, AuthSoftInputModeEffect makes the window resize for
 * the keyboard and puts the earlier mode back when the screen leaves.
 */
package run.lucy.app.ui.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import run.lucy.app.CephalonCaptchaSolution
import run.lucy.app.CephalonClickCaptchaChallenge
import run.lucy.app.SavedCephalonAccount
import run.lucy.app.ui.LucyAuthColors
import run.lucy.app.ui.LucyDesignTokens

/** The forms of the signed-out screen; the two login steps are the roots the others go back to. */
internal enum class AuthStep(val title: String) {
    PhoneCodeLogin("手机号登录"),
    PhonePasswordLogin("密码登录"),
    PhoneRegister("注册账号"),
    EmailLogin("邮箱登录"),
    EmailRegister("邮箱注册");

    /**
     * Only the two login steps return null. The screen treats them as roots: it hides the back
     * button there and shows the phone/email tabs and the saved accounts. The other steps name the
     * step they branch from, for example EmailRegister goes back to EmailLogin.
     */
    val previous: AuthStep?
        get() = when (this) {
            PhonePasswordLogin, PhoneRegister -> PhoneCodeLogin
            EmailRegister -> EmailLogin
            PhoneCodeLogin, EmailLogin -> null
        }
}

/** Which code request asked for the click captcha, so the solved captcha repeats that request. */
internal enum class CaptchaPurpose {
    /**
     * Phone login codes are requested only after onCheckPhoneRegistered has confirmed the number,
     * so this purpose is never reached for an unregistered number.
     */
    PhoneLoginCode,
    PhoneRegisterCode,
    EmailRegisterCode,
}

/**
 * While the flag is true, every control built with enabled = !busy is disabled. The back, close,
 * password toggle, consent checkbox and captcha clear/cancel buttons do not check it.
 */
internal fun setBusy(authIsBusy: MutableState<Boolean>, busy: Boolean) {
    authIsBusy.value = busy
}

/**
 * Both values are written together so a message never shows with a stale colour. An empty message
 * hides the status line, because it is drawn only when non-empty.
 */
internal fun setStatus(
    statusMessage: MutableState<String>,
    statusIsError: MutableState<Boolean>,
    message: String,
    isError: Boolean,
) {
    statusMessage.value = message
    statusIsError.value = isError
}

/**
 * Forwards to the caller's close handler; nothing on this screen is reset first.
 */
internal fun cancelAuth(onCancel: () -> Unit) {
    onCancel()
}

internal fun goBack(
    authIsBusy: MutableState<Boolean>,
    step: MutableState<AuthStep>,
    statusMessage: MutableState<String>,
    statusIsError: MutableState<Boolean>,
) {
    // At a root step there is nowhere to go, so the call changes nothing, not even the status.
    val previous = step.value.previous ?: return
    // Busy is cleared so the earlier step's buttons work again even if a request from the step
    // being left has not reported back.
    authIsBusy.value = false
    step.value = previous
    // Unlike changeStep, going back keeps the typed code; only the status line is cleared.
    setStatus(statusMessage, statusIsError, "", false)
}

/**
 * The signed-out screen: phone code, phone password and email sign-in, phone and email
 * registration, the click captcha the server may ask for, and switching to a saved account. Every
 * request goes to the caller's handlers, which report back through the busy and status setters.
 * onClose is given only when the screen lies over a signed-in screen (adding an account).
 */
@Composable
fun CephalonAuthScreen(
    loginInitialStatus: Pair<String, Boolean>?,
    loginDebugInitiallyBusy: Boolean,
    loginDebugInitialPasswordVisible: Boolean,
    onCheckPhoneRegistered: (String, (Boolean) -> Unit, (String, Boolean) -> Unit, (Boolean) -> Unit) -> Unit,
    onRequestPhoneCode: (
        String,
        String,
        CephalonCaptchaSolution?,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (CephalonClickCaptchaChallenge) -> Unit,
        (String) -> Unit,
    ) -> Unit,
    onPhoneCodeLogin: (String, String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onPhoneLogin: (String, String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onRequestPhoneRegisterCode: (
        String,
        String,
        CephalonCaptchaSolution?,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (CephalonClickCaptchaChallenge) -> Unit,
        (String) -> Unit,
    ) -> Unit,
    onPhoneRegister: (String, String, String, String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onEmailLogin: (String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onRequestEmailRegisterCode: (
        String,
        CephalonCaptchaSolution?,
        (Boolean) -> Unit,
        (String, Boolean) -> Unit,
        (CephalonClickCaptchaChallenge) -> Unit,
        (String) -> Unit,
    ) -> Unit,
    onEmailRegister: (String, String, String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    onRefreshCaptcha: ((Boolean) -> Unit, (String, Boolean) -> Unit, (CephalonClickCaptchaChallenge) -> Unit) -> Unit,
    savedAccounts: List<SavedCephalonAccount>,
    onSwitchSavedAccount: (String, (Boolean) -> Unit, (String, Boolean) -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
) {
    val colors = LucyDesignTokens.Auth.colors()
    // Adjusts the host window's keyboard handling for as long as this screen is composed.
    AuthSoftInputModeEffect()

    // The debug flag lets the screen open already busy, with its guarded buttons disabled.
    val authIsBusy = remember { mutableStateOf(loginDebugInitiallyBusy) }
    val step = remember { mutableStateOf(AuthStep.PhoneCodeLogin) }
    // A caller status such as ("message", true) shows at once as an error line. A null status
    // gives an empty, hidden line with a non-error flag.
    val statusMessage = remember { mutableStateOf(loginInitialStatus?.first.orEmpty()) }
    val statusIsError = remember { mutableStateOf(loginInitialStatus?.second ?: false) }
    // The callbacks are created once and hold the state objects themselves, not their values, so
    // handlers that answer late still write into the live busy and status states.
    val setBusyCallback = remember { CephalonAuthScreenSetBusy(authIsBusy) }
    val setStatusCallback = remember { CephalonAuthScreenSetStatus(statusMessage, statusIsError) }

    // The region supplies the dial code and the validation rule that every phone request is sent
    // with.
    var region by remember { mutableStateOf(PhoneRegion.defaultRegion()) }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(loginDebugInitialPasswordVisible) }
    // Starts false, so the first gated action opens the consent dialog unless the checkbox was
    // ticked first.
    var legalConsentAccepted by remember { mutableStateOf(false) }
    var pendingLegalConsent by remember { mutableStateOf<PendingLegalConsentAction?>(null) }
    // Holds the challenge together with the request that raised it. While it is non-null, the
    // captcha dialog is shown.
    var pendingCaptcha by remember { mutableStateOf<PendingCaptchaRequest?>(null) }
    var regionPickerVisible by remember { mutableStateOf(false) }
    var phoneNotRegisteredVisible by remember { mutableStateOf(false) }

    // Both are read once per composition. The click lambdas built below capture these values and
    // are rebuilt on the next recomposition.
    val busy = authIsBusy.value
    val currentStep = step.value

    // validationMessage returns null for an acceptable number. Otherwise its message becomes an
    // error status and the caller skips its action, so no request is sent.
    fun validPhone(): Boolean {
        val message = region.validationMessage(phone) ?: return true
        setStatus(statusMessage, statusIsError, message, true)
        return false
    }

    fun onCodeSent(message: String) {
        setStatus(statusMessage, statusIsError, message, false)
    }

    // solution is null on the first try. The captcha dialog calls this again with the same purpose
    // and its solution, and if the server asks once more, onCaptcha just replaces pendingCaptcha.
    fun requestCode(purpose: CaptchaPurpose, solution: CephalonCaptchaSolution?) {
        val onCaptcha: (CephalonClickCaptchaChallenge) -> Unit = { challenge ->
            pendingCaptcha = PendingCaptchaRequest(purpose, challenge)
        }
        // Phone requests send the number with the region's dial code, while the email request
        // sends only the address. Each handler reports a sent code through onCodeSent as a
        // non-error status.
        when (purpose) {
            CaptchaPurpose.PhoneLoginCode -> onRequestPhoneCode(
                phone, region.dialCode, solution, setBusyCallback, setStatusCallback, onCaptcha, ::onCodeSent,
            )
            CaptchaPurpose.PhoneRegisterCode -> onRequestPhoneRegisterCode(
                phone, region.dialCode, solution, setBusyCallback, setStatusCallback, onCaptcha, ::onCodeSent,
            )
            CaptchaPurpose.EmailRegisterCode -> onRequestEmailRegisterCode(
                email, solution, setBusyCallback, setStatusCallback, onCaptcha, ::onCodeSent,
            )
        }
    }

    fun perform(action: PendingLegalConsentAction) {
        // PhoneCodeSubmit is the only action that carries data: a non-null codeOverride is sent
        // instead of the typed code, and the submit button passes null so the typed code is used.
        when (action) {
            // An unregistered number is offered registration instead of a login code.
            PendingLegalConsentAction.PhoneLoginCode -> onCheckPhoneRegistered(
                phone, setBusyCallback, setStatusCallback,
            ) { registered ->
                if (registered) requestCode(CaptchaPurpose.PhoneLoginCode, null) else phoneNotRegisteredVisible = true
            }
            // Password login sends the number, dial code and password. No check on the password
            // happens here.
            PendingLegalConsentAction.PhonePasswordLogin ->
                onPhoneLogin(phone, region.dialCode, password, setBusyCallback, setStatusCallback)
            is PendingLegalConsentAction.PhoneCodeSubmit ->
                onPhoneCodeLogin(phone, region.dialCode, action.codeOverride ?: code, setBusyCallback, setStatusCallback)
            PendingLegalConsentAction.EmailLogin ->
                onEmailLogin(email, password, setBusyCallback, setStatusCallback)
            PendingLegalConsentAction.PhoneRegisterCode -> requestCode(CaptchaPurpose.PhoneRegisterCode, null)
            // Both password fields and the code go to the handler as typed; no match check between
            // the two passwords happens on this screen.
            PendingLegalConsentAction.PhoneRegisterSubmit -> onPhoneRegister(
                phone, region.dialCode, password, confirmPassword, code, setBusyCallback, setStatusCallback,
            )
            PendingLegalConsentAction.EmailRegisterCode -> requestCode(CaptchaPurpose.EmailRegisterCode, null)
            PendingLegalConsentAction.EmailRegisterSubmit ->
                onEmailRegister(email, password, code, setBusyCallback, setStatusCallback)
            // Opening email registration is also gated by consent. It sets the step directly
            // instead of calling changeStep, so the code and status are not cleared.
            PendingLegalConsentAction.EmailRegisterOpen -> step.value = AuthStep.EmailRegister
        }
    }

    // Every sign-in or registration action waits for the user's consent to the agreements.
    fun withConsent(action: PendingLegalConsentAction) {
        // Only one action can wait at a time. A second gated action before the dialog is answered
        // replaces the first.
        if (legalConsentAccepted) perform(action) else pendingLegalConsent = action
    }

    // Switching forms clears only the code and the status. Phone, email and passwords carry over
    // from one form to the next.
    fun changeStep(next: AuthStep) {
        step.value = next
        code = ""
        setStatus(statusMessage, statusIsError, "", false)
    }

    LazyColumn(
        modifier = modifier.background(colors.pageBackground),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Non-root steps get a back button, and it stays usable while busy because goBack
                // clears the busy flag.
                if (currentStep.previous != null) {
                    TextButton(onClick = CephalonAuthScreenGoBack(authIsBusy, step, statusMessage, statusIsError)) {
                        Text("返回", color = colors.navigationAccent)
                    }
                }
                Text(
                    text = currentStep.title,
                    color = colors.heroText,
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                )
                // Close is offered only when the caller passed onClose.
                if (onClose != null) {
                    TextButton(onClick = CephalonAuthScreenCancelAuth(onClose)) {
                        Text("关闭", color = colors.navigationAccent)
                    }
                }
            }
        }
        // The phone/email tabs appear only at the two root steps, so a registration form has to be
        // left with back.
        if (currentStep.previous == null) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(enabled = !busy, onClick = { changeStep(AuthStep.PhoneCodeLogin) }) {
                        Text("手机号登录", color = if (currentStep == AuthStep.PhoneCodeLogin) colors.primaryText else colors.tertiaryText)
                    }
                    TextButton(enabled = !busy, onClick = { changeStep(AuthStep.EmailLogin) }) {
                        Text("邮箱登录", color = if (currentStep == AuthStep.EmailLogin) colors.primaryText else colors.tertiaryText)
                    }
                }
            }
        }
        item {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The three phone steps show a region button and a number field. Both email steps
                // show an email field instead.
                val usesPhone = currentStep == AuthStep.PhoneCodeLogin ||
                    currentStep == AuthStep.PhonePasswordLogin || currentStep == AuthStep.PhoneRegister
                if (usesPhone) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(
                            enabled = !busy,
                            onClick = { regionPickerVisible = true },
                            modifier = Modifier.semantics { contentDescription = "选择地区" },
                        ) {
                            Text("${region.flag} ${region.dialCode}", color = colors.primaryText)
                        }
                        AuthTextField(phone, { phone = it }, "手机号", KeyboardType.Phone, Modifier.weight(1f))
                    }
                } else {
                    AuthTextField(email, { email = it }, "邮箱", KeyboardType.Email)
                }
                // Only the steps that use a code get a code field. Password login and email login
                // map to null and show none.
                val codePurpose = when (currentStep) {
                    AuthStep.PhoneCodeLogin -> PendingLegalConsentAction.PhoneLoginCode
                    AuthStep.PhoneRegister -> PendingLegalConsentAction.PhoneRegisterCode
                    AuthStep.EmailRegister -> PendingLegalConsentAction.EmailRegisterCode
                    else -> null
                }
                if (codePurpose != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AuthTextField(code, { code = it }, "验证码", KeyboardType.Number, Modifier.weight(1f))
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                if (codePurpose == PendingLegalConsentAction.EmailRegisterCode || validPhone()) {
                                    // An email code skips validPhone, because || stops at the
                                    // first check and no phone field is shown. Phone codes need a
                                    // valid number before the consent gate.
                                    withConsent(codePurpose)
                                }
                            },
                        ) {
                            Text("获取验证码", color = colors.navigationAccent)
                        }
                    }
                }
                // Every step except phone code login asks for a password.
                if (currentStep != AuthStep.PhoneCodeLogin) {
                    AuthTextField(
                        password,
                        { password = it },
                        "密码",
                        KeyboardType.Password,
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    )
                    // Only phone registration has a confirmation field; email registration sends
                    // one password.
                    if (currentStep == AuthStep.PhoneRegister) {
                        AuthTextField(
                            confirmPassword,
                            { confirmPassword = it },
                            "确认密码",
                            KeyboardType.Password,
                            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        )
                    }
                    // One toggle controls both password fields, and it is not disabled while busy.
                    TextButton(onClick = { passwordVisible = !passwordVisible }) {
                        Text(if (passwordVisible) "隐藏密码" else "显示密码", color = colors.secondaryText)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticking the box ahead of time lets later actions run without the consent
                    // dialog, and unticking it brings the dialog back.
                    Checkbox(
                        checked = legalConsentAccepted,
                        onCheckedChange = { legalConsentAccepted = it },
                        modifier = Modifier.semantics { contentDescription = "同意用户协议和隐私政策" },
                    )
                    Text("我已阅读并同意用户协议和隐私政策", color = colors.secondaryText)
                }
                // The two registration steps read as register; the three login steps read as
                // login.
                val submitLabel = when (currentStep) {
                    AuthStep.PhoneRegister, AuthStep.EmailRegister -> "注册"
                    else -> "登录"
                }
                Button(
                    enabled = !busy,
                    onClick = {
                        when (currentStep) {
                            // Phone code login submits the typed code, since codeOverride is null;
                            // the number is checked first.
                            AuthStep.PhoneCodeLogin ->
                                if (validPhone()) withConsent(PendingLegalConsentAction.PhoneCodeSubmit(null))
                            AuthStep.PhonePasswordLogin ->
                                if (validPhone()) withConsent(PendingLegalConsentAction.PhonePasswordLogin)
                            AuthStep.PhoneRegister ->
                                if (validPhone()) withConsent(PendingLegalConsentAction.PhoneRegisterSubmit)
                            // The email steps have no local check here; the address goes straight
                            // to the consent gate.
                            AuthStep.EmailLogin -> withConsent(PendingLegalConsentAction.EmailLogin)
                            AuthStep.EmailRegister -> withConsent(PendingLegalConsentAction.EmailRegisterSubmit)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.primaryButtonFill,
                        contentColor = colors.primaryButtonText,
                        disabledContainerColor = colors.disabledButtonFill,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(submitLabel)
                }
                // The error colour comes from the theme, while a normal status uses the secondary
                // text colour.
                if (statusMessage.value.isNotEmpty()) {
                    Text(
                        text = statusMessage.value,
                        color = if (statusIsError.value) MaterialTheme.colorScheme.error else colors.secondaryText,
                    )
                }
                // Links to the other forms exist only at the roots: phone code login offers
                // password login and phone registration, and email login offers email
                // registration.
                when (currentStep) {
                    AuthStep.PhoneCodeLogin -> Row {
                        TextButton(enabled = !busy, onClick = { changeStep(AuthStep.PhonePasswordLogin) }) {
                            Text("密码登录", color = colors.navigationAccent)
                        }
                        TextButton(enabled = !busy, onClick = { changeStep(AuthStep.PhoneRegister) }) {
                            Text("注册账号", color = colors.navigationAccent)
                        }
                    }
                    AuthStep.EmailLogin -> TextButton(
                        enabled = !busy,
                        onClick = { withConsent(PendingLegalConsentAction.EmailRegisterOpen) },
                    ) {
                        Text("注册账号", color = colors.navigationAccent)
                    }
                    else -> Unit
                }
            }
        }
        // Saved accounts are listed only at the root steps and only when there is at least one.
        if (savedAccounts.isNotEmpty() && currentStep.previous == null) {
            item {
                Text(
                    "已保存的账号",
                    color = colors.secondaryText,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                )
            }
            // Switching goes through the caller's handler with the same busy and status callbacks
            // as every other request, and the list is disabled while busy.
            SavedAccountItemContent(
                items = savedAccounts,
                colors = colors,
                enabled = !busy,
                onSwitchSavedAccount = { accountId -> onSwitchSavedAccount(accountId, setBusyCallback, setStatusCallback) },
                accounts = savedAccounts,
            )
        }
    }

    // Confirming records consent and then runs the parked action. Refusing or dismissing drops the
    // action without running it, and consent stays false.
    pendingLegalConsent?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingLegalConsent = null },
            containerColor = colors.legalConsentDialogSurface,
            title = { Text("用户协议与隐私政策") },
            text = { Text("继续前请阅读并同意用户协议和隐私政策。") },
            confirmButton = {
                TextButton(onClick = {
                    legalConsentAccepted = true
                    pendingLegalConsent = null
                    perform(action)
                }) { Text("同意并继续") }
            },
            dismissButton = {
                TextButton(onClick = { pendingLegalConsent = null }) { Text("不同意") }
            },
        )
    }

    // Shown when the registration check finds the number unknown. Creating an account sets the
    // step directly, so the typed number, code and status stay as they are.
    if (phoneNotRegisteredVisible) {
        AlertDialog(
            onDismissRequest = { phoneNotRegisteredVisible = false },
            title = ComposableSingletonsCephalonAuthScreenKt.phoneNotRegisteredTitle,
            text = ComposableSingletonsCephalonAuthScreenKt.phoneNotRegisteredText,
            confirmButton = {
                TextButton(
                    onClick = {
                        phoneNotRegisteredVisible = false
                        step.value = AuthStep.PhoneRegister
                    },
                    content = ComposableSingletonsCephalonAuthScreenKt.createAccountButtonContent,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { phoneNotRegisteredVisible = false },
                    content = ComposableSingletonsCephalonAuthScreenKt.cancelRegistrationButtonContent,
                )
            },
        )
    }

    // Submitting clears pendingCaptcha before repeating the request, so a new challenge from that
    // request can take its place. Refresh keeps the purpose and swaps only the challenge, and
    // cancel drops the whole request.
    pendingCaptcha?.let { request ->
        ClickCaptchaDialog(
            challenge = request.challenge,
            busy = busy,
            onSubmit = { solution ->
                pendingCaptcha = null
                requestCode(request.purpose, solution)
            },
            onRefresh = {
                onRefreshCaptcha(
                    CephalonAuthScreenNestedSetBusy(authIsBusy),
                    CephalonAuthScreenNestedSetStatus(statusMessage, statusIsError),
                ) { challenge -> pendingCaptcha = request.copy(challenge = challenge) }
            },
            onCancel = { pendingCaptcha = null },
        )
    }

    // The picker has no confirm action; it closes when a region is picked or the dialog is
    // dismissed.
    if (regionPickerVisible) {
        AlertDialog(
            onDismissRequest = { regionPickerVisible = false },
            title = { Text("选择地区") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Picking a region stores it and closes the picker in one step. The phone
                    // number is kept and is checked against the new region on the next action.
                    val onRegionSelected: (PhoneRegion) -> Unit = {
                        region = it
                        regionPickerVisible = false
                    }
                    item { Text("常用地区", color = colors.tertiaryText) }
                    PhoneRegionItemContent(PhoneRegion.commonRegions, colors, region, onRegionSelected)
                    item { Text("全部地区", color = colors.tertiaryText) }
                    PhoneRegionItemContent(PhoneRegion.allRegions, colors, region, onRegionSelected)
                }
            },
            confirmButton = {},
        )
    }
}

/**
 * The default modifier fills the width. A caller that passes its own modifier, such as weight(1f),
 * replaces that default entirely.
 */
@Composable
private fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier.fillMaxWidth(),
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = visualTransformation,
        modifier = modifier,
    )
}

/**
 * The whole row is the tap target, and the check mark appears only on the region passed as
 * selected.
 */
@Composable
internal fun PhoneRegionRow(
    colors: LucyAuthColors,
    region: PhoneRegion,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(region.flag)
        Text(region.name, color = colors.primaryText, modifier = Modifier.weight(1f))
        Text(region.dialCode, color = colors.secondaryText)
        if (selected) Text("✓", color = colors.navigationAccent)
    }
}

/**
 * The current account's row cannot be tapped even when enabled is true; it shows a current-account
 * label instead of the switch prompt.
 */
@Composable
internal fun SavedAccountSwitchRow(
    colors: LucyAuthColors,
    account: SavedCephalonAccount,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled && !account.isCurrent, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(account.primaryIdentifier, color = colors.primaryText)
            Text(account.secondaryIdentifier, color = colors.secondaryText)
        }
        Text(if (account.isCurrent) "当前账号" else "切换", color = colors.navigationAccent)
    }
}

/**
 * Shows the challenge picture and the prompt thumbnail, and collects the taps in the picture's own
 * pixels; the solution sends them as "x1,y1,x2,y2,..." with the challenge's secret key.
 */
@Composable
private fun ClickCaptchaDialog(
    challenge: CephalonClickCaptchaChallenge,
    busy: Boolean,
    onSubmit: (CephalonCaptchaSolution) -> Unit,
    onRefresh: () -> Unit,
    onCancel: () -> Unit,
) {
    // Decoding is keyed on the base64 text, so it reruns only when a new picture arrives. A null
    // result hides the picture and keeps submit disabled.
    val image = remember(challenge.imageBase64) { decodeCaptchaImage(challenge.imageBase64) }
    val thumbnail = remember(challenge.thumbnailBase64) { decodeCaptchaImage(challenge.thumbnailBase64) }
    // Keyed on the secret key, so a refreshed challenge starts with an empty tap list.
    val taps = remember(challenge.secretKey) { mutableStateListOf<Offset>() }
    // The picture's laid-out size in pixels, used to scale taps back to the picture's own pixels.
    // For example, a picture 300 px wide shown 600 px wide gives scaleX 0.5, so a tap at x=200 is
    // sent as 100, with fractions cut by toInt.
    var displaySize by remember { mutableStateOf(IntSize.Zero) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = ComposableSingletonsCephalonAuthScreenKt.captchaRequiredTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("请依次点击：")
                    if (thumbnail != null) {
                        Image(thumbnail, contentDescription = "人机验证提示")
                    }
                }
                if (image != null) {
                    Image(
                        bitmap = image,
                        contentDescription = "人机验证图片",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(image.width.toFloat() / image.height.coerceAtLeast(1))
                            .onSizeChanged { displaySize = it }
                            .pointerInput(challenge.secretKey) {
                                // Taps are stored in the laid-out picture's pixel coordinates, in
                                // the order the user makes them. The detector restarts when the
                                // secret key changes.
                                detectTapGestures { offset -> taps.add(offset) }
                            }
                            .drawWithContent {
                                drawContent()
                                // Each recorded tap is marked with a 10 dp circle drawn over the
                                // picture.
                                taps.forEach { drawCircle(Color(0xFF1A73E8), radius = 10.dp.toPx(), center = it) }
                            },
                    )
                }
                // The count lets the user see how many taps will be sent.
                Text("已点击 ${taps.size} 处")
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && taps.isNotEmpty() && image != null && displaySize.width > 0,
                onClick = {
                    val scaleX = image!!.width.toFloat() / displaySize.width
                    val scaleY = image.height.toFloat() / displaySize.height.coerceAtLeast(1)
                    val pointDots = taps.joinToString(",") { tap ->
                        "${(tap.x * scaleX).toInt()},${(tap.y * scaleY).toInt()}"
                    }
                    onSubmit(CephalonCaptchaSolution(secretKey = challenge.secretKey, pointDots = pointDots))
                },
                content = ComposableSingletonsCephalonAuthScreenKt.submitButtonContent,
            )
        },
        dismissButton = {
            Row {
                // Clearing only empties the taps and works even while busy.
                TextButton(onClick = { taps.clear() }, content = ComposableSingletonsCephalonAuthScreenKt.clearButtonContent)
                // Taps are cleared before the refresh because they belong to the old picture. The
                // new challenge then arrives through pendingCaptcha.
                TextButton(
                    enabled = !busy,
                    onClick = {
                        taps.clear()
                        onRefresh()
                    },
                    content = ComposableSingletonsCephalonAuthScreenKt.refreshButtonContent,
                )
                // Cancel drops the whole pending captcha, so the code request is not repeated.
                TextButton(onClick = onCancel, content = ComposableSingletonsCephalonAuthScreenKt.cancelCaptchaButtonContent)
            }
        },
    )
}

/** The server may send the picture as a data URL; only the part after the comma is base64. */
private fun decodeCaptchaImage(encoded: String): ImageBitmap? = runCatching {
    // substringAfter returns the whole string when there is no comma, so plain base64 decodes too.
    // Bad base64 throws inside runCatching, and unreadable image bytes make decodeByteArray return
    // null; either way the result is null.
    val bytes = Base64.decode(encoded.substringAfter(','), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()

/**
 * While the screen is shown the window resizes for the keyboard, so the fields stay visible; the
 * earlier mode comes back when the screen leaves.
 */
@Composable
private fun AuthSoftInputModeEffect() {
    // The view's context is used to reach the hosting activity's window.
    val view = LocalView.current
    DisposableEffect(view) {
        // The window is null when the context chain holds no Activity.
        val window = view.context.findActivity()?.window
        if (window == null) {
            // With no window, nothing is changed, so disposal has nothing to put back.
            AuthSoftInputModeKeptOnDispose()
        } else {
            // The mode is captured before it is overwritten, so disposal restores exactly what was
            // there.
            val previousSoftInputMode = window.attributes.softInputMode
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            AuthSoftInputModeRestoredOnDispose(window, previousSoftInputMode)
        }
    }
}

/**
 * Unwraps nested ContextWrappers until an Activity turns up. A context that is neither ends the
 * search with null.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
