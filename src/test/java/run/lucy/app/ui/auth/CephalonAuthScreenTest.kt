/*
 * Renders CephalonAuthScreen alone, with every handler replaced by a lambda that appends a short
 * record to calls, then asserts on that list. The code handler reports a captcha only when the
 * request has no solution. A tapped and submitted captcha therefore produces a second code request
 * carrying its key. Other tests cover an empty phone, consent before code login, and the consent
 * dialog's accept callback.
 */
package run.lucy.app.ui.auth

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import run.lucy.app.CephalonClickCaptchaChallenge

// A leaf screen alone: the plain Application, since LucyApplication is not in the build yet.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CephalonAuthScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * JUnit builds a new test object for each test, so every test starts with an empty list.
     */
    private val calls = mutableListOf<String>()

    private fun showScreen(challenge: CephalonClickCaptchaChallenge? = null) = compose.setContent {
        MaterialTheme {
            CephalonAuthScreen(
                loginInitialStatus = null,
                loginDebugInitiallyBusy = false,
                loginDebugInitialPasswordVisible = false,
                onCheckPhoneRegistered = { phone, _, _, onResult -> calls += "check $phone"; onResult(true) },
                onRequestPhoneCode = { phone, area, solution, _, _, onCaptcha, _ ->
                    calls += "code $phone $area ${solution?.secretKey}"
                    if (solution == null && challenge != null) onCaptcha(challenge)
                },
                onPhoneCodeLogin = { phone, area, code, _, _ -> calls += "login $phone $area $code" },
                onPhoneLogin = { _, _, _, _, _ -> calls += "password" },
                onRequestPhoneRegisterCode = { _, _, _, _, _, _, _ -> calls += "registerCode" },
                onPhoneRegister = { _, _, _, _, _, _, _ -> calls += "register" },
                onEmailLogin = { _, _, _, _ -> calls += "email" },
                onRequestEmailRegisterCode = { _, _, _, _, _, _ -> calls += "emailCode" },
                onEmailRegister = { _, _, _, _, _ -> calls += "emailRegister" },
                onRefreshCaptcha = { _, _, _ -> calls += "refresh" },
                savedAccounts = emptyList(),
                onSwitchSavedAccount = { _, _, _ -> calls += "switch" },
            )
        }
    }

    @Test
    fun emptyPhoneIsRefusedWithTheRegionMessage() {
        showScreen()
        compose.onNodeWithText("登录").performClick()
        compose.onNodeWithText("请输入手机号。").assertIsDisplayed()
        // The empty phone is refused before any handler runs, so calls stays empty.
        assertTrue(calls.isEmpty())
    }

    @Test
    fun phoneAndCodeReachTheCodeLoginHandlerAfterConsent() {
        showScreen()
        compose.onNodeWithText("手机号").performTextInput("13800138000")
        compose.onNodeWithText("验证码").performTextInput("123456")
        compose.onNodeWithText("登录").performClick()
        // Without consent the login click runs no handler; accepting 同意并继续 then carries the
        // pending login through with the +86 area.
        assertTrue(calls.isEmpty())
        compose.onNodeWithText("同意并继续").performClick()
        assertEquals(listOf("login 13800138000 +86 123456"), calls)
    }

    @Test
    fun captchaPictureIsShownAndItsTapsRepeatTheCodeRequest() {
        // A blank 60 by 30 PNG, Base64-encoded without line breaks, serves as both images of the
        // challenge with key key-1.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val encoded = Base64.encodeToString(png, Base64.NO_WRAP)
        showScreen(CephalonClickCaptchaChallenge(encoded, encoded, "key-1"))
        // Consent is given up front here, so the code request is not held back.
        compose.onNodeWithContentDescription("同意用户协议和隐私政策").performClick()
        compose.onNodeWithText("手机号").performTextInput("13800138000")
        compose.onNodeWithText("获取验证码").performClick()
        // A single tap on the picture is the whole selection before 提交.
        compose.onNodeWithContentDescription("人机验证图片").assertIsDisplayed().performClick()
        compose.onNodeWithText("提交").performClick()
        // Expected order: the registration check, the unsolved code request with a null key, then
        // the repeat carrying key-1.
        assertEquals(listOf("check 13800138000", "code 13800138000 +86 null", "code 13800138000 +86 key-1"), calls)
    }

    @Test
    fun consentDialogAcceptCallsItsCallback() {
        var accepted = 0
        var declined = 0
        compose.setContent { MaterialTheme { InitialAppLegalConsentDialog({ accepted++ }, { declined++ }) } }
        compose.onNodeWithText("同意").performClick()
        // Only accept fires: one accept and zero declines.
        assertEquals(1 to 0, accepted to declined)
    }
}
