/*
 * Builds the account closure card from two caller-owned MutableState strings, the area code in
 * phone and the code in verificationCode, which the rows overwrite in place on each edit.
 */
package run.lucy.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

private fun phoneValue(state: MutableState<String>): String = state.value

private fun codeValue(state: MutableState<String>): String = state.value

/** Card content of the account closure page: current phone, area code, send-code and code input rows. */
@Composable
private fun ColumnScope.accountClosureCardContent(
    phoneNumber: String,
    isSubmitting: Boolean,
    phone: MutableState<String>,
    state: SettingsScreenState,
    onRequestCode: (String, String, (String) -> Unit) -> Unit,
    verificationCode: MutableState<String>,
) {
    // A blank or whitespace-only number becomes null, so maskPhone runs only on a real number and
    // the placeholder text shows otherwise.
    val currentPhone = phoneNumber.takeIf { it.isNotBlank() }
    val phoneDisplay: String = currentPhone?.let { maskPhone(it) } ?: "未绑定手机号"
    // — 当前手机号 —
    ClosureInfoRow(
        "当前手机号",
        phoneDisplay
    )
    // The area code input below keeps only digits and '+' and caps the result at six characters,
    // so "+86 (10)" is stored as "+8610".
    FormDivider(16.dp, 16.dp, 1.dp)
    // — 区号 —
    ClosureAreaCodeRow(
        phoneValue(phone),
        !isSubmitting,
        { setPhoneValue(phone, it.filter { c -> c.isDigit() || c == '+' }.take(6)) }
    )
    // — 获取验证码 —
    FormDivider(16.dp, 16.dp, 1.dp)
    // Passes the submitting flag, whether a code request is in flight, and whether a phone exists;
    // a tap sends the account number and current area code with an empty result callback.
    ClosureSendCodeRow(
        isSubmitting,
        state.accountClosureRequestState == AccountClosureRequestState.SendingCode,
        phoneNumber.isNotBlank(),
        { onRequestCode(phoneNumber, phoneValue(phone)) { } }
    )
    // — 验证码 —
    FormDivider(16.dp, 16.dp, 1.dp)
    // Keeps digits only, at most six, so typing "12a34567" stores "123456".
    ClosureCodeInputRow(
        codeValue(verificationCode),
        !isSubmitting,
        { setCodeValue(verificationCode, it.filter { c -> c.isDigit() }.take(6)) }
    )
}

/** Passes the account phone, the area code and the verification code to the closure callback. */
private fun confirmClosure(
    onConfirm: (String, String, String) -> Unit,
    phoneNumber: String,
    phone: MutableState<String>,
    verificationCode: MutableState<String>,
) {
    // Reads both states when confirmation runs, so the last filtered values the rows stored are
    // what onConfirm receives.
    onConfirm(phoneNumber, phoneValue(phone), codeValue(verificationCode))
}
